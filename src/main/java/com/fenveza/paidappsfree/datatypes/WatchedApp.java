/*
 * Pairs an App with an update time. Gson fills updateTime from the JSON key "update_time", and the
 * class stays Serializable under a fixed serialVersionUID.
 */
package com.fenveza.paidappsfree.datatypes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class WatchedApp implements Serializable {

    public static final long serialVersionUID = -5493310964711513514L;

    public App app;

    @SerializedName("update_time")
    public Date updateTime;

    public App getApp() {
        return app;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
