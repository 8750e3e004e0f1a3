/*
 * Abstract base for a numeric counter whose value is read and written under a Lock. The lock can
 * be passed in, so several counters share one, as BasicFragmentValidator does for its counters;
 * otherwise, or when null is given, a new lock is created for each instance. Subclasses supply
 * clone, clone(Lock) and getType. The copy constructors and assign take the value from another
 * counter, and assign reads it under that counter's own lock.
 */
package xyz.belretra.http.download;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Counter<T extends Number> {
    private static final Logger logger = Logger.getLogger(Counter.class.getName());

    private static final Level logLevel = logger.getLevel();
    private static final boolean isLogSevere = logLevel == null ? true : logLevel.intValue() <= Level.SEVERE.intValue();
    private static final boolean isLogWarning = logLevel == null ? true : logLevel.intValue() <= Level.WARNING.intValue();
    private static final boolean isLogInfo = logLevel == null ? true : logLevel.intValue() <= Level.INFO.intValue();
    private static final boolean isLogFine = logLevel == null ? true : logLevel.intValue() <= Level.FINE.intValue();
    private static final boolean isLogFiner = logLevel == null ? true : logLevel.intValue() <= Level.FINER.intValue();
    private static final boolean isLogFinest = logLevel == null ? true : logLevel.intValue() <= Level.FINEST.intValue();

    private static void logFine(String message, Object... args) {
        logger.log(Level.FINE, message, args);
    }

    private static void logFiner(String message, Object... args) {
        logger.log(Level.FINER, message, args);
    }

    private static void logFinest(String message, Object... args) {
        logger.log(Level.FINEST, message, args);
    }

    private static void logInfo(String message, Object... args) {
        logger.log(Level.INFO, message, args);
    }

    private static void logWarning(String message, Object... args) {
        logger.log(Level.WARNING, message, args);
    }

    private static void logSevere(String message, Object... args) {
        logger.log(Level.SEVERE, message, args);
    }

    private static void logException(Throwable ex) {
        logger.log(Level.SEVERE, null, ex);
    }

    /**
     * May be shared with other counters. get, set and assign take it, while the constructors set
     * value without it.
     */
    protected final Lock lock;
    /**
     * Left null by the constructors that take no value, in which case get returns null until set
     * is called.
     */
    protected T value;

    public Counter() {
        this.lock = new ReentrantLock();
    }

    public Counter(T cnt) {
        this.lock = new ReentrantLock();
        this.value = cnt;
    }

    public Counter(Lock lock) {
        this.lock = lock != null ? lock : new ReentrantLock();
    }

    public Counter(T cnt, Lock lock) {
        this.lock = lock != null ? lock : new ReentrantLock();
        this.value = cnt;
    }

    /**
     * Reads src.value directly without taking src's lock, and gives the copy a new lock of its
     * own; the two-argument form below does take src's lock.
     */
    public Counter(Counter<T> src) {
        this.lock = new ReentrantLock();
        if (src != null) this.value = src.value;
    }

    /**
     * A null src leaves value null, and a null lock is replaced by a new ReentrantLock.
     */
    public Counter(Counter<T> src, Lock lock) {
        this.lock = lock != null ? lock : new ReentrantLock();

        if (src != null) {
            try {
                src.lock.lock();
                this.value = src.value;
            } finally {
                src.lock.unlock();
            }
        }
    }

    @Override
    public abstract Counter<T> clone();
    public abstract Counter<T> clone(Lock lock);

    public abstract Class<T> getType();

    public T get() {
        try {
            lock.lock();
            return value;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the value just stored, read inside the same locked block.
     */
    public T set(T v) {
        try {
            lock.lock();
            value = v;
            return value;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads cnt under cnt's own lock while this counter's lock is held, then stores the value
     * through set, which takes this lock again, so the lock must be reentrant. A null cnt changes
     * nothing.
     */
    public void assign(Counter<T> cnt) {
        try {
            lock.lock();
            if (cnt != null) {
                T v = cnt.get();
                set(v);
            }
        } finally {
            lock.unlock();
        }
    }
}
