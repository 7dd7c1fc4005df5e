package com.bh.premium.android.models;

import com.google.gson.annotations.SerializedName;

/**
 * Strava's answer to an upload or to a check of its processing. stravaError marks an answer whose
 * token was refused: the user has to connect again.
 */
public class UploadActivityResponse {

    @SerializedName("id")
    private String uploadId;

    @SerializedName("activity_id")
    private String activityId;

    @SerializedName("error")
    private String error;

    private boolean stravaError;

    public String getUploadId() {
        return uploadId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isStravaError() {
        return stravaError;
    }

    public void setStravaError(boolean stravaError) {
        this.stravaError = stravaError;
    }
}
