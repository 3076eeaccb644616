package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for the sign-in SDK (not served by any registry), under the name the app calls it by:
 * the outcome of an authorize request the user cancelled.
 */
public class a_2 {
}
