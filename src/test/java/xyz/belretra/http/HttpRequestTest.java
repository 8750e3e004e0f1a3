/*
 * Exercises HttpClient and HttpRequest against a loopback HttpServer that is started before each
 * test and stopped after it. The server has contexts that answer fixed text, echo the request
 * body, return 404, and serve a 20-byte array with range support. The answer handler records what
 * each request carried into the shared received map under a key prefix. Each test therefore sends
 * a request and then checks both the HttpResponse and what the server saw. The proxy test gives
 * its second server the prefix "proxy." so that server's records stay separate from the target's.
 */
package xyz.belretra.http;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import xyz.belretra.cbuffer.ContentBuffer;
import xyz.belretra.collection.Func1;

public class HttpRequestTest {
    private HttpServer server;
    /**
     * Handlers write here on the server's threads while the test thread reads, hence the
     * concurrent map; entries persist across requests within one test and are overwritten by later
     * requests with the same prefix.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    /**
     * Twenty ASCII bytes, so offsets 10 to 14 hold "abcde", which the range test expects.
     */
    private final byte[] data = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);

    /**
     * Answers with code and text, and remembers what it received under the prefix.
     */
    private HttpHandler answer(final String prefix, final int code, final String text) {
        // The handler reads the whole request body before replying. Header entries are only put
        // when the header is present, so a value from an earlier request stays if a later one
        // lacks that header.
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                received.put(prefix + "uri", ex.getRequestURI().toString());
                received.put(prefix + "method", ex.getRequestMethod());
                received.put(prefix + "body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String h : new String[]{"User-Agent", "Cookie"}) {
                    String v = ex.getRequestHeaders().getFirst(h);
                    if (v != null) received.put(prefix + h, v);
                }
                // A null text makes the handler echo the received body back.
                byte[] body = (text != null ? text : received.get(prefix + "body")).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                ex.getResponseHeaders().set("X-Test", "yes");
                // The fixed length is the UTF-8 byte count, not the character count: "привет" is 6
                // characters but 12 bytes.
                ex.sendResponseHeaders(code, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        };
    }

    @Before
    public void startServer() throws IOException {
        server = Servers.start();
        server.createContext("/a.txt", answer("", 200, "привет"));
        server.createContext("/echo", answer("", 200, null));
        server.createContext("/missing", answer("", 404, "no such file"));
        // The true flag enables Range handling, so a Range request gets a 206 status.
        server.createContext("/data", Servers.serve(data, true));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsItsHeadersAndReadsStatusHeadersAndBody() {
        HttpClient client = new HttpClient();
        HttpRequest req = client.createRequest(Servers.url(server, "/a.txt"));
        // A cookie set on the request's headers must reach the server as its Cookie header.
        req.getHttpHeaders().setCookie("session=42");
        HttpResponse res = req.createResponse();

        assertEquals(HttpResponse.State.Finished, res.getState());
        assertTrue(res.getErrors().isEmpty());
        assertEquals(200, res.getStatusCode());
        assertEquals("OK", res.getStatusMessage());
        assertEquals("yes", res.getHttpHeaders().get("x-test"));
        assertEquals("привет", res.getBodyText());
        // The downloaded size counts bytes, here 12, not the six letters.
        assertEquals("привет".getBytes(StandardCharsets.UTF_8).length, res.getDownloadedSize());
        assertEquals("GET", received.get("method"));
        // The message argument shows the actual agent if the prefix check fails.
        assertTrue(received.get("User-Agent"), received.get("User-Agent").startsWith("xyz.belretra.http.HttpClient/"));
        assertEquals("session=42", received.get("Cookie"));

        // A second createResponse on the same request resends it, so the server's record shows the
        // new agent; the second response itself is not checked.
        req.setUserAgent("mine/1");
        req.createResponse();
        assertEquals("mine/1", received.get("User-Agent"));
    }

    @Test
    public void postWritesItsBodyThroughTheDataFunction() {
        HttpRequest req = new HttpClient().createRequest(Servers.url(server, "/echo"));
        req.setMethod("POST");
        // The data function receives the open connection. It must enable output before
        // getOutputStream, and it wraps the IOException because apply declares no checked
        // exceptions.
        req.setData(new Func1<Object, URLConnection>() {
            @Override
            public Object apply(URLConnection conn) {
                conn.setDoOutput(true);
                try {
                    conn.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
                return null;
            }
        });
        HttpResponse res = req.createResponse();
        assertEquals("POST", received.get("method"));
        assertEquals("hello", received.get("body"));
        assertEquals("hello", res.getBodyText());
    }

    @Test
    public void notFoundIsAStatusNotAnError() {
        // A 404 is still read fully: its headers and body are available and no error is recorded.
        HttpResponse res = new HttpClient().createRequest(Servers.url(server, "/missing")).createResponse();
        assertEquals(404, res.getStatusCode());
        assertTrue(res.getErrors().isEmpty());
        assertEquals("yes", res.getHttpHeaders().get("X-Test"));
        assertEquals("no such file", res.getBodyText());
    }

    @Test
    public void refusedConnectionGivesAnErrorAndFinished() throws IOException {
        // Nothing listens on closedPort(), so the connection is refused.
        HttpResponse res = new HttpClient().createRequest("http://127.0.0.1:" + Servers.closedPort() + "/x").createResponse();
        assertEquals(HttpResponse.State.Finished, res.getState());
        assertFalse(res.getErrors().isEmpty());
        // With no response received, the headers are null and the status code stays at -1.
        assertNull(res.getHttpHeaders());
        assertEquals(-1, res.getStatusCode());
    }

    @Test
    public void asyncRequestFinishesOnItsThreadAndListenersHearItsStates() throws Exception {
        HttpClient client = new HttpClient();
        HttpRequest req = client.createRequest(Servers.url(server, "/a.txt"));
        req.setAsync(true);
        final List<String> heard = new ArrayList<>();
        // The listener is added to both the request and the client, so each state is heard twice
        // and Finished counts the latch down twice.
        final CountDownLatch finished = new CountDownLatch(2);
        HttpListener listener = new HttpListener() {
            @Override
            public void httpEvent(HttpEvent event) {
                synchronized (heard) {
                    heard.add(event.getState() + "@" + Thread.currentThread().getName());
                }
                if (event.getState() == HttpResponse.State.Finished) finished.countDown();
            }
        };
        req.addListener(listener);
        client.addListener(listener);
        // A listener that throws does not keep the others from hearing.
        client.addListener(new HttpListener() {
            @Override
            public void httpEvent(HttpEvent event) {
                throw new IllegalStateException("listener fails");
            }
        });
        HttpResponse res = req.createResponse();
        assertTrue(finished.await(10, TimeUnit.SECONDS));

        // Events are expected on the response's own thread, named from its id, not on the test
        // thread.
        String thread = "@httpResponse(id:" + res.id + ")";
        synchronized (heard) {
            // Each of the three states arrives twice in order, despite the throwing listener on
            // the client.
            assertEquals(List.of("Connect" + thread, "Connect" + thread, "Download" + thread, "Download" + thread,
                    "Finished" + thread, "Finished" + thread), heard);
        }
        assertEquals("привет", res.getBodyText());
    }

    @Test
    public void rangeLandsAtThatOffsetOfTheGivenBuffer() {
        HttpRequest req = new HttpClient().createRequest(Servers.url(server, "/data"));
        ContentBuffer buffer = new ContentBuffer();
        req.setContentBuffer(buffer);
        // An offset of 10 with a maximum size of 5 must produce a request for bytes 10 to 14 (10 +
        // 5 - 1), which the server echoes as "bytes 10-14/20".
        req.setContentOffsetStart(10);
        req.setMaxDownloadSize(5);
        HttpResponse res = req.createResponse();
        assertEquals(206, res.getStatusCode());
        assertEquals("bytes 10-14/20", res.getHttpHeaders().get("Content-Range"));
        assertEquals(10, res.getHttpHeaders().getContentRange().from);
        // The response writes into the caller's buffer rather than a new one.
        assertSame(buffer, res.getContentBuffer());
        assertEquals(5, res.getDownloadedSize());
        // Bytes before the offset are never written and read back as zeros.
        assertArrayEquals(new byte[10], buffer.read(0, 10));
        // Asking for 100 bytes from offset 10 yields only the five that were written.
        assertEquals("abcde", new String(buffer.read(10, 100), StandardCharsets.US_ASCII));
    }

    @Test
    public void oneProxyGoesDirectThroughAnHttpProxyAndDirectForExceptedUris() throws IOException {
        HttpClient client = new HttpClient();
        // With no proxy set, OneProxy lets requests go direct.
        OneProxy selector = new OneProxy();
        client.setProxySelector(selector);
        assertEquals("привет", client.createRequest(Servers.url(server, "/a.txt")).createResponse().getBodyText());

        HttpServer proxy = Servers.start();
        try {
            proxy.createContext("/", answer("proxy.", 200, "through proxy"));
            // An HTTP-type proxy pointing at the second server; after this, requests are sent to
            // it instead of the target.
            selector.setProxy(new Proxy(Proxy.Type.http, new InetAddress("127.0.0.1", proxy.getAddress().getPort())));
            HttpResponse res = client.createRequest(Servers.url(server, "/a.txt")).createResponse();
            assertEquals("through proxy", res.getBodyText());
            // Through an HTTP proxy the request line carries the full absolute URL, not just the
            // path.
            assertEquals(Servers.url(server, "/a.txt"), received.get("proxy.uri"));

            // The except pattern matches only the path /a.txt. It holds no state, so clone can
            // return the same instance.
            selector.getExcepts().add(new UrlPattern() {
                @Override
                public boolean matched(URI uri) {
                    return uri.getPath().equals("/a.txt");
                }

                @Override
                public UrlPattern clone() {
                    return this;
                }
            });
            // The excepted URI goes direct again, while /echo still goes through the proxy.
            assertEquals("привет", client.createRequest(Servers.url(server, "/a.txt")).createResponse().getBodyText());
            assertEquals("through proxy", client.createRequest(Servers.url(server, "/echo")).createResponse().getBodyText());
        } finally {
            // The proxy server is stopped even if an assertion fails, so its port is released.
            proxy.stop(0);
        }
    }
}
