/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing. A value that
 * nothing reads back is not kept.
 */
package net.talterel.sdk.data;

public class AdcBannerData {
    private String articleId;
    private String description;
    private String detail;
    private String linkUrl;
    private String title;

    public void setAnimatedGIF(boolean animatedGIF) {
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setBaseURL(String baseURL) {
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

    public void setHtml(String html) {
    }

    public void setImageByteArray(byte[] imageByteArray) {
    }

    public void setJS(boolean jS) {
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTypeTag(String typeTag) {
    }
}
