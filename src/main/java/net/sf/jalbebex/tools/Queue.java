/*
 * A bounded FIFO queue over a Vector. offer appends at the tail until capacity is reached and then
 * refuses. poll takes from index 0, so elements leave in the order they came.
 */
package net.sf.jalbebex.tools;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A first-in first-out queue holding at most a fixed number of elements.
 */
public final class Queue {

    private final Vector elements;
    private final int capacity;

    public Queue(final int capacity) {
        this.capacity = capacity;
        this.elements = new Vector(capacity);
    }

    /**
     * Appends <code>o</code> and returns <code>true</code>, or returns <code>false</code> when the
     * queue is full.
     */
    public boolean offer(final Object o) {
        // With capacity 2, a and b are accepted and c is refused until a poll. With capacity 0
        // every offer is refused, and a negative capacity already fails in the Vector constructor.
        if (elements.size() >= capacity) {
            return false;
        }
        elements.addElement(o);
        return true;
    }

    /**
     * Removes and returns the oldest element, or <code>null</code> when the queue is empty.
     */
    public Object poll() {
        if (elements.isEmpty()) {
            return null;
        }
        final Object first = elements.elementAt(0);
        // Removing index 0 shifts every remaining element down, so a poll takes time linear in the
        // size.
        elements.removeElementAt(0);
        return first;
    }

    public void clear() {
        elements.removeAllElements();
    }

    /** Enumerates the elements, oldest first. */
    public Enumeration getEnumeration() {
        return elements.elements();
    }
}
