package xyz.belretra.common;

/**
 * The range [begin, end) of a byte stream.
 */
public class Fragment {
    protected final long begin;
    protected final long end;

    /**
     * @param begin first byte
     * @param end byte after the last one
     */
    public Fragment(long begin, long end) {
        // Stored as given. [10, 15) holds 5 bytes.
        this.begin = begin;
        this.end = end;
    }

    /**
     * @return first byte
     */
    public long getBegin() {
        return begin;
    }

    /**
     * @return byte after the last one
     */
    public long getEnd() {
        return end;
    }

    /**
     * @return end - begin
     */
    public long getSize() {
        return end - begin;
    }
}
