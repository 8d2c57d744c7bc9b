/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.config;

public class AdcConfig {
    private String propertiesSuffix = "";

    public String getPropertiesSuffix() {
        return propertiesSuffix;
    }

    public void setPropertiesSuffix(String propertiesSuffix) {
        this.propertiesSuffix = propertiesSuffix;
    }
}
