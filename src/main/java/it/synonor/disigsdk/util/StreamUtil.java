/*
 * Copies all of an input stream to an output stream in 8192-byte chunks until read returns -1;
 * neither stream is closed or flushed.
 */
package it.synonor.disigsdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
    public static void copy(InputStream fis, OutputStream baos) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = fis.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
    }
}
