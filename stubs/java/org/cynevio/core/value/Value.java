package org.cynevio.core.value;

/**
 * Stand-in for the org.cynevio.core value type (library not served by any registry).
 */
public interface Value {
}
