package xyz.belretra.http;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listeners of HTTP events, held strongly or weakly.
 */
public class HttpListenersHelper {
    private static void logFine(String message, Object... args) { Logger.getLogger(HttpListenersHelper.class.getName()).log(Level.FINE, message, args); }
    private static void logFiner(String message, Object... args) { Logger.getLogger(HttpListenersHelper.class.getName()).log(Level.FINER, message, args); }
    private static void logFinest(String message, Object... args) { Logger.getLogger(HttpListenersHelper.class.getName()).log(Level.FINEST, message, args); }
    private static void logInfo(String message, Object... args) { Logger.getLogger(HttpListenersHelper.class.getName()).log(Level.INFO, message, args); }
    private static void logWarning(String message, Object... args) { Logger.getLogger(HttpListenersHelper.class.getName()).log(Level.WARNING, message, args); }
    private static void logSevere(String message, Object... args) { Logger.getLogger(HttpListenersHelper.class.getName()).log(Level.SEVERE, message, args); }
    private static void logException(Throwable ex) { Logger.getLogger(HttpListenersHelper.class.getName()).log(Level.SEVERE, null, ex); }

    protected final Lock lock = new ReentrantLock();
    /**
     * Strong listeners, kept in the order they were added. They are fired before the weak ones.
     */
    protected final Map<HttpListener, Boolean> listeners = new LinkedHashMap<>();
    /**
     * Keys here are held weakly and vanish once the listener is collected. The Boolean value
     * carries nothing.
     */
    protected final Map<HttpListener, Boolean> weakListeners = new WeakHashMap<>();

    /**
     * @return a copy of the listeners
     */
    public Set<HttpListener> getListeners() {
        // Copies under the lock, so callers (fireEvent among them) iterate a snapshot that later
        // adds and removes don't change. A listener added both strongly and weakly appears once.
        try {
            lock.lock();
            Set<HttpListener> set = new LinkedHashSet<>(listeners.keySet());
            set.addAll(weakListeners.keySet());
            return set;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param listener the listener, held strongly
     * @return closes to remove the listener
     */
    public Closeable addListener(HttpListener listener) {
        return addListener(listener, false);
    }

    /**
     * @param listener the listener
     * @param weakLink true: held weakly, dropped once nothing else refers to it
     * @return closes to remove the listener; it holds the listener weakly
     */
    public Closeable addListener(HttpListener listener, boolean weakLink) {
        if (listener == null) throw new IllegalArgumentException("listener==null");
        try {
            // Adding the same listener again leaves one entry per map. Adding it once strongly and
            // once weakly puts it in both maps, and removeListener clears both.
            lock.lock();
            (weakLink ? weakListeners : listeners).put(listener, true);
        } finally {
            lock.unlock();
        }
        // The Closeable keeps only a weak reference, so holding it does not keep a weak listener
        // alive. Once the listener is collected, close does nothing.
        final WeakReference<HttpListener> ref = new WeakReference<>(listener);
        return new Closeable() {
            @Override
            public void close() {
                HttpListener l = ref.get();
                if (l != null) removeListener(l);
            }
        };
    }

    /**
     * @param listener the listener to remove
     */
    public void removeListener(HttpListener listener) {
        try {
            lock.lock();
            listeners.remove(listener);
            weakListeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends the event to every listener; a listener that throws is logged and the others still
     * hear.
     */
    public void fireEvent(HttpEvent event) {
        // Iterates the snapshot, so a listener may add or remove listeners from inside httpEvent.
        // Throwable is caught, so even an Error from one listener does not stop the rest.
        for (HttpListener l : getListeners()) {
            try {
                l.httpEvent(event);
            } catch (Throwable err) {
                logException(err);
            }
        }
    }
}
