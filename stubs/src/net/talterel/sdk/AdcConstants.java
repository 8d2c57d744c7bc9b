/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk;

public interface AdcConstants {
    int ADC_LOG_LEVEL = 4;

    enum PropertiesNumberEnum {
        DEFAULT, OPTIONAL_FILE1, OPTIONAL_FILE2, OPTIONAL_FILE3, OPTIONAL_FILE4, OPTIONAL_FILE5,
        OPTIONAL_FILE6, OPTIONAL_FILE7, OPTIONAL_FILE8, OPTIONAL_FILE9, OPTIONAL_FILE10,
        OPTIONAL_FILE11, OPTIONAL_FILE12, OPTIONAL_FILE13, OPTIONAL_FILE14, OPTIONAL_FILE15,
        OPTIONAL_FILE16, OPTIONAL_FILE17, OPTIONAL_FILE18, OPTIONAL_FILE19;

        public String getSuffix() {
            return this == DEFAULT ? "" : name().substring("OPTIONAL_FILE".length());
        }
    }
}
