/*
 * Checks InetAddress: its validation when building a socket address, its ordering and equality
 * rules, and that equals and compareTo called in opposite orders from two threads finish without
 * deadlock.
 */
package xyz.belretra.http;

import static org.junit.Assert.*;

import org.junit.Test;

public class InetAddressTest {
    @Test
    public void getInetSocketAddressRefusesMissingHostAndPortOutOfRange() {
        // A null host, a negative port and a port above 65535 must each throw
        // IllegalStateException; fail is reached only if no exception is thrown.
        for (InetAddress a : new InetAddress[]{new InetAddress(null, 80), new InetAddress("h", -1), new InetAddress("h", 65536)}) {
            try {
                a.getInetSocketAddress();
                fail(a.toString());
            } catch (IllegalStateException ex) {
            }
        }
        // 65535 is the highest port accepted.
        assertEquals(65535, new InetAddress("h", 65535).getInetSocketAddress().getPort());
    }

    @Test
    public void compareToAndEquals() {
        // compareTo ignores the case of the host, while equals does not.
        assertEquals(0, new InetAddress("Host", 80).compareTo(new InetAddress("host", 80)));
        assertNotEquals(new InetAddress("Host", 80), new InetAddress("host", 80));
        assertEquals(new InetAddress("host", 80), new InetAddress("host", 80));
        // A null argument, or an address with a null host, sorts after any address that has a
        // host.
        assertEquals(-1, new InetAddress("a", 80).compareTo(null));
        assertEquals(-1, new InetAddress("a", 80).compareTo(new InetAddress(null, 80)));
        assertEquals(1, new InetAddress(null, 80).compareTo(new InetAddress("a", 80)));
        // The host decides before the port, so "a":81 sorts before "b":80. Hosts equal ignoring
        // case fall back to the port, so "a":81 sorts after "A":80.
        assertTrue(new InetAddress("a", 81).compareTo(new InetAddress("b", 80)) < 0);
        assertTrue(new InetAddress("a", 81).compareTo(new InetAddress("A", 80)) > 0);
        // A subclass never equals a base instance.
        assertNotEquals(new InetAddress("a", 80), new InetAddress("a", 80) {
        });
    }

    /**
     * The timeout turns a deadlock into a test failure instead of a hang.
     */
    @Test(timeout = 20000)
    public void equalsAndCompareToInOppositeOrdersDoNotDeadlock() throws Exception {
        final InetAddress a = new InetAddress("a", 80);
        final InetAddress b = new InetAddress("b", 80);
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                // This thread calls on a with b while the main thread calls on b with a, so any
                // per-object locking is taken in opposite orders.
                for (int i = 0; i < 200000; i++) {
                    a.equals(b);
                    a.compareTo(b);
                }
            }
        });
        // As a daemon, a stuck thread does not keep the JVM alive after the timeout.
        other.setDaemon(true);
        other.start();
        for (int i = 0; i < 200000; i++) {
            b.equals(a);
            b.compareTo(a);
        }
        other.join();
    }
}
