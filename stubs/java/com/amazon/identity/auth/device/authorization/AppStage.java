package com.amazon.identity.auth.device.authorization;

/**
 * Stand-in for the sign-in SDK: the server stage the SDK talks to.
 */
public enum AppStage {
    PROD
}
