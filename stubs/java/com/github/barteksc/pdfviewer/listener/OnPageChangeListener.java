// Stand-in for the PDF view library (com.github.barteksc.pdfviewer), whose renderer needs
// Android-only native code: PDFView tells this listener that the shown page changed (0-based).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
