/*
 * Collects written bytes into a series of arrays: when the current buffer is full it is linked
 * behind the previous ones as a chunk and a fresh one is allocated, so earlier data is never
 * copied while writing. toByteArray flushes the current buffer and joins the chain into one array
 * of the total size. The public buffer and count expose the array in use and the write position in
 * it. wrap flushes and then redirects writes into a caller's array, and rollback drops that array
 * and leaves no current buffer.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte stream serializer (no bounds checking) that stores written portions as chunks
 */
public final class ChunkedByteStream extends OutputStream {
    /**
     * Array currently written into; null until the first allocate and again after each flush.
     */
    public byte[] buffer;
    private ByteChunk head, tail;
    /**
     * Bytes in flushed buffers; size adds count for the buffer still open.
     */
    private int total;
    /**
     * Integer.MIN_VALUE means no wrap position is recorded.
     */
    private int mark;
    /**
     * The array from allocate; flush links buffer as a chunk only while it is this array, so an
     * array passed to wrap is never linked.
     */
    private byte[] currentBuffer;
    public int count;
    /**
     * Smallest array ensureCapacity allocates, so single-byte writes get 64-byte chunks after
     * reset.
     */
    public int minChunk;

    public ChunkedByteStream() {
        this.reset();
    }

    public final void reset() {
        if (head != null) {
            head.clearChain();
        }
        // An empty first chunk starts the chain; flush appends behind tail and toByteArray joins
        // starting from head.
        head = new ByteChunk(null, 0, null);
        tail = head;
        buffer = null;
        count = 0;
        currentBuffer = null;
        mark = Integer.MIN_VALUE;
        total = 0;
        minChunk = 64;
    }

    /**
     * Swap in given buffer, marking the previous position
     * Call rollback to scrap this buffer
     */
    public final void wrap(byte[] other, int pos) {
        flush();
        if (mark == Integer.MIN_VALUE) {
            // flush has just set count to 0, so the position saved here is 0 and rollback returns
            // to an empty state with no buffer.
            mark = count;
        }
        buffer = other;
        count = pos;
    }

    /**
     * Rollback a wrap() call
     */
    public final void rollback() {
        count = mark;
        buffer = currentBuffer;
        mark = Integer.MIN_VALUE;
    }

    /**
     * After release, head is null, so toByteArray fails until reset builds a new chain.
     */
    public final void release() {
        buffer = null;
        if (head != null) {
            head.clearChain();
        }
        head = null;
        tail = null;
    }

    public final void writeInt(int v) {
        ensureCapacity(4);
        // Example: 0x0A0B0C0D ends up as 0A 0B 0C 0D in ascending positions.
        count += 4;
        // Big-endian, written backwards from the new end position
        int pos = count;
        buffer[--pos] = (byte) v;
        buffer[--pos] = (byte) (v = (v >>> 8));
        buffer[--pos] = (byte) (v = (v >>> 8));
        buffer[--pos] = (byte) (v >>> 8);
    }

    /**
     * When fewer than capacity bytes are left, the open buffer is flushed and a new one of at
     * least minChunk bytes started, so a value is never split across two chunks.
     */
    private void ensureCapacity(int capacity) {
        if (remaining() < capacity) {
            if (buffer != null) {
                flush();
            }
            allocate(Math.max(minChunk, capacity));
        }
    }

    public final void allocate(int capacity) {
        if (buffer != null) {
            flush();
        }
        buffer = new byte[capacity];
        currentBuffer = buffer;
        count = 0;
        mark = Integer.MIN_VALUE;
    }

    public final void flush() {
        if (buffer == null) {
            return;
        }
        if (currentBuffer == buffer) {
            // A chunk records only the count bytes written, not the array's full length.
            tail = new ByteChunk(buffer, count, tail);
        }
        total += count;
        buffer = null;
        currentBuffer = null;
        mark = Integer.MIN_VALUE;
        count = 0;
    }

    public final void write(byte[] b) {
        write(b, 0, b.length);
    }

    public final void write(int b) {
        ensureCapacity(1);
        buffer[count++] = (byte) b;
    }

    /**
     * Reads at most the space left in the current buffer, which may be less than maxAmount; a new
     * buffer is allocated only when the current one is full or absent. The stream's result is
     * returned as is, so -1 at end of stream leaves count unchanged.
     */
    public final int readFrom(InputStream is, int maxAmount) throws IOException {
        int r;
        if (remaining() <= 0) {
            ensureCapacity(maxAmount);
        }
        if ((r = is.read(buffer, count, remaining())) <= 0) {
            return r;
        }
        count += r;
        return r;
    }

    public final void write(byte[] b, int offset, int length) {
        // Bytes that do not fit go whole into a fresh buffer sized exactly to length, so a large
        // write becomes a chunk of its own.
        if (buffer == null || buffer.length - count < length) {
            if (buffer != null && buffer.length < count) {
                int r = Math.min(buffer.length - count, length);
                System.arraycopy(b, offset, buffer, count, r);
                count += r;
                length -= r;
                offset += r;
            }
            if (length > 0) {
                allocate(length);
                System.arraycopy(b, offset, buffer, count, length);
                count = length;
            }

        } else {
            System.arraycopy(b, offset, buffer, count, length);
            count += length;
        }
    }

    /**
     * Flushing first moves the open buffer into the chain so total covers every byte written.
     */
    public final byte[] toByteArray() {
        flush();
        return head.joinChunks(total);
    }

    public final int size() {
        return total + count;
    }

    private int remaining() {
        return buffer == null ? 0 : (buffer.length - count);
    }
}
