package com.amazon.identity.auth.device.dataobject;

import com.amazon.identity.auth.map.device.token.TokenResult;

import java.util.Date;

/**
 * Stand-in for the sign-in SDK: a stored access or refresh token. columns holds the table's column
 * names in Column order; the stored type is the TokenType ordinal.
 */
public class Token extends DataObject implements TokenResult {
    public static final String[] columns = {"Id", "AppFamilyId", "Token", "CreationTime", "ExpirationTime",
            "MiscData", "Type", "DirectedId"};

    public enum Column {
        ID, APP_FAMILY_ID, TOKEN, CREATION_TIME, EXPIRATION_TIME, MISC_DATA, TYPE, DIRECTED_ID;

        public final int index = ordinal();
    }

    public enum TokenType {
        ACCESS, REFRESH
    }

    protected TokenType tokenType;
    private long id;
    private String familyId;
    private String token;
    private String accountId;
    private String deviceId;
    private String directedId;
    private Date issuedAt;
    private Date expiresAt;
    private byte[] data;

    public Token() {
    }

    public Token(String token, String accountId, String deviceId, Date issuedAt, Date expiresAt, byte[] data,
            TokenType tokenType) {
        this.token = token;
        this.accountId = accountId;
        this.deviceId = deviceId;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.data = data;
        this.tokenType = tokenType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDirectedId(String directedId) {
        this.directedId = directedId;
    }

    public Date getIssuedAt() {
        return issuedAt;
    }

    /**
     * The stored creation time is the issue date.
     */
    public void setCreationTime(Date creationTime) {
        this.issuedAt = creationTime;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expiresAt = expirationTime;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The stored misc data is the token's data.
     */
    public void setMiscData(byte[] data) {
        this.data = data;
    }
}
