/*
 * Builds refresh tokens on top of Token, always tagged REFRESH. Every constructor passes one issue
 * date for both date slots, and the copy constructor keeps the source's id through a private
 * constructor.
 */
package com.amazon.identity.auth.device.token;

import com.amazon.identity.auth.device.dataobject.Token;

import java.util.Date;

// Refresh token; its issue date is also used as its expiration date.
public class RefreshToken extends Token {
	
	public RefreshToken(final String tokenValue, final String accountId, final String deviceId, final byte[] data) {
			// With no issue date given, the current time is used.
			this(tokenValue, accountId, deviceId, new Date(), data);
	}

    public RefreshToken(final String tokenValue, final String accountId, final String deviceId, final Date issuedAt, final byte[] data) {
    	// The same Date instance fills both slots, so the issue and expiry fields point at one
    	// object.
    	super(tokenValue, accountId, deviceId, issuedAt, issuedAt, data, TokenType.REFRESH);
    }

    // Used by the copy constructor to keep the source's id.
    private RefreshToken(final long id, final String token, final String accountId, final String device,
                        final Date issued, final byte[] data) {
        super(token, accountId, device, issued, issued, data, TokenType.REFRESH);
        this.setId(id);
    }

    public RefreshToken(final RefreshToken source) {
        // Only the issue date is cloned, because the private constructor reuses it as the expiry
        // date.
        this(source.getId(), source.getToken(), source.getAccountId(), source.getDeviceId(),
             new Date(source.getIssuedAt().getTime()), source.getData());
    }

    public RefreshToken() {
        super();
        // The no-argument super() receives no type, so it is assigned here.
        this.tokenType = TokenType.REFRESH;
    }
}
