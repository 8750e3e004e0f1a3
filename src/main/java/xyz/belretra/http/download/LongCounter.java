/*
 * Counts longs with no upper limit, on top of Counter and the lock it is given. increment and
 * reset change the value under that lock, and both clone methods copy this counter's value into a
 * new LongCounter.
 */
package xyz.belretra.http.download;

import java.util.concurrent.locks.Lock;

/**
 * Long counter without a limit.
 */
public class LongCounter extends Counter<Long> implements ResetCounter {
    public LongCounter(Lock lock) {
        super(lock);
    }

    public LongCounter(LongCounter src, Lock lock) {
        super(src, lock);
    }

    @Override
    public LongCounter clone() {
        return new LongCounter(this, null);
    }

    @Override
    public LongCounter clone(Lock lock) {
        return new LongCounter(this, lock);
    }

    @Override
    public Class<Long> getType() {
        return Long.class;
    }

    /**
     * Adds one; a null value counts as 0.
     *
     * @return this counter
     */
    public LongCounter increment() {
        try {
            lock.lock();
            // A null value is taken as 0L, so the first increment gives 1 instead of failing to
            // unbox.
            value = (value == null ? 0L : value) + 1;
            return this;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void reset() {
        set(0L);
    }
}
