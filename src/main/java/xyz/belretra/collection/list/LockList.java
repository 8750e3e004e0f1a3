package xyz.belretra.collection.list;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * List over another list; every call holds the lock it was given. Iteration holds it for each
 * step, so a caller that iterates holds the lock itself to see one consistent list.
 */
public class LockList<E> extends AbstractList<E> {
    protected final List<E> list;
    protected final Lock lock;

    /**
     * @param list the list that holds the elements
     * @param lock the lock held by every call
     */
    public LockList(List<E> list, Lock lock) {
        // Both are required, since every call goes through them.
        if (list == null) throw new IllegalArgumentException("list==null");
        if (lock == null) throw new IllegalArgumentException("lock==null");
        this.list = list;
        this.lock = lock;
    }

    @Override
    public E get(int index) {
        try {
            lock.lock();
            return list.get(index);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only get, add, size, addAll and toArray are overridden. set and remove come from
     * AbstractList and throw UnsupportedOperationException.
     */
    @Override
    public void add(int index, E element) {
        try {
            lock.lock();
            list.add(index, element);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        try {
            lock.lock();
            return list.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // The whole collection is added under one lock hold, so no other add lands between its
        // elements.
        try {
            lock.lock();
            return list.addAll(c);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // Copies under one lock hold, unlike iteration, so the array is one consistent snapshot.
        try {
            lock.lock();
            return list.toArray(a);
        } finally {
            lock.unlock();
        }
    }
}
