package com.draletix.mobile.ui.flow;

import android.content.Context;

/**
 * Creates and destroys the contexts of {@link Path} elements.
 */
public interface ContextFactory {
    /**
     * Creates the context for the given path element on top of the given context.
     *
     * @param path        the path element the context is created for.
     * @param baseContext base for the new context.
     */
    Context createContext(Path path, Context baseContext);

    /**
     * Releases a context created by {@link #createContext}.
     */
    void destroyContext(Context context);
}
