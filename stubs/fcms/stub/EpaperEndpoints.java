/*
 * The e-papers of the stand-in fCMS server, made from its data file epapers.json: the description
 * the app reads (epaper/<id>/AndroidConfig, refused with 403 when the session may not read the
 * issue; its "data" names the edition, date, size and the brochures the issue links), the name
 * and edition of an issue (epaper fetchList), one PDF per page and its thumbnail (drawn with
 * PDFBox from the text of the data file), the whole issue as one PDF, the interactive areas'
 * contents and icons, and the search, which finds the term in the text of the pages' PDFs.
 */
package fcms.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpaperEndpoints {

    private static final float WIDTH = 595, HEIGHT = 842;

    /** PDFBox reports every substituted standard font; the pages need no exact fonts. */
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

    static {
        PDFBOX_LOG.setLevel(Level.SEVERE);
    }

    private static final Color[] RESSORT_COLOURS = {new Color(0x1F5FA8), new Color(0xC0392B), new Color(0x27AE60), new Color(0x8E44AD)};

    private final FcmsServer server;
    private final JSONObject epapers;
    private final Map<String, byte[]> pdfs = new ConcurrentHashMap<>();

    private EpaperEndpoints(FcmsServer server) throws Exception {
        this.server = server;
        this.epapers = new JSONObject(server.data("epapers.json"));
    }

    public static void register(FcmsServer server) {
        try {
            new EpaperEndpoints(server).register();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void register() throws JSONException {
        server.endpoint("epaper/AndroidConfig", this::androidConfig);
        server.endpoint("epaper/fetchList", this::fetchList);
        server.endpoint("/epaper/search", this::search);
        server.endpoint("/epaper/icons/video.png", call -> image(icon(), "png"));
        for (Iterator<String> ids = epapers.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONArray pages = epapers.getJSONObject(id).getJSONArray("pages");
            for (int n = 1; n <= pages.length(); n++) {
                int page = n;
                server.endpoint("/epaper/" + id + "/pdf/" + n + ".pdf", call -> pdf(pagePdf(id, page)));
                server.endpoint("/epaper/" + id + "/thumb/" + n + ".jpg", call -> image(thumbnail(id, page), "jpeg"));
                JSONArray layers = pages.getJSONObject(n - 1).optJSONArray("layers");
                for (int l = 0; layers != null && l < layers.length(); l++) {
                    String content = layers.getJSONObject(l).getString("content");
                    server.endpoint("/epaper/" + id + "/layer/" + content, call -> html("<html><body><h1>"
                            + content + "</h1><p>Inhalt zur Seite " + page + "</p></body></html>"));
                }
            }
            server.endpoint("/epaper/" + id + "/full.pdf", call -> pdf(fullPdf(id))
                    .setHeader("Content-Disposition", "attachment; filename=\"" + epapers.getJSONObject(id).getString("edition") + "-" + id + ".pdf\""));
        }
    }

    private String url(String path) {
        return "https://" + server.baseDomain() + path.substring(1);
    }

    private boolean mayRead(FcmsServer.Call call, String id) throws JSONException {
        return !epapers.getJSONObject(id).optBoolean("restricted") || call.user != null;
    }

    /** The description of an issue, as the app's Epaper reads it. */
    private MockResponse androidConfig(FcmsServer.Call call) throws JSONException {
        if (!epapers.has(call.id)) {
            return FcmsServer.status(404);
        }
        if (!mayRead(call, call.id)) {
            return FcmsServer.status(403);
        }
        JSONObject epaper = epapers.getJSONObject(call.id);
        JSONArray pages = epaper.getJSONArray("pages");
        JSONArray described = new JSONArray();
        JSONObject index = new JSONObject();
        String base = "/epaper/" + call.id + "/";
        int printed = 1;
        for (int n = 1; n <= pages.length(); n++) {
            JSONObject page = pages.getJSONObject(n - 1);
            boolean panorama = page.optBoolean("panorama");
            JSONObject entry = new JSONObject()
                    .put("page", n)
                    .put("epaperPage", printed)
                    .put("pdfUrl", url(base + "pdf/" + n + ".pdf"))
                    .put("thumbUrl", url(base + "thumb/" + n + ".jpg"))
                    .put("width", String.valueOf((int) (panorama ? 2 * WIDTH : WIDTH)))
                    .put("height", String.valueOf((int) HEIGHT))
                    .put("panorama", String.valueOf(panorama))
                    .put("ressort", page.getString("ressort"));
            JSONArray layers = page.optJSONArray("layers");
            if (layers != null) {
                JSONArray describedLayers = new JSONArray();
                for (int l = 0; l < layers.length(); l++) {
                    JSONObject layer = layers.getJSONObject(l);
                    JSONArray area = layer.getJSONArray("area");
                    describedLayers.put(new JSONObject()
                            .put("coordinates", "[{" + area.getInt(0) + "," + area.getInt(1) + "},{" + area.getInt(2) + "," + area.getInt(3) + "}]")
                            .put("urlContent", url(base + "layer/" + layer.getString("content")))
                            .put("urlIcons", new JSONArray().put(url("/epaper/icons/" + layer.getString("icon"))))
                            .put("displayMode", layer.getInt("displayMode")));
                }
                entry.put("layers", describedLayers);
            }
            described.put(entry);
            if (n == 1 || !page.getString("ressort").equals(pages.getJSONObject(n - 2).getString("ressort"))) {
                index.put(String.valueOf(n), page.getString("ressort"));
            }
            printed += panorama ? 2 : 1;
        }
        int size = 0;
        for (int n = 1; n <= pages.length(); n++) {
            size += pagePdf(call.id, n).length;
        }
        return FcmsServer.json(new JSONObject()
                .put("data", new JSONObject().putOpt("editionId", epaper.opt("editionId")).put("date", epaper.getString("date"))
                        .put("size", size).put("brochures", epaper.optJSONArray("brochures") != null ? epaper.getJSONArray("brochures") : new JSONArray()))
                .put("id", Integer.parseInt(call.id))
                .put("edition", epaper.getString("edition"))
                .put("type", epaper.getString("type"))
                .put("extPixel", url(base + "pixel"))
                .put("fullPdfUrl", url(base + "full.pdf"))
                .put("pages", described)
                .put("index", index));
    }

    /** The issue asked for (ids[]) with its name and edition: {data: {"<id>": {data: {issueName, issueId}}}}. */
    private MockResponse fetchList(FcmsServer.Call call) throws JSONException {
        String id = call.query.getOrDefault("ids[]", "");
        JSONObject list = new JSONObject();
        if (epapers.has(id)) {
            JSONObject epaper = epapers.getJSONObject(id);
            list.put(id, new JSONObject().put("data", new JSONObject().put("issueName", epaper.getString("edition"))
                    .putOpt("issueId", epaper.opt("editionId"))));
        }
        return FcmsServer.json(new JSONObject().put("status", 1).put("data", list));
    }

    /** An e-paper the server has. */
    static boolean exists(FcmsServer server, String id) throws Exception {
        return new JSONObject(server.data("epapers.json")).has(id);
    }

    /** The search page of the e-reader: every page whose text holds the term, each hit a link into the reader. */
    private MockResponse search(FcmsServer.Call call) throws Exception {
        String term = call.form.getOrDefault("gs[parameter][searchfield]", "").trim();
        String id = call.form.getOrDefault("gs[parameter][epaperissue]", "");
        if (!epapers.has(id)) {
            return FcmsServer.status(404);
        }
        if (!mayRead(call, id)) {
            return FcmsServer.status(403);
        }
        StringBuilder hits = new StringBuilder();
        int count = 0;
        int pages = epapers.getJSONObject(id).getJSONArray("pages").length();
        for (int n = 1; n <= pages && !term.isEmpty(); n++) {
            String text;
            try (PDDocument document = PDDocument.load(pagePdf(id, n))) {
                text = new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
            }
            int at = text.toLowerCase(Locale.ROOT).indexOf(term.toLowerCase(Locale.ROOT));
            if (at >= 0) {
                count++;
                String found = text.substring(at, at + term.length());
                String snippet = text.substring(Math.max(0, at - 30), Math.min(text.length(), at + term.length() + 30));
                hits.append("<li><a href=\"#\" onclick=\"Android.openSearchItem(").append(n).append(", '")
                        .append(escape(found).replace("'", "\\'")).append("'); return false;\">Seite ").append(n)
                        .append(": ").append(escape(snippet)).append("</a></li>\n");
            }
        }
        return html("<html><body><p>" + count + " Treffer f&uuml;r &bdquo;" + escape(term) + "&ldquo;</p><ul>\n"
                + hits + "</ul></body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One page of the issue as a PDF of its own: section bar, headline, text, a picture block, page number. */
    private byte[] pagePdf(String id, int n) {
        return pdfs.computeIfAbsent(id + "/" + n, key -> {
            try (PDDocument document = new PDDocument()) {
                addPage(document, id, n);
                return bytes(document);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private byte[] fullPdf(String id) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int n = 1; n <= epapers.getJSONObject(id).getJSONArray("pages").length(); n++) {
                addPage(document, id, n);
            }
            return bytes(document);
        }
    }

    private void addPage(PDDocument document, String id, int n) throws Exception {
        JSONArray pages = epapers.getJSONObject(id).getJSONArray("pages");
        JSONObject page = pages.getJSONObject(n - 1);
        float width = page.optBoolean("panorama") ? 2 * WIDTH : WIDTH;
        PDPage pdfPage = new PDPage(new PDRectangle(width, HEIGHT));
        document.addPage(pdfPage);
        Color colour = RESSORT_COLOURS[Math.abs(page.getString("ressort").hashCode()) % RESSORT_COLOURS.length];
        try (PDPageContentStream out = new PDPageContentStream(document, pdfPage)) {
            out.setNonStrokingColor(colour);
            out.addRect(0, HEIGHT - 60, width, 60);
            out.fill();
            out.addRect(60, HEIGHT - 620, width - 120, 300);
            out.fill();
            text(out, PDType1Font.HELVETICA_BOLD, 24, Color.WHITE, 40, HEIGHT - 42, page.getString("ressort"));
            text(out, PDType1Font.HELVETICA_BOLD, 28, Color.BLACK, 40, HEIGHT - 110, page.getString("headline"));
            JSONArray lines = page.getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                text(out, PDType1Font.TIMES_ROMAN, 14, Color.BLACK, 40, HEIGHT - 150 - 20 * i, lines.getString(i));
            }
            text(out, PDType1Font.HELVETICA, 10, Color.DARK_GRAY, 40, 30, epapers.getJSONObject(id).getString("edition") + " - Seite " + n);
        }
    }

    private static void text(PDPageContentStream out, PDType1Font font, float size, Color colour, float x, float y, String text) throws IOException {
        out.beginText();
        out.setFont(font, size);
        out.setNonStrokingColor(colour);
        out.newLineAtOffset(x, y);
        out.showText(text);
        out.endText();
    }

    private static byte[] bytes(PDDocument document) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        return out.toByteArray();
    }

    /** The page drawn small, as the reader shows it before the page's PDF is rendered. */
    private BufferedImage thumbnail(String id, int n) throws IOException {
        try (PDDocument document = PDDocument.load(pagePdf(id, n))) {
            return new PDFRenderer(document).renderImage(0, 0.25f);
        }
    }

    private static BufferedImage icon() {
        BufferedImage icon = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 24; y++) {
                icon.setRGB(x, y, 0xE67E22);
            }
        }
        return icon;
    }

    private static MockResponse pdf(byte[] pdf) {
        return new MockResponse().setHeader("Content-Type", "application/pdf").setBody(new Buffer().write(pdf));
    }

    private static MockResponse image(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return new MockResponse().setHeader("Content-Type", "image/" + format).setBody(new Buffer().write(out.toByteArray()));
    }

    private static MockResponse html(String html) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }
}
