package com.draletix.mobile.ui.flow;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.draletix.mobile.ui.flow.Preconditions.checkArgument;
import static com.draletix.mobile.ui.flow.Preconditions.checkNotNull;

/**
 * A {@link android.content.Context} associated with a given Path.
 *
 */
public final class PathContext extends ContextWrapper {

    private static final String SERVICE_KEY = "PATH_CONTEXT";

    private final Path path;
    private final Map<Path, Context> contexts;

    PathContext(Context baseContext, Path path, Map<Path, Context> contexts) {
        super(baseContext);
        checkArgument(baseContext != null, "Leaf context may not be null.");
        // Invariant: one context per path element, ROOT included. Two equal elements in one path
        // collapse into a single map key and fail this check.
        checkArgument(path.getElements().size() == contexts.size(),
                "Path and context map are not the same size, path has %d elements"
                        + " and there are %d contexts", path.getElements().size(), contexts.size());

        if (!path.isRoot()) {
            // The base must be the leaf's own context, so lookups through this wrapper reach the
            // leaf's context first.
            checkArgument(baseContext == contexts.get(path.getElements().get(path.getElements().size() - 1)),
                    "For a non-root Path, baseContext must be Path leaf's context.");
        }
        this.path = path;
        this.contexts = contexts;
    }

    /**
     * Creates a new root context.
     */
    public static PathContext createRoot(Context baseContext) {
        // A one-element map with ROOT on baseContext, which satisfies the size check (1 == 1).
        Map<Path, Context> contexts = Collections
                .singletonMap(Path.ROOT, baseContext);
        return new PathContext(baseContext, Path.ROOT, contexts);
    }

    /**
     * Builds the context for the given path, reusing the contexts of the leading elements it
     * shares with the previous path and creating new ones for the rest.
     */
    public static PathContext enterPath(PathContext previous, Path path, ContextFactory contextFactory) {


        // Identity check: only ROOT itself is rejected.
        if (path == Path.ROOT) {
            throw new IllegalArgumentException("Path is empty.");
        }

        List<Path> elements = path.getElements();
        Map<Path, Context> contexts = new LinkedHashMap<>();

        Iterator<Path> segments = elements.iterator();
        // Both element lists begin with ROOT, so the first pass always matches. That seeds
        // prevContext with the previous root context before anything is created.
        Iterator<Path> prevPathSegments = previous.path.getElements().iterator();

        Context prevContext = null;
        // Find the point where this path diverges from the previous path.
        while (segments.hasNext() && prevPathSegments.hasNext()) {
            Path next = segments.next();

            // The paths diverge here: create a new context for this element.
            if (!(prevPathSegments.next().equals(next))) {
                Context nextContextChild = contextFactory.createContext(next, prevContext);
                contexts.put(next, nextContextChild);
                prevContext = nextContextChild;
                // Every element after the split gets a new context, even one that equals a later
                // element of the previous path.
                break;
            }
            prevContext = previous.contexts.get(next);
            contexts.put(next, prevContext);
        }

        // Create contexts for the remaining elements.
        while (segments.hasNext()) {
            Path next = segments.next();
            Context nextContextChild = contextFactory.createContext(next, prevContext);
            contexts.put(next, nextContextChild);
            prevContext = nextContextChild;
        }
        // prevContext is the leaf's context, which is what the constructor requires.
        return new PathContext(prevContext, path, contexts);
    }


    /**
     * Destroys the context of the first element of this path that differs from the incoming
     * path. Usually called on the outgoing PathContext.
     */
    public void destroyDivergent(PathContext incoming, ContextFactory contextFactory) {
        Iterator<Path> divergentPathIterator = path.getElements().iterator();
        Iterator<Path> compareWithPathIterator = incoming.path.getElements().iterator();

        // Only the first differing element's context goes to the factory. If one path is a prefix
        // of the other, nothing is destroyed.
        while (divergentPathIterator.hasNext() && compareWithPathIterator.hasNext()) {
            Path outgoing = divergentPathIterator.next();
            Path incomming = compareWithPathIterator.next();
            if (!(outgoing.equals(incomming))) {
                contextFactory.destroyContext(contexts.get(outgoing));
                break;
            }
        }
    }

    public static PathContext get(Context context) {
        PathContext localContext = (PathContext) context.getSystemService(SERVICE_KEY);
        // Throws NullPointerException if no PathContext is in the context chain.
        return checkNotNull(localContext, "Expected to find a PathContext but did not.");
    }

    // Returns itself for the path context key.
    @Override
    public Object getSystemService(String name) {
        if (!SERVICE_KEY.equals(name)) {
            return super.getSystemService(name);
        }
        return this;
    }
}
