/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.util;

import java.util.HashMap;
import java.util.Map;

public final class ImageCache {
    private static final Map<String, byte[]> IMAGES = new HashMap<>();

    private ImageCache() {
    }

    public static synchronized byte[] getImageByte(String url) {
        return IMAGES.get(url);
    }

    public static synchronized void setImage(String url, byte[] image) {
        if (image != null) {
            IMAGES.put(url, image);
        }
    }
}
