package org.cynevio.core.cursor;

/**
 * Stand-in for the org.cynevio.core source of new list values (library not served by any
 * registry), as ValueCursor uses it.
 */
public interface ValueProvider {
    ValueList createList();
}
