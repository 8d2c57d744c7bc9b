/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.listener;

import net.talterel.sdk.banner.AdcBanner.BannerFailResult;
import net.talterel.sdk.data.AdcBannerData;

public interface AdcBannerListener {
    void onAdcBannerDidReceiveAd(AdcBannerData data);

    void onAdcBannerDidFinishLoad(AdcBannerData data);

    void onAdcBannerDidFailReceiveAd(BannerFailResult result);
}
