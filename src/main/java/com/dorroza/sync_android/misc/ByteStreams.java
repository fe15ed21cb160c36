/*
 * Reads an InputStream to its end and returns its bytes, taking a shortcut for in-memory streams.
 */
package com.dorroza.sync_android.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteStreams {
    public static byte[] toByteArray(InputStream input) throws IOException {
        // Other streams are copied 1024 bytes at a time until read returns -1; an empty stream
        // gives an empty array.
        if (!(input instanceof ByteArrayInputStream)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024]; // you can configure the buffer size
            int length = 0;

            while((length = input.read(buffer, 0, buffer.length)) != -1) output.write(buffer, 0, length);

            return output.toByteArray();
        } else {
            // For a ByteArrayInputStream, available() is the count of bytes left, so one array of
            // that size is filled at once.
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer, 0, size);
            return buffer;
        }
    }
}
