/*
 * Runs HttpDownloader against a local HttpServer that serves 10000 random bytes in 1000-byte
 * fragments, so a full download is 10 fragments. /m1 answers Range requests, /norange is served
 * with the other flag, /m2 passes requests on to /m1's handler and records Referer and
 * first-fragment fetches, and /moved redirects to /m2. Each test checks the buffer and the "fv."
 * counters that the downloader's fragment validator keeps, across two mirrors, a mirror without
 * ranges, overflow with Stop, a redirect, and a content validator that rejects a fragment.
 */
package xyz.belretra.http;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import xyz.belretra.cbuffer.ContentBuffer;
import xyz.belretra.http.download.BasicFragmentValidator;
import xyz.belretra.http.download.ContentValidation;
import xyz.belretra.http.download.ContentValidator;
import xyz.belretra.http.download.Counter;
import xyz.belretra.http.download.Mirrors;
import xyz.belretra.http.download.OverflowAction;
import xyz.belretra.http.download.OverflowCounter;

public class HttpDownloaderTest {
    private HttpServer server;
    /**
     * 10000 bytes at fragment size 1000 make 10 fragments, the source of every count of 10 below.
     */
    private final byte[] data = new byte[10000];
    /**
     * Written on the server's handler threads and read on the test thread, hence a concurrent map.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private final AtomicInteger firstFragmentFetches = new AtomicInteger();
    private final HttpClient client = new HttpClient();

    @Before
    public void startServer() throws IOException {
        new Random(3).nextBytes(data);
        server = Servers.start();
        final HttpHandler ranges = Servers.serve(data, true);
        server.createContext("/m1", ranges);
        server.createContext("/norange", Servers.serve(data, false));
        server.createContext("/m2", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String referer = ex.getRequestHeaders().getFirst("Referer");
                if (referer != null) received.put("referer", referer);
                // The first fragment's Range header, with an inclusive end: 0 + 1000 - 1 = 999.
                if ("bytes=0-999".equals(ex.getRequestHeaders().getFirst("Range"))) firstFragmentFetches.incrementAndGet();
                ranges.handle(ex);
            }
        });
        server.createContext("/moved", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().set("Location", "/m2");
                // A length of -1 sends the 302 with no body; Location is relative to this server.
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpDownloader downloader(String... paths) {
        List<HttpRequest> reqs = new ArrayList<>();
        for (String p : paths) reqs.add(client.createRequest(Servers.url(server, p)));
        HttpDownloader d = client.createDownloader(reqs);
        d.setFragmentSize(1000);
        return d;
    }

    private long counter(HttpDownloader d, String name) {
        // A counter the downloader never created reads as 0.
        Counter c = d.getCounters().get(name);
        return c == null ? 0 : c.get().longValue();
    }

    private void assertComplete(HttpDownloader d) {
        assertTrue(d.isFinished());
        assertTrue(d.getFragments().getNotDownloaded().isEmpty());
        assertEquals(data.length, d.getFragments().getTotalDownloadedSize());
        // Asking for one byte more than was sent checks that the buffer holds nothing past the
        // 10000 bytes.
        assertArrayEquals(data, d.getContentBuffer().read(0, data.length + 1));
    }

    @Test
    public void downloadsFromTwoMirrorsOnItsOwnThread() throws Exception {
        HttpRequest m1 = client.createRequest(Servers.url(server, "/m1"));
        HttpRequest m2 = client.createRequest(Servers.url(server, "/m2"));
        // m2's responses come on their own thread, but each fetch still waits for its response to
        // finish.
        m2.setAsync(true);
        HttpDownloader d = client.createDownloader(m1, m2);
        d.setFragmentSize(1000);
        d.start();
        // start() runs the download on another thread, so this polls for up to 2000 × 10 ms = 20
        // s.
        for (int i = 0; i < 2000 && !d.isFinished(); i++) Thread.sleep(10);

        assertComplete(d);
        // Each of the 10 fragments is fetched once, and the fetches are split between the two
        // mirrors.
        assertEquals(10, counter(d, "fv.mirror(id=" + m1.id + ").fetch") + counter(d, "fv.mirror(id=" + m2.id + ").fetch"));
        assertTrue(counter(d, "fv.mirror(id=" + m1.id + ").fetch") > 0);
        assertTrue(counter(d, "fv.mirror(id=" + m2.id + ").fetch") > 0);
        assertEquals(0, counter(d, "fv.errors"));
        // The counter must exist even though nothing in this download increments it.
        assertTrue(d.getCounters().containsKey("fv.downloadedNotMatchRequired"));
    }

    @Test
    public void mirrorWithoutRangesFailsAndTheOtherCompletes() {
        HttpRequest norange = client.createRequest(Servers.url(server, "/norange"));
        HttpDownloader d = client.createDownloader(norange, client.createRequest(Servers.url(server, "/m1")));
        d.setFragmentSize(1000);
        // run() works on the calling thread, so the download is over when it returns.
        d.run();
        assertComplete(d);
        // Fragments go to the mirrors in turn, so each one is tried on /norange first.
        assertEquals(10, counter(d, "fv.notPartialContent"));
        assertEquals(10, counter(d, "fv.mirror(id=" + norange.id + ").fail"));
    }

    @Test
    public void overflowWithStopEndsTheDownloadFinishedWithFragmentsMissing() {
        HttpDownloader d = downloader("/norange");
        BasicFragmentValidator fv = new BasicFragmentValidator();
        // The value starts at 0 with a limit of 1, so the second answer without partial content
        // goes over the limit and the Stop action ends the download; hence the count of 2.
        fv.setNotPartialContent(new OverflowCounter(0, 1, OverflowAction.Stop));
        d.setFragmentValidator(fv);
        d.run();
        assertTrue(d.isFinished());
        assertEquals(2, counter(d, "fv.notPartialContent"));
        // The download counts as finished even though all 10 fragments are still missing.
        assertEquals(10, d.getFragments().getNotDownloaded().size());
    }

    @Test
    public void redirectingMirrorIsFollowedThroughMirrorsRedirect() {
        HttpRequest moved = client.createRequest(Servers.url(server, "/moved"));
        Mirrors mirrors = new Mirrors(moved);
        HttpDownloader d = client.createDownloader(mirrors);
        d.setFragmentSize(1000);
        d.run();
        assertComplete(d);
        // Following the redirect replaces the mirror's request with one for /m2.
        assertEquals(Servers.url(server, "/m2"), mirrors.getNRequest(0).getRequest().getUrl().toString());
        // /m2 must see the redirecting URL as its Referer.
        assertEquals(Servers.url(server, "/moved"), received.get("referer"));
        // The fetch counter stays keyed by the first request's id, even though /m2 served every
        // fragment.
        assertEquals(10, counter(d, "fv.mirror(id=" + moved.id + ").fetch"));
    }

    @Test
    public void fragmentThatTheContentValidatorRejectsIsFetchedAgain() {
        HttpDownloader d = downloader("/m2");
        final AtomicInteger checks = new AtomicInteger();
        d.setContentValidator(new ContentValidator() {
            @Override
            public ContentValidation validate(ContentBuffer buffer, ContentFragments fragments) {
                final List<ContentFragment> bad = new ArrayList<>();
                // Only the first validation rejects a fragment, so the second one lets the
                // download end.
                if (checks.getAndIncrement() == 0) bad.add((ContentFragment) fragments.iterator().next());
                return new ContentValidation() {
                    @Override
                    public Iterable<ContentFragment> getGood() {
                        return new ArrayList<>();
                    }

                    @Override
                    public Iterable<ContentFragment> getBad() {
                        return bad;
                    }
                };
            }

            @Override
            public ContentValidator clone() {
                // Returning this keeps one shared checks count, even if the downloader works on a
                // clone.
                return this;
            }
        });
        d.run();
        assertComplete(d);
        assertEquals(2, checks.get());
        // Two validations, and the rejected first fragment was fetched once more after the first
        // one.
        assertEquals(2, firstFragmentFetches.get());
    }
}
