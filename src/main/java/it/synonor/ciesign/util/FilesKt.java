/*
 * Returns a folder named after the app inside the public Documents directory, creating it and any
 * missing parents when absent. The File is returned whether or not creation succeeded.
 */
package it.synonor.ciesign.util;

import android.app.Activity;
import android.os.Environment;

import it.synonor.ciesign.R;

import java.io.File;

public final class FilesKt {
    public static final File getDocumentsDir(Activity activity) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), activity.getString(R.string.app_name));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
}
