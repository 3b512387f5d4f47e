// Stand-in for the PDF view library (com.github.barteksc.pdfviewer), whose renderer needs
// Android-only native code: PDFView tells this listener that one page could not be shown.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
