package it.synonor.ciesign;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.synonor.cieidsdk.nfc.crypto.AesCipher;

/** Lays down the files a registered card leaves in the app's files: the PIN part and the name. */
public final class StoredCard {
    public static final String ID = "SERVICEID01";

    public static void store(Application app, String name) throws Exception {
        write(app, ID + ".00001", new AesCipher(ID).encryptPrimary("1234".getBytes(StandardCharsets.UTF_8)));
        write(app, ID + ".00002", new AesCipher(ID).encryptSecondary(name.getBytes(StandardCharsets.UTF_8)));
    }

    /** Files that cannot be decrypted: reading the name throws. */
    public static void storeDamaged(Application app) throws Exception {
        write(app, ID + ".00001", new byte[16]);
        write(app, ID + ".00002", new byte[16]);
    }

    public static void write(Application app, String name, byte[] bytes) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), bytes);
    }

    private StoredCard() {
    }
}
