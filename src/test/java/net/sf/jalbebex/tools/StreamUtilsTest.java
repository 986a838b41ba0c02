/*
 * Round-trips StreamUtils' packed integers, byte arrays and strings through in-memory streams. The
 * exact bytes are checked where a format is fixed, and EOFException is expected where the input
 * ends early.
 */
package net.sf.jalbebex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class StreamUtilsTest {

    /**
     * Encodes one number and returns exactly the bytes that were written.
     */
    private static byte[] packed(final int number) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.writePackedInt(number, out);
        return out.toByteArray();
    }

    private static int unpacked(final byte[] bytes) throws IOException {
        return StreamUtils.readPackedInt(new ByteArrayInputStream(bytes));
    }

    @Test
    public void packedIntsAreWrittenAsDocumentedAndReadBack() throws IOException {
        final int[] numbers = { 100, 5, -1, -5 };
        // Expected encodings, one for each entry in numbers, checked both ways: writing gives
        // these bytes, and reading them gives the number back.
        final byte[][] bytes = { { (byte) 0xA4, 0x01 }, { 0x05 }, { 0x40 }, { 0x44 } };
        for (int i = 0; i < numbers.length; i++) {
            assertArrayEquals(bytes[i], packed(numbers[i]));
            assertEquals(numbers[i], unpacked(bytes[i]));
        }
        // 0 and the two int limits are only round-tripped, to show that no bits are lost at the
        // edges of the range.
        for (final int extreme : new int[] { 0, Integer.MAX_VALUE, Integer.MIN_VALUE }) {
            assertEquals(extreme, unpacked(packed(extreme)));
        }
    }

    @Test
    public void byteArraysComeBackAsWritten() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] data = new byte[3000];
        // A nonzero last byte shows that all 3000 bytes arrive, not just a prefix followed by
        // zeros.
        data[2999] = 7;
        // null and an empty array stay distinct: reading gives null for the first and a
        // zero-length array for the second.
        StreamUtils.writeByteArray(null, out);
        StreamUtils.writeByteArray(new byte[0], out);
        StreamUtils.writeByteArray(data, out);
        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertNull(StreamUtils.readByteArray(in));
        assertArrayEquals(new byte[0], StreamUtils.readByteArray(in));
        assertArrayEquals(data, StreamUtils.readByteArray(in));
    }

    @Test
    public void aStreamThatEndsEarlyGivesEOFException() throws IOException {
        // Each input stops before a whole value can be read, and both must end in EOFException
        // rather than a short result.
        final byte[][] cut = { { (byte) 0xA4 }, { 0x03, 1, 2 } };
        for (int i = 0; i < cut.length; i++) {
            try {
                StreamUtils.readByteArray(new ByteArrayInputStream(cut[i]));
                // Reached only if readByteArray returned normally, which fails the test.
                fail();
            } catch (final EOFException expected) {
            }
        }
    }

    @Test
    public void stringToByteArrayGivesWriteUTFsBytes() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeUTF's bytes, with the length prefix, cover ASCII, a two-byte character and a
        // three-byte character; they are the expected result.
        new DataOutputStream(out).writeUTF("Jalbebex \u00e9\u20ac");
        assertArrayEquals(out.toByteArray(), StreamUtils.stringToByteArray("Jalbebex \u00e9\u20ac"));
    }
}
