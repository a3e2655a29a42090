// Stand-in for the PDF viewer library's OnRenderListener (a PDF renderer, not served here).
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
