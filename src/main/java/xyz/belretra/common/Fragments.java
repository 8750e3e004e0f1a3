package xyz.belretra.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Ordered list of fragments. Reads hold {@link #lock} and changes hold {@link #writeLock}; a null
 * lock means no locking.
 */
public class Fragments implements Iterable<Fragment> {
    /**
     * Held by reads; null means no locking.
     */
    protected final Lock lock;
    /**
     * Held by changes; null means no locking.
     */
    protected final Lock writeLock;
    /**
     * Every access goes through lock or writeLock when they are set.
     */
    protected final List<Fragment> fragments = new ArrayList<>();

    public Fragments() {
        this(null, null);
    }

    /**
     * @param lock held by reads, or null
     * @param writeLock held by changes, or null
     */
    public Fragments(Lock lock, Lock writeLock) {
        this.lock = lock;
        this.writeLock = writeLock;
    }

    /**
     * Holds the same fragment objects as source, without locking.
     */
    public Fragments(Iterable<Fragment> source) {
        this(source, null, null);
    }

    /**
     * Holds the same fragment objects as source.
     */
    public Fragments(Iterable<Fragment> source, Lock lock, Lock writeLock) {
        this(lock, writeLock);
        if (source != null) {
            // The fragment objects are shared, not copied, so a change to one shows in both lists.
            for (Fragment f : source) fragments.add(f);
        }
    }

    @Override
    public Fragments clone() {
        // The list is new and has no locks, but the fragments in it are the same objects.
        return new Fragments(this, null, null);
    }

    /**
     * @return the lock held by reads, or null
     */
    public Lock getLock() {
        return lock;
    }

    /**
     * Makes a fragment; {@link #split(long, long)} makes every fragment through it.
     */
    protected Fragment createFagment(long begin, long end) {
        // A subclass overrides this so that split makes its own fragment type.
        return new Fragment(begin, end);
    }

    /**
     * Adds a fragment at the end.
     */
    public void add(Fragment fragment) {
        try {
            if (writeLock != null) writeLock.lock();
            fragments.add(fragment);
        } finally {
            if (writeLock != null) writeLock.unlock();
        }
    }

    /**
     * Replaces the fragments with consecutive fragments of fragmentSize bytes covering [0, length);
     * the last one may be shorter.
     */
    public void split(long length, long fragmentSize) {
        // Checked before locking. Zero would never advance begin, so the loop would not end.
        if (fragmentSize < 1) throw new IllegalArgumentException("fragmentSize<1");
        try {
            if (writeLock != null) writeLock.lock();
            // Cleared first, so split replaces the list instead of appending to it.
            fragments.clear();
            // Example: length 2500 and fragmentSize 1000 give [0,1000), [1000,2000), [2000,2500).
            // A length of 0 or less leaves the list empty.
            for (long begin = 0; begin < length; begin += fragmentSize) {
                fragments.add(createFagment(begin, Math.min(begin + fragmentSize, length)));
            }
        } finally {
            if (writeLock != null) writeLock.unlock();
        }
    }

    /**
     * Iterates over a copy of the list taken under the lock.
     */
    @Override
    public Iterator<Fragment> iterator() {
        try {
            if (lock != null) lock.lock();
            // The copy is taken under the lock, so an add or split during iteration does not
            // disturb the iterator.
            return new ArrayList<>(fragments).iterator();
        } finally {
            if (lock != null) lock.unlock();
        }
    }
}
