/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.http;

import net.talterel.sdk.config.AdcConfig;

import org.apache.http.client.methods.HttpGet;

public class AdcHttpGet extends HttpGet {
    public AdcHttpGet(String url, AdcConfig config) {
        super(url);
    }
}
