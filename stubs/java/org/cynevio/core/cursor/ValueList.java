package org.cynevio.core.cursor;

import org.cynevio.core.value.Value;

/**
 * Stand-in for the org.cynevio.core list value (library not served by any registry), with the
 * members ValueCursor calls.
 */
public interface ValueList extends Value {
    int length();

    /**
     * Returns the value at index, or fallback when there is none.
     */
    Value get(int index, Value fallback);

    void add(Value value);
}
