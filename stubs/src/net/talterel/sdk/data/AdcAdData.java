/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.data;

import java.util.EnumSet;

import org.json.JSONArray;

public class AdcAdData {
    public enum AdcInterstitialState {
        ADC_INTERSTITIAL_HAS_NONE, ADC_INTERSTITIAL_HAS_PORTRAIT, ADC_INTERSTITIAL_HAS_LANDSCAPE, ADC_INTERSTITIAL_HAS_BOTH
    }

    private String appId;
    private String appSearcher;
    private String articleId;
    private JSONArray bannerList;
    private String category;
    private int categoryId;
    private String conversionActionType;
    private String cvCondition;
    private String description;
    private String detail;
    private boolean hasNativeBanner;
    private String imageIcon;
    private String imageIcon144;
    private String impUrl;
    private boolean impSend;
    private boolean installed;
    private String interstitialL;
    private String interstitialP;
    private EnumSet<AdcInterstitialState> interstitialState;
    private String linkUrl;
    private String marketId;
    private String marketName;
    private String nativeBannerUrl;
    private int oldPrice;
    private float point;
    private int price;
    private int reward;
    private String title;
    private String type;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getConversionActionType() {
        return conversionActionType;
    }

    public void setConversionActionType(String conversionActionType) {
        this.conversionActionType = conversionActionType;
    }

    public String getCvCondition() {
        return cvCondition;
    }

    public void setCvCondition(String cvCondition) {
        this.cvCondition = cvCondition;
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

    public boolean isHasNativeBanner() {
        return hasNativeBanner;
    }

    public void setHasNativeBanner(boolean hasNativeBanner) {
        this.hasNativeBanner = hasNativeBanner;
    }

    public String getImageIcon() {
        return imageIcon;
    }

    public void setImageIcon(String imageIcon) {
        this.imageIcon = imageIcon;
    }

    public String getImageIcon144() {
        return imageIcon144;
    }

    public void setImageIcon144(String imageIcon144) {
        this.imageIcon144 = imageIcon144;
    }

    public String getImpUrl() {
        return impUrl;
    }

    public void setImpUrl(String impUrl) {
        this.impUrl = impUrl;
    }

    public boolean isImpSend() {
        return impSend;
    }

    public void setImpSend(boolean impSend) {
        this.impSend = impSend;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public String getInterstitialL() {
        return interstitialL;
    }

    public void setInterstitialL(String interstitialL) {
        this.interstitialL = interstitialL;
    }

    public String getInterstitialP() {
        return interstitialP;
    }

    public void setInterstitialP(String interstitialP) {
        this.interstitialP = interstitialP;
    }

    public EnumSet<AdcInterstitialState> getInterstitialState() {
        return interstitialState;
    }

    public void setInterstitialState(EnumSet<AdcInterstitialState> interstitialState) {
        this.interstitialState = interstitialState;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getMarketId() {
        return marketId;
    }

    public void setMarketId(String marketId) {
        this.marketId = marketId;
    }

    public String getMarketName() {
        return marketName;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public String getNativeBannerUrl() {
        return nativeBannerUrl;
    }

    public void setNativeBannerUrl(String nativeBannerUrl) {
        this.nativeBannerUrl = nativeBannerUrl;
    }

    public int getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(int oldPrice) {
        this.oldPrice = oldPrice;
    }

    public float getPoint() {
        return point;
    }

    public void setPoint(float point) {
        this.point = point;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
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
