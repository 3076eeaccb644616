package com.amazon.identity.auth.device.dataobject;

/**
 * Stand-in for the sign-in SDK: a scope an app asked for and the tokens that grant it. columns
 * holds the table's column names in Column order.
 */
public class RequestedScope extends DataObject {
    public static final String[] columns = {"Id", "Scope", "AppFamilyId", "DirectedId", "AccessTokenId",
            "RefreshTokenId"};

    public enum Column {
        ROW_ID, SCOPE, APP_FAMILY_ID, DIRECTED_ID, AUTHORIZATION_ACCESS_TOKEN_ID, AUTHORIZATION_REFRESH_TOKEN_ID;

        public final int index = ordinal();
    }

    private long rowId;
    private String scope;
    private String appFamilyId;
    private String directedId;
    private long accessTokenId;
    private long refreshTokenId;

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setAppFamilyId(String appFamilyId) {
        this.appFamilyId = appFamilyId;
    }

    public void setDirectedId(String directedId) {
        this.directedId = directedId;
    }

    public void setAuthorizationAccessTokenId(long accessTokenId) {
        this.accessTokenId = accessTokenId;
    }

    public void setAuthorizationRefreshTokenId(long refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
    }
}
