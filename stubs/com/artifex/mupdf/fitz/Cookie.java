/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Cookie (the native render-progress handle, not
 * served by any registry). The PDFBox stand-in of MuPDFCore renders synchronously, so the cookie
 * holds nothing to release.
 */
package com.artifex.mupdf.fitz;

public class Cookie {

    public void destroy() {
    }
}
