/*
 * Keeps string entries in a file-backed queue in the app's files directory and holds at most
 * maxSize entries. Once the cap is reached, add drops the oldest entry first. Text is encoded into
 * a reused in-memory buffer and handed to QueueFile as a byte range, and peek decodes the head
 * entry as UTF-8. Every method is synchronized, which also serializes use of the shared buffer.
 */
package app.support;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A file-backed queue of strings that drops the oldest entry when full.
 */
public final class FileQueue implements EventQueue {

    private static final Logger log = Logger.get(FileQueue.class.getSimpleName());

    /**
     * Exposes the backing array so that add can pass it without a copy. The array may be longer
     * than size(), so it must always be paired with size().
     */
    private static class ExposedBuffer extends ByteArrayOutputStream {
        public ExposedBuffer() {
            super();
        }

        public byte[] getBuffer() {
            return buf;
        }
    }

    private final QueueFile queue;
    private final ExposedBuffer buffer = new ExposedBuffer();
    private final int maxSize;

    FileQueue(QueueFile queue, int maxSize) {
        this.queue = queue;
        this.maxSize = maxSize;
    }

    static FileQueue open(Context context, String filename, int queueBufferSizeMax) throws IOException {
        File file = new File(context.getFilesDir(), filename);
        if (file.exists()) log.debug("FYI - file %s already exists, will reuse.", file.getName());

        return new FileQueue(new QueueFile.Builder(file).build(), queueBufferSizeMax);
    }

    @Override
    public synchronized String peek() throws IOException {
        byte[] b = queue.peek();
        if (b == null) return null;

        return new String(b, "UTF-8");
    }

    @Override
    public synchronized void add(String text) throws IOException {
        if (Strings.isEmpty(text)) {
            // ignore empty strings
            return;
        }

        // With maxSize 3 and three entries stored, the oldest is removed first, so the count is
        // still 3 after the add.
        if (queue.size() >= maxSize) {
            queue.remove(1);
        }

        buffer.reset();

        Writer out = new OutputStreamWriter(buffer);
        out.write(text);
        out.close();

        queue.add(buffer.getBuffer(), 0, buffer.size());
    }

    synchronized boolean isEmpty() {
        return size() == 0;
    }

    synchronized void discard(int numOfSuccessElements) throws IOException {

        // A count larger than the queue removes nothing rather than emptying it, so remove on an
        // empty queue does nothing.
        if (numOfSuccessElements > size()) {
            return;
        }

        queue.remove(numOfSuccessElements);
    }

    synchronized int size() {
        return queue.size();
    }

    @Override
    public synchronized void remove() throws IOException {
        discard(1);
    }
}
