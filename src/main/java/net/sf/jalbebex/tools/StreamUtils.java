package net.sf.jalbebex.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for length-prefixed byte arrays and a compact variable-length int encoding.
 */
public final class StreamUtils {

    private StreamUtils() {

    }

    public static void writeByteArray(final byte[] bytes, final OutputStream out) throws IOException {
        // A length of -1 marks null, so null and an empty array stay distinct on the stream.
        writePackedInt(bytes == null ? -1 : bytes.length, out);
        if (bytes != null) {
            out.write(bytes);
        }
    }

    public static byte[] readByteArray(final InputStream in) throws IOException {
        final int length = readPackedInt(in);
        // Any negative length reads back as null.
        if (length < 0) {
            return null;
        }

        if (length == 0) {
            return new byte[0];
        }

        // the buffer grows as data arrives rather than being sized up front from the length prefix
        final byte[] chunk = new byte[Math.min(length, 1024)];
        final ByteArrayOutputStream result = new ByteArrayOutputStream(chunk.length);

        // a single read may return only part of the data
        int total = 0;
        while (total < length) {
            final int count = in.read(chunk, 0, Math.min(chunk.length, length - total));
            if (count < 0) {
                // The stream ended before the announced number of bytes arrived.
                throw new EOFException("Packet.readByteArray()");
            }
            result.write(chunk, 0, count);
            total += count;
        }

        return result.toByteArray();
    }

    /**
     * Encodes an int on several bytes.<br>
     * Bit 0x80 of each byte indicates whether a new byte follows. The first byte holds 6 data bits, with bit
     * 0x40 marking a negative number (stored as its one's complement); each following byte holds 7 data
     * bits.<br>
     * 
     * @throws IOException when there is a problem when writing to a stream.
     */
    public static void writePackedInt(final int number, final OutputStream out) throws IOException {
        int numberToWrite = number;
        final boolean negative = numberToWrite < 0;
        if (negative) {
            numberToWrite ^= 0xFFFFFFFF;
        }

        // For example, 100 is written as 0xA4 0x01 (36 with the continuation bit, then 1), 5 as
        // 0x05, -1 as 0x40 and -5 as 0x44.
        byte dataBits = 6;
        int dataMask = 0x003F;
        do {
            int byteToWrite = numberToWrite & dataMask;
            if (dataBits == 6 && negative) {
                byteToWrite = byteToWrite | 0x0040;
            }
            // After the complement the value is never negative, so repeated shifts reach zero and
            // the loop ends.
            numberToWrite = numberToWrite >> dataBits;
            if (numberToWrite != 0) {
                byteToWrite = byteToWrite | 0x0080;
            }
            dataBits = 7;
            dataMask = 0x007F;

            out.write(byteToWrite);
        } while (numberToWrite != 0);
    }

    public static int readPackedInt(final InputStream in) throws IOException {
        int result = 0;
        boolean negative = false;
        byte currentBit = 0;
        int byteRead;
        do {
            byteRead = in.read();
            if (byteRead < 0) {
                throw new EOFException("StreamUtils.readPackedInt(): EOF");
            }
            if (currentBit == 0) {
                negative = (byteRead & 0x40) != 0;
                // The sign flag is cleared so that only 6 data bits of the first byte count.
                byteRead = byteRead & ~0x40;
            }
            result += (byteRead & 0x7F) << currentBit;
            if (currentBit == 0) {
                currentBit = 6;
            } else {
                currentBit += 7;
            }
        } while (byteRead >= 0x80);

        if (negative) {
            // Undoes the one's complement applied by writePackedInt().
            result ^= 0xFFFFFFFF;
        }
        return result;
    }

    public static byte[] stringToByteArray(final String string) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(string.length());
        final DataOutputStream dataOut = new DataOutputStream(out);
        try {
            // writeUTF uses a two-byte length prefix, so a string whose encoding exceeds 65535
            // bytes fails and ends in the Error below.
            dataOut.writeUTF(string);
            dataOut.flush();
        } catch (final IOException e) {
            Logger.error(null, e);
            throw new Error();
        }
        return out.toByteArray();
    }

}
