/*
 * Plain data holder with getters and setters for a channel row id, a video id, a view count, two
 * float revenue values and an int date, plus a JSON object kept as text.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

import org.json.JSONObject;

public class VideoDayAnalyticsInfo extends Entity implements Serializable {

    private static final long serialVersionUID = -3894748785880571845L;

    private long channelRowId;
    private String videoId;
    private long viewCount;
    private float estimateRevenue;
    private float grossRevenue;
    private int date;
    /**
     * Null until setExtraData runs; setExtraData(null) stores the empty string instead.
     */
    private String extraData;

    public long getChannelRowId() {
        return channelRowId;
    }

    public void setChannelRowId(long channelRowId) {
        this.channelRowId = channelRowId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public float getEstimateRevenue() {
        return estimateRevenue;
    }

    public void setEstimateRevenue(float estimateRevenue) {
        this.estimateRevenue = estimateRevenue;
    }

    public float getGrossRevenue() {
        return grossRevenue;
    }

    public void setGrossRevenue(float grossRevenue) {
        this.grossRevenue = grossRevenue;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    /**
     * Parses on every call and returns a new object, so edits must be written back with
     * setExtraData. Any parse exception, including one for null text, gives an empty object.
     */
    public JSONObject getExtraData() {
        try {
            return new JSONObject(extraData);
        } catch (Exception e) {

        }
        return new JSONObject();
    }

    public void setExtraData(JSONObject extraData) {

        if (extraData == null) {
            this.extraData = "";
            return;
        }

        this.extraData = extraData.toString();
    }
}
