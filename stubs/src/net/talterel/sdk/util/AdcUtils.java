/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import net.talterel.sdk.config.AdcConfig;

import org.json.JSONObject;

public final class AdcUtils {
    private static Context context;

    private AdcUtils() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public static int getAppListCount(AdcConfig config) {
        return 0;
    }

    public static String getAppMediaId(AdcConfig config) {
        return "media" + config.getPropertiesSuffix();
    }

    /** No advertising id is kept here. */
    public static String getIDFARaw() {
        return null;
    }

    public static boolean canDeliveredAdData(String appSearcher) {
        return !isPackageInstalled(appSearcher);
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    public static boolean useInstalledListItem(AdcConfig config) {
        return false;
    }

    public static boolean checkPackageTargeting(JSONObject item) {
        return true;
    }

    public static String bitmapToBase64String(byte[] image, String extension) {
        if (image == null) {
            return null;
        }
        return "data:image/" + extension + ";base64," + Base64.encodeToString(image, Base64.NO_WRAP);
    }
}
