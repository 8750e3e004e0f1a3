package xyz.belretra.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Digests of byte ranges.
 */
public class Hash {
    /**
     * MD5 digest of buf[begin, endExclusive).
     */
    public byte[] md5(byte[] buf, int begin, int endExclusive) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The length is endExclusive - begin. [4, 10) digests 6 bytes.
            md.update(buf, begin, endExclusive - begin);
            return md.digest();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return the digest as lowercase hex
     */
    public String toString(byte[] digest) {
        // A 16-byte MD5 gives 32 characters.
        return HexFormat.of().formatHex(digest);
    }
}
