package com.amazon.identity.auth.device.dataobject;

import java.util.Date;

/**
 * Stand-in for the sign-in SDK: a cached user profile of one app. columns holds the table's column
 * names in Column order.
 */
public class Profile extends DataObject {
    public static final String[] columns = {"Id", "AppId", "ExpirationTime", "Data"};

    public enum Column {
        ID, APP_ID, EXPIRATION_TIME, DATA;

        public final int index = ordinal();
    }

    private long id;
    private String appId;
    private Date expirationTime;
    private String data;

    public void setId(long id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setData(String data) {
        this.data = data;
    }
}
