package org.norrenex.muu.tubetter;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

/**
 * Keeps the user's ad consent in preferences and builds ad requests for it. Outside the EEA ads
 * are personalized; inside it only after the user agreed.
 */
public class PersonalizedAdManager {
    private static final String KEY_AD_PERSONALIZED = "AD_PERSONALIZED";

    public PersonalizedAdManager(Context context) {
        // The choice is read from the process-wide preferences on each request.
    }

    public void updatePersonalized() {
        SharedPreferencesUtil.getInstance().put(KEY_AD_PERSONALIZED, true);
    }

    public void updateNonPersonalized() {
        SharedPreferencesUtil.getInstance().put(KEY_AD_PERSONALIZED, false);
    }

    public void updateNonEea() {
        SharedPreferencesUtil.getInstance().put(KEY_AD_PERSONALIZED, true);
    }

    /**
     * With no stored choice the request is not personalized: it then asks AdMob for
     * non-personalized ads ("npa").
     */
    public AdRequest makeAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!SharedPreferencesUtil.getInstance().getBoolean(KEY_AD_PERSONALIZED, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
