/*
 * Builds access tokens on top of Token, always tagged ACCESS. The public constructors chain down
 * to one that takes explicit issue and expiry dates, while the copy constructor goes through a
 * private one that also restores the source's id.
 */
package com.amazon.identity.auth.device.token;

import com.amazon.identity.auth.device.dataobject.Token;

import java.util.Date;

// Access token; unlike the refresh token it carries its own expiration date
public class AccessToken extends Token {
    public AccessToken(final String tokenValue, final String accountId, final String deviceId, final long expires,
            final byte[] data) {
        // The issue date defaults to the moment of construction, so expires counts from now.
        this(tokenValue, accountId, deviceId, new Date(), expires, data);
    }

    public AccessToken(final String tokenValue, final String accountId, final String deviceId, final Date issuedAt, final long expires,
            final byte[] data) {
        // expires is a lifetime in milliseconds added to issuedAt; for example, issuedAt at 1000
        // ms and expires of 3600000 give an expiry at 3601000 ms.
        this(tokenValue, accountId, deviceId, issuedAt, new Date(issuedAt.getTime() + expires), data);
    }

    public AccessToken(final String tokenValue, final String accountId, final String deviceId, final Date issuedAt, final Date expiresAt,
            final byte[] data) {
        super(tokenValue, accountId, deviceId, issuedAt, expiresAt, data, TokenType.ACCESS);
    }

    // Used by the copy constructor to keep the source's id.
    private AccessToken(final long id, final String token, final String accountId, final String device, final Date issued,
            final Date expiration, final byte[] data) {
        super(token, accountId, device, issued, expiration, data, TokenType.ACCESS);
        this.setId(id);
    }

    public AccessToken(final AccessToken source) {
        // Both dates are rebuilt from their millisecond values, so the copy holds its own Date
        // objects rather than the source's.
        this(source.getId(), source.getToken(), source.getAccountId(), source.getDeviceId(), new Date(source.getIssuedAt()
                .getTime()), new Date(source.getExpiresAt().getTime()), source.getData());
    }

    public AccessToken() {
        super();
        // The no-argument super() receives no type, so it is assigned here.
        this.tokenType = TokenType.ACCESS;
    }
}
