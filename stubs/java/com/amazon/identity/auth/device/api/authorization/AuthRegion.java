package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for the sign-in SDK: the region whose sign-in servers are used.
 */
public enum AuthRegion {
    AUTO
}
