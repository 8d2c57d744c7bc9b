/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

import net.talterel.sdk.banner.AdcBanner.BannerType;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.listener.AdcXMLRequestListener;

public class AdcController {
    public enum OptionalPropertiesType {
        DEFAULT, OPTIONAL1, OPTIONAL2, OPTIONAL3, OPTIONAL4, OPTIONAL5, OPTIONAL6, OPTIONAL7,
        OPTIONAL8, OPTIONAL9, OPTIONAL10, OPTIONAL11, OPTIONAL12, OPTIONAL13, OPTIONAL14,
        OPTIONAL15, OPTIONAL16, OPTIONAL17, OPTIONAL18, OPTIONAL19
    }

    /** Holds the kind of banner asked for. */
    public static class XmlController {
        private BannerType bannerType;

        public BannerType getBannerType() {
            return bannerType;
        }

        public void setBannerType(BannerType bannerType) {
            this.bannerType = bannerType;
        }
    }

    private final ArrayList<AdcAdData> adDataList = new ArrayList<>();
    private final XmlController xmlController = new XmlController();
    private AdcConfig config;
    private String wallImpUrl;

    public static void setup(Context context) throws AdcSecurityException {
    }

    public AdcController() {
        this(new AdcConfig());
    }

    public AdcController(AdcConfig config) {
        this.config = config;
    }

    public AdcConfig getConfig() {
        return config;
    }

    public void setConfig(AdcConfig config) {
        this.config = config;
    }

    public void setActivity(Object activity) throws AdcInitNotReachableNextworkExcepsion {
    }

    public XmlController getXmlController() {
        return xmlController;
    }

    /** There is no ad server here: the request succeeds with no ads. */
    public void requestDataList(AdcXMLRequestListener listener) {
        adDataList.clear();
        listener.onAdcXMLRequestSucceful();
    }

    public ArrayList<AdcAdData> getAdDataList() {
        return adDataList;
    }

    public void resetDataList() {
        adDataList.clear();
    }

    public void sendImpression(AdcAdData data) {
        data.setImpSend(true);
    }

    public void onClick(String linkUrl) {
    }

    public void setAppIcon(ImageView view, String imageUrl) {
    }

    public String getWallImpUrl() {
        return wallImpUrl;
    }

    public void setWallImpUrl(String wallImpUrl) {
        this.wallImpUrl = wallImpUrl;
    }
}
