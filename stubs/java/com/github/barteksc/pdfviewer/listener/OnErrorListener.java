// Stand-in for the PDF view library (com.github.barteksc.pdfviewer), whose renderer needs
// Android-only native code: PDFView tells this listener that the document could not be opened.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
