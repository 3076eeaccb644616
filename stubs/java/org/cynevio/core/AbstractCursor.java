package org.cynevio.core;

import java.io.Serializable;

/**
 * Stand-in for the cursor base class of the org.cynevio.core library, which no registry serves.
 * It holds what the bundled ValueCursor uses: the source being walked, the current element, and
 * the advance step a subclass supplies.
 */
public abstract class AbstractCursor implements Serializable {
    private final Object source;
    private Element element;

    protected AbstractCursor(Element element, Object source) {
        this.element = element;
        this.source = source;
    }

    protected Object getSource() {
        return source;
    }

    protected void setElement(Element element) {
        this.element = element;
    }

    /**
     * Steps to the next element; when retrieve is true the current one is collected first.
     */
    protected abstract Object advance(boolean retrieve);
}
