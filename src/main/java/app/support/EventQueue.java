/*
 * Declares a string queue that is read from the head: peek, append and remove.
 */
package app.support;

import java.io.IOException;

public interface EventQueue {
    String peek() throws IOException;

    void add(String text) throws IOException;

    void remove() throws IOException;
}
