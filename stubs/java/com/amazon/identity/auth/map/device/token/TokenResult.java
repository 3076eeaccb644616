package com.amazon.identity.auth.map.device.token;

/**
 * Stand-in for the sign-in SDK: what a token exchange yields.
 */
public interface TokenResult {
}
