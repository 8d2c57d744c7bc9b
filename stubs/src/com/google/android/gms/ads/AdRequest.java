/*
 * Plain ad stand-in (Google Mobile Ads can't be had here): a request that carries only whether
 * ads may be personalized.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private final boolean personalized;

    private AdRequest(boolean personalized) {
        this.personalized = personalized;
    }

    public static class Builder {
        private boolean personalized = true;

        public Builder setPersonalized(boolean personalized) {
            this.personalized = personalized;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(personalized);
        }
    }
}
