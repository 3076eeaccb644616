/*
 * Checks, under Robolectric, that R.string.french_lng and R.string.japanese_lng resolve through
 * the application context to the English names French and Japanese.
 */
package com.draletix.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void handWrittenIdsMatchTheBuiltResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("French", context.getString(R.string.french_lng));
        assertEquals("Japanese", context.getString(R.string.japanese_lng));
    }
}
