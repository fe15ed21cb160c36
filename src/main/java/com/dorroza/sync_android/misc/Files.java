/*
 * Reads a whole file into a byte array and writes a byte array to a file; the reader reports
 * failure by returning null, the writer by throwing.
 */
package com.dorroza.sync_android.misc;

import com.tom_roush.pdfbox.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Files {
    /**
     * Returns null when the file can't be opened or any read fails, so callers can't tell a
     * missing file from a broken read.
     */
    public static byte[] toByteArray(File file) {
        FileInputStream input;

        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024]; // you can configure the buffer size
        int length = 0;

        try {
            while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on both the success and failure paths, and closeQuietly keeps a close error
            // from replacing the result.
            IOUtils.closeQuietly(input);
        }

        return output.toByteArray();
    }

    /**
     * Creates or truncates the file, writes every byte, and closes the stream even if the write
     * throws; every IOException reaches the caller.
     */
    public static void write(byte[] bytes, File file) throws IOException {
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(bytes);
        } finally {
            stream.close();
        }
    }
}
