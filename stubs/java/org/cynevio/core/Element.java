package org.cynevio.core;

/**
 * Stand-in for the org.cynevio.core element type (library not served by any registry): the
 * position a cursor points at.
 */
public interface Element {
}
