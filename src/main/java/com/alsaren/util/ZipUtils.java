/*
 * compressString and deCompressString are inverses: text deflated by one comes back from the other
 * when given the same bytes, offset and length.
 */
package com.alsaren.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib-format deflate and inflate of UTF-8 text.
 */
public class ZipUtils {

    public static byte[] compressString(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // deflate fills buf and returns the byte count. Looping until finished drains output that
        // is larger than one 4096-byte buffer.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    public static String deCompressString(byte[] data, int offset, int length) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buf);
                // With truncated input or a preset dictionary the inflater makes no progress and
                // finished stays false. The loop therefore stops and returns the text decoded so
                // far instead of spinning.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, count);
            }
        } finally {
            // end frees the inflater's native memory, and it runs even when inflate throws
            // DataFormatException.
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
