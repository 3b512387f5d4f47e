/*
 * Holds two helpers: one takes the extension from a file name, and one reads a stream to its end
 * into a byte array.
 */
package it.synonor.ciesign.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

    public static String getFileExtension(String filename) {
        // The last dot is used, so "archive.tar.gz" gives "gz", "a.pdf" gives "pdf", and "README"
        // gives "".
        int lastIndexOf = filename.lastIndexOf(".");
        if (lastIndexOf > -1) {
            return filename.substring(lastIndexOf + 1);
        }
        return "";
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Reads in 10000-byte chunks until read returns -1, then returns everything buffered; the
        // stream is left open for the caller to close.
        byte[] byteArray = new byte[10000];
        while (true) {
            int read = inputStream.read(byteArray);
            if (-1 == read) {
                return byteArrayOutputStream.toByteArray();
            }
            byteArrayOutputStream.write(byteArray, 0, read);
        }

    }
}
