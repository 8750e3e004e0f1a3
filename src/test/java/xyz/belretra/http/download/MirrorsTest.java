/*
 * Tests Mirrors: mapping any integer index onto its requests, finding a mirror by request id, and
 * redirect replacing a mirror with a new request to the target URL. The replacement keeps the
 * mirror's id and sets the old URL as Referer, and redirect is checked to do its work under the
 * mirrors lock. The tests create no responses, so nothing is sent to the port 1 URLs.
 */
package xyz.belretra.http.download;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

import xyz.belretra.http.HttpClient;
import xyz.belretra.http.HttpRequest;

public class MirrorsTest {
    private final HttpClient client = new HttpClient();
    private final HttpRequest a = client.createRequest("http://127.0.0.1:1/a");
    private final HttpRequest b = client.createRequest("http://127.0.0.1:1/b");
    private final HttpRequest c = client.createRequest("http://127.0.0.1:1/c");

    @Test
    public void getNRequestMapsAnyNOntoTheMirrors() {
        Mirrors m = new Mirrors(new ReentrantLock(), a, b, c);
        // Indexes wrap in both directions over three mirrors: -7 and -1 both give index 2 (c), 4
        // gives 1 (b), and 3 gives 0 (a).
        assertSame(c, m.getNRequest(-7).getRequest());
        assertSame(c, m.getNRequest(-1).getRequest());
        assertSame(b, m.getNRequest(4).getRequest());
        assertEquals(a.id, m.getNRequest(3).getMirrorId());
        // With no mirrors, there is no request to return, so the result is null.
        assertNull(new Mirrors((ReentrantLock) null).getNRequest(0));
        assertSame(b, m.getMirrorById(b.id));
        // An id that belongs to no mirror gives null.
        assertNull(m.getMirrorById(-5));
    }

    @Test
    public void redirectReplacesTheMirrorButKeepsItsId() throws Exception {
        Mirrors m = new Mirrors(a, b);
        URL target = new URL("http://127.0.0.1:1/elsewhere");
        // The redirect call takes the mirror's id, its current URL and the new target.
        m.redirect(b.id, b.getUrl(), target);
        Mirrors.NRequest nr = m.getNRequest(1);
        assertNotSame(b, nr.getRequest());
        assertEquals(target, nr.getRequest().getUrl());
        // The new request sends the old URL as its Referer.
        assertEquals("http://127.0.0.1:1/b", nr.getRequest().getHttpHeaders().get("Referer"));
        assertEquals(b.id, nr.getMirrorId());
        // The original request is left unchanged and keeps its own URL.
        assertEquals(new URL("http://127.0.0.1:1/b"), b.getUrl());
        assertSame(a, m.getNRequest(0).getRequest());
    }

    @Test
    public void redirectStoresUnderTheMirrorsLock() throws Exception {
        final ReentrantLock mirrorsLock = new ReentrantLock();
        final boolean[] unlockedUse = {false};
        // The override flags any hashCode call made while the current thread does not hold
        // mirrorsLock. The test passes only if every such call during redirect happens under the
        // lock.
        HttpRequest d = new HttpRequest(new URL("http://127.0.0.1:1/d"), client) {
            @Override
            public int hashCode() {
                unlockedUse[0] |= !mirrorsLock.isHeldByCurrentThread();
                return super.hashCode();
            }
        };
        Mirrors m = new Mirrors(mirrorsLock, d);
        m.redirect(d.id, d.getUrl(), new URL("http://127.0.0.1:1/elsewhere"));
        assertFalse(unlockedUse[0]);
    }
}
