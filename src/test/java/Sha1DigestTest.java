/*
 * Checks Sha1Digest against the standard SHA-1 vectors and against input fed in pieces. The call
 * order is reset, one or more updates, finish, then getHexDigest or digest.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Sha1DigestTest {
    static String sha1(byte[] data) {
        Sha1Digest d = new Sha1Digest();
        d.reset();
        d.update(data);
        d.finish();
        return d.getHexDigest();
    }

    @Test
    public void knownVectors() {
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1(new byte[0]));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc".getBytes()));
        // 56 bytes: the padding runs into a second block
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes()));
        // The million-'a' vector spans 15625 blocks of 64 bytes.
        byte[] million = new byte[1000000];
        java.util.Arrays.fill(million, (byte) 'a');
        assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", sha1(million));
    }

    @Test
    public void resetStartsAgainAndUpdatesMayBeSplit() {
        Sha1Digest d = new Sha1Digest();
        d.reset();
        d.update("xyz".getBytes());
        // reset drops "xyz". Bytes 1 and 2 of "-ab-" are "ab", and with 'c' the input is "abc", so
        // the digest is the one for "abc".
        d.reset();
        d.update("-ab-".getBytes(), 1, 2);
        d.updateByte((byte) 'c');
        d.finish();
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", d.getHexDigest());
        // digest holds the raw bytes, and the first is the 0xa9 that begins the hex form.
        assertEquals((byte) 0xa9, d.digest[0]);
    }
}
