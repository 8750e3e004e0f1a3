package xyz.belretra.http;

/**
 * Hears the events of HTTP responses.
 */
public interface HttpListener {
    /**
     * @param event the event
     */
    public void httpEvent(HttpEvent event);
}
