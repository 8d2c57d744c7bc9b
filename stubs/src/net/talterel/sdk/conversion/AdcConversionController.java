/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.conversion;

import java.util.HashSet;
import java.util.Set;

import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;

/** Remembers the ads whose conversion is being tracked; none is ever sent. */
public final class AdcConversionController {
    private static final Set<String> SAVED = new HashSet<>();

    private AdcConversionController() {
    }

    public static boolean isSendedConversionData(AdcAdData data, AdcConfig config) {
        return false;
    }

    public static synchronized boolean isSavedConversionData(AdcAdData data, AdcConfig config) {
        return SAVED.contains(data.getArticleId());
    }

    public static synchronized void saveConversionData(AdcAdData data, AdcConfig config) {
        SAVED.add(data.getArticleId());
    }
}
