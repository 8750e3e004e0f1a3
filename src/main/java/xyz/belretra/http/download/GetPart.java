package xyz.belretra.http.download;

import java.util.concurrent.atomic.AtomicLong;

import xyz.belretra.http.ContentFragment;
import xyz.belretra.http.HttpRequest;
import xyz.belretra.http.HttpResponse;
import xyz.belretra.http.IsFinished;

/**
 * One fetch of a fragment: the constructor sends the request and waits until its response is
 * finished, for async requests too.
 */
public class GetPart implements IsFinished {
    /**
     * One sequence is shared by GetPart and its subclasses, so ids are unique across both.
     */
    protected static final AtomicLong sequenceID = new AtomicLong();

    /**
     * Идентификатор части
     */
    public final long id = sequenceID.incrementAndGet();

    protected final ContentFragment fragment;
    protected final HttpResponse response;

    /**
     * @param fragment the fragment fetched, or null when the request fetches no fragment
     * @param request the request that fetches it
     * @throws InterruptedException when the wait for the response is interrupted
     */
    public GetPart(ContentFragment fragment, HttpRequest request) throws InterruptedException {
        if (request == null) throw new IllegalArgumentException("request==null");
        this.fragment = fragment;
        this.response = request.createResponse();
        // Blocks until Finished whether the request is async or not. An interrupt throws out of
        // the constructor, and no GetPart is made.
        response.waitFinished();
    }

    /**
     * @return the fragment fetched
     */
    public ContentFragment getFragment() {
        return fragment;
    }

    /**
     * @return the response
     */
    public HttpResponse getResponse() {
        return response;
    }

    @Override
    public boolean isFinished() {
        // Once the constructor has returned normally, the wait has seen Finished.
        return response.isFinished();
    }

    /**
     * @return bytes of the body written
     */
    public long getDownloadedSize() {
        // Gives the bytes written to the buffer, not the fragment's size.
        return response.getDownloadedSize();
    }
}
