/*
 * Stand-in for MuPDF's com.artifex.mupdf.viewer.MuPDFCore (native library, not served by any
 * registry). It hands on to Apache PDFBox: a page (or a part of it) is rendered into a
 * BufferedImage and copied into the Bitmap, and the search finds the words in the page text with
 * their positions. Only the members the app calls.
 */
package com.artifex.mupdf.viewer;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.Quad;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MuPDFCore {

    private final PDDocument document;

    public MuPDFCore(String filePath) throws IOException {
        document = PDDocument.load(new File(filePath));
    }

    /** Like MuPDF's viewer core, an index past the end means the last page. */
    private int index(int pageIndex) {
        return Math.max(0, Math.min(pageIndex, document.getNumberOfPages() - 1));
    }

    /**
     * Renders the page scaled to pageW x pageH and copies the part at (patchX, patchY) of size
     * patchW x patchH into bm.
     */
    public synchronized void drawPage(Bitmap bm, int pageIndex, int pageW, int pageH, int patchX, int patchY,
                                      int patchW, int patchH, Cookie cookie) throws IOException {
        int page = index(pageIndex);
        PDRectangle box = document.getPage(page).getCropBox();
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // PDFBox clears the page with the background colour before drawing it: paper is white
        g.setBackground(Color.WHITE);
        g.translate(-patchX, -patchY);
        new PDFRenderer(document).renderPageToGraphics(page, g, pageW / box.getWidth(), pageH / box.getHeight());
        g.dispose();
        int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
    }

    public void updatePage(Bitmap bm, int pageIndex, int pageW, int pageH, int patchX, int patchY,
                           int patchW, int patchH, Cookie cookie) throws IOException {
        drawPage(bm, pageIndex, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
    }

    /** Every place the text stands on the page (case-insensitive), one box per hit. */
    public synchronized Quad[] searchPage(int pageIndex, String text) throws IOException {
        List<TextPosition> glyphs = new ArrayList<>();
        StringBuilder chars = new StringBuilder();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String string, List<TextPosition> positions) {
                for (TextPosition position : positions) {
                    glyphs.add(position);
                    chars.append(position.getUnicode().isEmpty() ? " " : position.getUnicode().substring(0, 1));
                }
                glyphs.add(null);
                chars.append(' ');
            }
        };
        stripper.setStartPage(index(pageIndex) + 1);
        stripper.setEndPage(index(pageIndex) + 1);
        stripper.writeText(document, new StringWriter());

        String haystack = chars.toString().toLowerCase(Locale.ROOT);
        String needle = text.toLowerCase(Locale.ROOT);
        List<Quad> hits = new ArrayList<>();
        for (int at = haystack.indexOf(needle); !needle.isEmpty() && at >= 0; at = haystack.indexOf(needle, at + 1)) {
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
            for (int i = at; i < at + needle.length(); i++) {
                TextPosition g = glyphs.get(i);
                if (g != null) {
                    left = Math.min(left, g.getXDirAdj());
                    right = Math.max(right, g.getXDirAdj() + g.getWidthDirAdj());
                    top = Math.min(top, g.getYDirAdj() - g.getHeightDir());
                    bottom = Math.max(bottom, g.getYDirAdj());
                }
            }
            hits.add(new Quad(left, top, right, bottom));
        }
        return hits.toArray(new Quad[0]);
    }

    public synchronized void onDestroy() {
        try {
            document.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
