package com.draletix.mobile.ui.flow;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * A point in the navigation history, made of a chain of path elements starting at the root.
 */

public abstract class Path {
    /**
     * Single shared root instance that every PathBuilder puts first. isRoot compares by identity,
     * so no other Path counts as root, even one that is equal to it.
     */
    static final Path ROOT = new Path() {
    };

    /**
     * Returns a {@link ContextFactory} that wraps each created context so that it carries its
     * {@link Path}.
     */
    public static ContextFactory rootFactory() {
        return new ContextFactoryChain();
    }

    /**
     * Returns a {@link ContextFactory} that adds support for Paths to
     * an existing factory.
     */
    public static ContextFactory chainFactory(ContextFactory parentFactory) {
        return new ContextFactoryChain(parentFactory);
    }

    /**
     * Retrieves the Path from a {@link android.content.Context} built with
     * a {@link ContextFactory} from this class; throws if the context has none.
     */
    public static <T extends Path> T getPath(Context context) {
        // The nearest wrapper in the context chain answers the lookup. If a context holds several
        // Path wrappers, the outermost one wins.
        LocalScreenContextWrapper wrapper = LocalScreenContextWrapper.fromContext(context);
        if (wrapper == null) {
            throw new IllegalArgumentException("Supplied context has no Path");
        }

        // The cast to T is unchecked. Asking for the wrong subclass fails at the caller's
        // assignment, not here.
        return (T) wrapper.path;
    }

    private static final class LocalScreenContextWrapper extends ContextWrapper {
        static final String SERVICE_NAME = "flow_local_screen_context_wrapper";

        final Object path;

        static LocalScreenContextWrapper fromContext(Context context) {
            return (LocalScreenContextWrapper) context.getSystemService(SERVICE_NAME);
        }

        private LayoutInflater layoutInflater;

        LocalScreenContextWrapper(Context baseContext, Object path) {
            super(baseContext);
            this.path = path;
        }

        @Override
        public Object getSystemService(String name) {
            if (SERVICE_NAME.equals(name)) {
                return this;
            }

            if (LAYOUT_INFLATER_SERVICE.equals(name)) {
                if (layoutInflater == null) {
                    // Cloning the inflater into this wrapper gives inflated views this wrapper as
                    // their context, so getPath works on a view's context. The clone is cached, so
                    // every lookup returns the same inflater.
                    layoutInflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                }
                return layoutInflater;
            }

            return super.getSystemService(name);
        }
    }

    private static final class ContextFactoryChain implements ContextFactory {
        private final ContextFactory parent;

        public ContextFactoryChain() {
            this.parent = null;
        }

        public ContextFactoryChain(ContextFactory parent) {
            this.parent = parent;
        }

        @Override
        public Context createContext(Path path, Context parentContext) {
            Context path_context = parentContext;

            // Delegate to the parent factory, if there is one.
            if (parent != null) {
                // The parent factory builds its context first. The Path wrapper is then put
                // outermost, so SERVICE_NAME lookups reach it before any context the parent added.
                path_context = parent.createContext(path, parentContext);
            }

            return new LocalScreenContextWrapper(path_context, path);
        }

        @Override
        public void destroyContext(Context context) {
            // Only forwards to the parent; the wrapper itself holds nothing to release.
            if (parent != null) {
                parent.destroyContext(context);
            }
        }


    }

    /**
     * Not serialized; after deserialization it is rebuilt on the first getElements call.
     */
    private transient List<Path> elements;

    final List<Path> getElements() {
        if (elements == null) {
            PathBuilder builder = new PathBuilder();
            buildPath(builder);
            // The element list is built once and cached. If buildPath already added this path (or
            // an equal one) last, it is not appended a second time. Example: buildPath adds A,
            // then this is B, giving [ROOT, A, B].
            if (builder.differsFromLast(this)) {
                builder.add(this);
            }
            elements = builder.elements;
        }
        return elements;
    }

    /**
     * Helper for {@link #buildPath}.
     */
    public static final class PathBuilder {
        private final List<Path> elements = new ArrayList<>();

        PathBuilder() {
            elements.add(Path.ROOT);
        }

        public void add(Path Path) {
            elements.add(Path);
        }

        private boolean differsFromLast(Path Path) {
            return !Path.equals(elements.get(elements.size() - 1));
        }
    }

    final boolean isRoot() {
        return this == ROOT;
    }

    /**
     * Subclasses can override this to add their parent elements to the builder. This method is
     * executed lazily on the first use of this Path; the Path itself is appended afterwards unless
     * it is already the last element.
     */
    protected void buildPath(PathBuilder builder) {
    }
}
