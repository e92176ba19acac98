/*
 * Gson model of one report. The JSON keys are read through SerializedName into String fields,
 * including ids, status and date. Only getters are given, each returning its field unchanged, so
 * the values cannot be changed after parsing.
 */
package com.zenledor.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One report the user sent, with the admin reply when there is one.
 */
public class GetReportsModel {
    @Expose
    @SerializedName("report_id")
    private String reportId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("date")
    private String date;
    /**
     * Kept as the raw string the server sent; nothing here interprets it.
     */
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("admin_reply")
    private String admin_reply;
    @Expose
    @SerializedName("video_type")
    private String video_type;
    @Expose
    @SerializedName("video_id")
    private String video_id;

    public String getreportId() {
        return reportId;
    }

    public String getname() {
        return name;
    }

    public String getmessage() {
        return message;
    }

    public String getdate() {
        return date;
    }

    public String getstatus() {
        return status;
    }

    public String getadmin_reply() {
        return admin_reply;
    }

    public String getvideo_type() {
        return video_type;
    }

    public String getvideo_id() {
        return video_id;
    }
}
