package xyz.belretra.cbuffer;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Random-access byte store in memory: a response writes a body at an offset and a reader reads it
 * back. It grows to the end of the furthest write.
 */
public class ContentBuffer {
    protected final Lock lock = new ReentrantLock();
    protected byte[] data = new byte[0];
    protected long size;

    /**
     * Writes buf[off, off+len) at offset.
     */
    public void write(long offset, byte[] buf, int off, int len) {
        try {
            lock.lock();
            long end = offset + len;
            // Grows to at least end, or to double the old length when that is larger, capped just
            // under Integer.MAX_VALUE. Example: 1000 bytes held and a write ending at 1200 grows
            // the array to 2000.
            if (end > data.length) data = Arrays.copyOf(data, (int) Math.max(end, Math.min(2L * data.length, Integer.MAX_VALUE - 8)));
            System.arraycopy(buf, off, data, (int) offset, len);
            // size is the furthest end, not a sum of writes. Bytes between writes stay zero.
            if (end > size) size = end;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return a copy of at most length bytes from offset; fewer past the end of the buffer
     */
    public byte[] read(long offset, int length) {
        try {
            lock.lock();
            // from is clamped to size, so a read that starts past the end returns an empty array.
            int from = (int) Math.min(offset, size);
            return Arrays.copyOfRange(data, from, (int) Math.min(from + (long) length, size));
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the end of the furthest write
     */
    public long getSize() {
        try {
            lock.lock();
            return size;
        } finally {
            lock.unlock();
        }
    }
}
