// Stand-in for the PDF view library (com.github.barteksc.pdfviewer), whose renderer needs
// Android-only native code: PDFView tells this listener that the document is open, with nbPages pages.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
