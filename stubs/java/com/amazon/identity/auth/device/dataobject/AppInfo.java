package com.amazon.identity.auth.device.dataobject;

import java.util.List;

/**
 * Stand-in for the sign-in SDK: what it knows about an app that signs users in. columns holds the
 * table's column names in Column order.
 */
public class AppInfo extends DataObject {
    public static final String[] columns = {"Id", "AppFamilyId", "AppVariantId", "PackageName", "AllowedScopes",
            "GrantedPermissions", "ClientId", "AuthzHost", "ExchangeHost", "Payload"};

    public enum Column {
        ROW_ID, APP_FAMILY_ID, APP_VARIANT_ID, PACKAGE_NAME, ALLOWED_SCOPES, GRANTED_PERMISSIONS, CLIENT_ID,
        AUTHZ_HOST, EXCHANGE_HOST, PAYLOAD;

        public final int index = ordinal();
    }

    private long rowId;
    private String familyId;
    private String variantId;
    private String packageName;
    private List<String> allowedScopes;
    private List<String> grantedPermissions;
    private String clientId;
    private String authzHost;
    private String exchangeHost;
    private String payload;

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAllowedScopes(List<String> allowedScopes) {
        this.allowedScopes = allowedScopes;
    }

    public void setGrantedPermissions(List<String> grantedPermissions) {
        this.grantedPermissions = grantedPermissions;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAuthzHost(String authzHost) {
        this.authzHost = authzHost;
    }

    public void setExchangeHost(String exchangeHost) {
        this.exchangeHost = exchangeHost;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The app is known by its family id.
     */
    public String getAppId() {
        return familyId;
    }

    public String getClientId() {
        return clientId;
    }
}
