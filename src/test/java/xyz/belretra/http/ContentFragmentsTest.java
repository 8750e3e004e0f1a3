/*
 * Tests ContentFragments.createMd5 on 2500 random bytes cut into 1000-byte fragments, read from a
 * temp file and from a stream. Either source must give three fragments with the expected bounds
 * and an MD5 that matches one computed here over the same bytes, and must report progress at each
 * fragment's end. A fragment size of 0 and a missing file must both be refused.
 */
package xyz.belretra.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import xyz.belretra.collection.Func1;
import xyz.belretra.collection.Func2;
import xyz.belretra.common.Fragment;
import xyz.belretra.fs.File;

public class ContentFragmentsTest {
    private final byte[] data = new byte[2500];
    {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
    }

    private void assertFragments(ContentFragments cfs) throws Exception {
        // 2500 is not a multiple of 1000, so the last fragment is cut short at 500 bytes.
        long[][] ranges = {{0, 1000}, {1000, 2000}, {2000, 2500}};
        int i = 0;
        for (Fragment f : cfs) {
            assertEquals(ranges[i][0], f.getBegin());
            assertEquals(ranges[i][1], f.getEnd());
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, (int) f.getBegin(), (int) f.getSize());
            // HexFormat.of() writes lowercase hex, so getMd5 must give the digest in that same
            // form.
            assertEquals(HexFormat.of().formatHex(md.digest()), ((ContentFragment) f).getMd5());
            i++;
        }
        // Checks the count as well, so a fourth fragment or a missing one fails the test.
        assertEquals(3, i);
    }

    @Test
    public void createMd5FromFileAndStream() throws Exception {
        Path p = Files.createTempFile("cf", ".bin");
        Files.write(p, data);
        final List<Long> heard = new ArrayList<>();
        // The file form passes the offset reached and the total length, so each call must see 2500
        // as the length.
        ContentFragments fromFile = ContentFragments.createMd5(new File(p), 1000, new Func2<Object, Long, Long>() {
            @Override
            public Object apply(Long offset, Long length) {
                assertEquals(2500L, length.longValue());
                heard.add(offset);
                return null;
            }
        });
        assertFragments(fromFile);
        assertEquals(List.of(1000L, 2000L, 2500L), heard);

        heard.clear();
        // A stream that gives at most 300 bytes a read still fills whole fragments.
        InputStream slow = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Caps each read at 300 bytes, so one 1000-byte fragment takes several reads: 300,
                // 300, 300, then 100.
                return super.read(b, off, Math.min(len, 300));
            }
        };
        assertFragments(ContentFragments.createMd5(slow, 1000, new Func1<Object, Long>() {
            @Override
            public Object apply(Long offset) {
                heard.add(offset);
                return null;
            }
        }));
        assertEquals(List.of(1000L, 2000L, 2500L), heard);
        Files.delete(p);
    }

    @Test
    public void createMd5RefusesBadFragmentSizeAndUnreadableFile() throws Exception {
        try {
            // A fragment size of 0 must throw before anything is read.
            ContentFragments.createMd5(new ByteArrayInputStream(data), 0, null);
            fail();
        } catch (IllegalArgumentException ex) {
        }
        try {
            // A file that cannot be read must fail with IOError, not a checked IOException.
            ContentFragments.createMd5(new File(Path.of("/nonexistent/none.bin")), 1000, null);
            fail();
        } catch (IOError ex) {
        }
    }
}
