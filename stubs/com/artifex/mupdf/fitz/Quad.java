/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Quad: the corners of a search hit that the app reads,
 * in page space (PDF points, origin top left), as the PDFBox stand-in of MuPDFCore.searchPage finds
 * them.
 */
package com.artifex.mupdf.fitz;

public class Quad {

    public float ul_x, ul_y, ll_x, ll_y, lr_x, lr_y;

    public Quad(float left, float top, float right, float bottom) {
        ul_x = ll_x = left;
        lr_x = right;
        ul_y = top;
        ll_y = lr_y = bottom;
    }

    @Override
    public String toString() {
        return "[" + ul_x + " " + ul_y + ", " + lr_x + " " + lr_y + "]";
    }
}
