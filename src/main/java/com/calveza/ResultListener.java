/*
 * Callback interface through which recognised phrases arrive as a list of strings.
 */
package com.calveza;

import java.util.ArrayList;

public interface ResultListener {
    void onResults(ArrayList<String> phrases);
}
