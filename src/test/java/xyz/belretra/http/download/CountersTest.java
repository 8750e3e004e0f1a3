/*
 * Tests the download counters. A BasicFragmentValidator is given an OverflowCounter for its errors
 * and checks a part whose request hits a refused port, so each validation fails and adds one
 * error. The tests check the Stop and Skip overflow actions, resetting, and how assign and clone
 * copy a counter's value, maximum and action.
 */
package xyz.belretra.http.download;

import static org.junit.Assert.*;

import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

import xyz.belretra.http.ContentFragment;
import xyz.belretra.http.HttpClient;
import xyz.belretra.http.Servers;

public class CountersTest {
    /**
     * The request targets a port with no listener, so every validation of the 0 to 10 fragment
     * fails.
     */
    private GetPart refusedPart() throws Exception {
        HttpClient client = new HttpClient();
        return new GetPart(new ContentFragment(0, 10), client.createRequest("http://127.0.0.1:" + Servers.closedPort() + "/x"));
    }

    @Test
    public void overflowWithStopThrowsAndWithSkipCountsOn() throws Exception {
        GetPart part = refusedPart();
        BasicFragmentValidator stop = new BasicFragmentValidator();
        // Counting starts at 0, with a maximum of 1 and Stop on overflow.
        stop.setErrors(new OverflowCounter(0, 1, OverflowAction.Stop));
        // The first failure raises the count to 1, which is still within the maximum, so validate
        // just returns false.
        assertFalse(stop.validate(part, part.getFragment()));
        try {
            // The second failure passes max=1, and Stop makes validate throw an Error whose
            // message names the maximum.
            stop.validate(part, part.getFragment());
            fail();
        } catch (Error err) {
            assertTrue(err.getMessage().contains("max=1"));
        }

        BasicFragmentValidator skip = new BasicFragmentValidator();
        skip.setErrors(new OverflowCounter(0, 1, OverflowAction.Skip));
        // Skip keeps counting past the maximum: three failures leave a count of 3 with overflow
        // set.
        for (int i = 0; i < 3; i++) assertFalse(skip.validate(part, part.getFragment()));
        assertEquals(3, skip.getErrors().get().intValue());
        assertTrue(skip.getErrors().overflow());
        // Resetting clears both the count and the overflow flag.
        skip.resetCounters();
        assertEquals(0, skip.getErrors().get().intValue());
        assertFalse(skip.getErrors().overflow());
    }

    @Test
    public void assignResetAndCloneOntoAnotherLock() {
        OverflowCounter c = new OverflowCounter(0, -1, OverflowAction.Stop);
        // Assigning from another OverflowCounter copies its value, maximum and action.
        c.assign(new OverflowCounter(2, 5, OverflowAction.Skip));
        assertEquals(2, c.get().intValue());
        assertEquals(5, c.getMax());
        assertEquals(OverflowAction.Skip, c.getOverflowAction());
        // A MaxCounter carries no action, so the current one stays.
        c.assign(new MaxCounter(4, 6));
        assertEquals(6, c.getMax());
        assertEquals(OverflowAction.Skip, c.getOverflowAction());

        // The clone is bound to a fresh lock and keeps its own value: resetting c afterwards
        // leaves the copy at 4.
        OverflowCounter copy = c.clone(new ReentrantLock());
        assertEquals(4, copy.get().intValue());
        assertEquals(6, copy.getMax());
        assertEquals(OverflowAction.Skip, copy.getOverflowAction());
        c.reset();
        assertEquals(0, c.get().intValue());
        assertEquals(4, copy.get().intValue());

        // A null value counts as 0.
        assertEquals(1, new OverflowCounter().increment().get().intValue());
        assertEquals(1L, new LongCounter(null).increment().get().longValue());
    }
}
