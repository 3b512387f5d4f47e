/*
 * Callback receiving the file whose row the user tapped.
 */
package it.synonor.ciesign.home;

import java.io.File;

public interface FileClickListener {
    void onFileSelected(File file);
}
