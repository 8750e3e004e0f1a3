package xyz.belretra.http.download;

import xyz.belretra.http.ContentFragment;
import xyz.belretra.http.HttpRequest;

/**
 * Fetch of a fragment from one mirror.
 */
public class GetPartMirror extends GetPart {
    protected final Mirrors.NRequest nrequest;

    /**
     * @param nrequest the mirror that the request was made from
     * @param fragment the fragment fetched, or null
     * @param request the request that fetches it
     * @throws InterruptedException when the wait for the response is interrupted
     */
    public GetPartMirror(Mirrors.NRequest nrequest, ContentFragment fragment, HttpRequest request) throws InterruptedException {
        // The super constructor waits, so the response is finished before nrequest is set.
        // nrequest is not checked for null.
        super(fragment, request);
        this.nrequest = nrequest;
    }

    /**
     * @return the mirror that the request was made from
     */
    public Mirrors.NRequest getNRequest() {
        return nrequest;
    }
}
