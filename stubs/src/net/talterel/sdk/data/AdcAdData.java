/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing. A value that
 * nothing reads back is not kept.
 */
package net.talterel.sdk.data;

import java.util.EnumSet;

import org.json.JSONArray;

public class AdcAdData {
    public enum AdcInterstitialState {
        ADC_INTERSTITIAL_HAS_NONE, ADC_INTERSTITIAL_HAS_PORTRAIT, ADC_INTERSTITIAL_HAS_LANDSCAPE, ADC_INTERSTITIAL_HAS_BOTH
    }

    private String appSearcher;
    private String articleId;
    private JSONArray bannerList;
    private String description;
    private String detail;
    private String imageIcon;
    private boolean impSend;
    private String linkUrl;
    private int oldPrice;
    private int price;
    private String title;
    private String type;

    public void setAppId(String appId) {
    }

    public String getAppSearcher() {
        return appSearcher;
    }

    public void setAppSearcher(String appSearcher) {
        this.appSearcher = appSearcher;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public JSONArray getBannerList() {
        return bannerList;
    }

    public void setBannerList(JSONArray bannerList) {
        this.bannerList = bannerList;
    }

    public void setCategory(String category) {
    }

    public void setCategoryId(int categoryId) {
    }

    public void setConversionActionType(String conversionActionType) {
    }

    public void setCvCondition(String cvCondition) {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setHasNativeBanner(boolean hasNativeBanner) {
    }

    public String getImageIcon() {
        return imageIcon;
    }

    public void setImageIcon(String imageIcon) {
        this.imageIcon = imageIcon;
    }

    public void setImageIcon144(String imageIcon144) {
    }

    public void setImpUrl(String impUrl) {
    }

    public boolean isImpSend() {
        return impSend;
    }

    public void setImpSend(boolean impSend) {
        this.impSend = impSend;
    }

    public void setInstalled(boolean installed) {
    }

    public void setInterstitialL(String interstitialL) {
    }

    public void setInterstitialP(String interstitialP) {
    }

    public void setInterstitialState(EnumSet<AdcInterstitialState> interstitialState) {
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setMarketId(String marketId) {
    }

    public void setMarketName(String marketName) {
    }

    public void setNativeBannerUrl(String nativeBannerUrl) {
    }

    public int getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(int oldPrice) {
        this.oldPrice = oldPrice;
    }

    public void setPoint(float point) {
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setReward(int reward) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
