package xyz.belretra.http.download;

import java.util.concurrent.locks.Lock;

/**
 * Integer counter with an upper limit. A max of 0 or less means no limit.
 */
public class MaxCounter extends Counter<Integer> implements ResetCounter, SetCounter<Integer> {
    /**
     * Defaults to 0, so counters built without a max have no limit.
     */
    protected int max;

    public MaxCounter() {
    }

    public MaxCounter(int cnt, int max) {
        super(cnt);
        this.max = max;
    }

    public MaxCounter(Lock lock) {
        super(lock);
    }

    public MaxCounter(int cnt, int max, Lock lock) {
        super(cnt, lock);
        this.max = max;
    }

    /**
     * Like {@link Counter#Counter(Counter)}, reads src without holding its lock.
     */
    public MaxCounter(MaxCounter src) {
        super(src);
        if (src != null) this.max = src.max;
    }

    public MaxCounter(MaxCounter src, Lock lock) {
        super(src, lock);
        if (src != null) this.max = src.getMax();
    }

    @Override
    public MaxCounter clone() {
        // Holds this lock while copying, since MaxCounter(MaxCounter) reads value and max without
        // it.
        try {
            lock.lock();
            return new MaxCounter(this);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public MaxCounter clone(Lock lock) {
        try {
            // this.lock, not the parameter, guards the read of the source.
            this.lock.lock();
            return new MaxCounter(this, lock);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }

    /**
     * @return the limit; 0 or less means none
     */
    public int getMax() {
        try {
            lock.lock();
            return max;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds one; a null value counts as 0.
     *
     * @return this counter
     */
    public MaxCounter increment() {
        try {
            lock.lock();
            value = (value == null ? 0 : value) + 1;
            return this;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return true when there is a limit and the value is over it
     */
    public boolean overflow() {
        try {
            lock.lock();
            // The test is strictly greater: with max 1, the values 0 and 1 are within the limit
            // and 2 overflows. A null value never overflows.
            return max > 0 && value != null && value > max;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void reset() {
        set(0);
    }

    /**
     * Copies the max as well as the value from a MaxCounter.
     */
    @Override
    public void assign(Counter<Integer> cnt) {
        try {
            lock.lock();
            // max and value change under one hold of this lock, so a reader that takes it sees
            // both from cnt. getMax takes cnt's own lock meanwhile.
            if (cnt instanceof MaxCounter) max = ((MaxCounter) cnt).getMax();
            super.assign(cnt);
        } finally {
            lock.unlock();
        }
    }
}
