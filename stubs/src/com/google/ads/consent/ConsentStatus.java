/*
 * Plain ad-consent stand-in (Google's consent SDK can't be had here).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
