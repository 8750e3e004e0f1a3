/*
 * Registry of ContentValidatorListener objects that fireEvent delivers events to. addListener
 * returns a Closeable, and one of its overloads takes a weakReference flag.
 */
package xyz.belretra.http.download;

import java.io.Closeable;
import java.util.Set;

public interface ContentValidatorSender {
    public boolean hasListener(ContentValidatorListener listener);
    public Set<ContentValidatorListener> getListeners();
    public Closeable addListener(ContentValidatorListener listener);
    public Closeable addListener(ContentValidatorListener listener, boolean weakReference);
    public void removeListener(ContentValidatorListener listener);
    public void fireEvent(ContentValidatorEvent event);
}
