/*
 * Holds one compile-time boolean constant, set to false.
 */
package com.amazon.identity.auth.device.authorization;

public final class AuthorizationConstants {
	public static final boolean DEBUG = false;
}
