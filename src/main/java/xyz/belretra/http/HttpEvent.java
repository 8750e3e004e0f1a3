package xyz.belretra.http;

import java.util.EventObject;

/**
 * A response has come to a state.
 */
public class HttpEvent extends EventObject {
    protected final HttpResponse.State state;

    /**
     * @param response the response
     * @param state the state it came to
     */
    public HttpEvent(HttpResponse response, HttpResponse.State state) {
        // The response becomes the event source. EventObject rejects a null source with
        // IllegalArgumentException.
        super(response);
        this.state = state;
    }

    /**
     * @return the response
     */
    public HttpResponse getResponse() {
        // The constructor takes only an HttpResponse as source, so this cast holds.
        return (HttpResponse) getSource();
    }

    /**
     * @return the state the response came to
     */
    public HttpResponse.State getState() {
        return state;
    }
}
