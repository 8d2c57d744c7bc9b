/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.util;

import android.util.Log;

public final class AdcLog {
    public enum LOG_LEVEL {
        VERBOSE(2), DEBUG(3), ERROR(6);

        private final int level;

        LOG_LEVEL(int level) {
            this.level = level;
        }

        public int level() {
            return level;
        }
    }

    private static final String TAG = "AdcSdk";

    private AdcLog() {
    }

    public static void verbose(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable cause) {
        Log.e(TAG, String.valueOf(message), cause);
    }
}
