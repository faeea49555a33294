package de.pelsavia.framework.utility.web.webservice;

import android.text.TextUtils;

import de.pelsavia.framework.module.ereader.data.PdfPageDownloadCallback;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.ICallbackFromDownload;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.UserAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends BasicClass {

    private int connectionTimeOut = -1;
    private int socketTimeOut = -1;
    private ICallback storePdfCallback;
    /**
     * Shared by all instances and keyed by page URL; the page downloads of the reader run on
     * several threads at once.
     */
    private volatile static Set<String> pdfDownloadQueue = Collections.synchronizedSet(new HashSet<>());

    public HttpRequest() {

    }

    public HttpRequest(int connectionTimeOut, int socketTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
        this.socketTimeOut = socketTimeOut;
    }

    /**
     * Forgets all running downloads, so a request that follows can start a duplicate one.
     */
    public static void clearPdfDownloadQueue() {
        pdfDownloadQueue.clear();
    }

    public InputStream getInputStream(String url, Map<String, String> postParams) {
        HttpURLConnection urlConnection = null;

        try {
            URL request_url = new URL(url);
            urlConnection = (HttpURLConnection) request_url.openConnection();

            configureHttpUrlConnection(urlConnection, postParams);

            // Any status other than 200, like an error, gives null and disconnects. On success the
            // connection stays open and the caller owns the returned stream.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return urlConnection.getInputStream();
            }

        } catch(Exception ex) {
            getLogger().error(ex);
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        return null;
    }

    public File getFile(String url, String path, String name, Map<String, String> postParams, ICallbackFromDownload progressCallback) {
        if (url == null || path == null || name == null) {
            getLogger().error("Abbruch getFile: url -> " + url + ", path -> " + path + ", fileName -> " + name);
            return null;
        } else {
            File destinationPath = new File(FcmsUri.ensureTrailingSlash(path) + FcmsUri.removeLeadingSlash(name));
            // An existing file is returned without contacting the server.
            if (!destinationPath.exists()) {
                new FileSystemHelper().mkdirs(new File(path));
                // Without a temp file, the data goes straight to the destination, which serves as
                // both arguments.
                return downloadFile(destinationPath, destinationPath, url, postParams, progressCallback, null);
            } else {
                return destinationPath;
            }
        }
    }

    /**
     * Funktion dient dem DL der einzelnen pdf-Seiten.
     *
     * @param url Vollständiger Pfad der pdf-Seite
     * @param path Verzeichnis, in welches die pdf_page gelegt werden sollen
     * @param page_number Gibt an, welche pdf-Seite geladen werden soll
     * @param listener Listener, der nach erfolgreichem DL benachrichtigt wird
     * @param storePdfCacheCallback Callback, der statt des Listeners benachrichtigt wird, falls gesetzt
     * @return Pdf-File oder temp_pdf_file
     */
    public File getPdfFile(String url, String path, int page_number, PdfPageDownloadCallback listener, ICallback storePdfCacheCallback) {
        // Kept on the instance and read again in downloadFile. When set, it replaces the listener
        // both for pages already on disk and for finished downloads.
        this.storePdfCallback = storePdfCacheCallback;
        String name = page_number + ".pdf";
        getLogger().debug("::getPdfFile -> url: " + url + ", path: " + path + ", fileName: " + name);
        FileSystemHelper fileSystemHelper = new FileSystemHelper();
        // Page number 0 is rejected like a missing URL or path.
        if (url == null || path == null || page_number == 0) {
            getLogger().error("Abbruch getFile: url -> " + url + ", path -> " + path + ", fileName -> " + name);
            return null;
        } else {
            fileSystemHelper.mkdirs(new File(path));
            String fullPath = FcmsUri.ensureTrailingSlash(path) + name;
            File destinationPath = new File(fullPath);
            File temPdfFile = new File(fullPath + ".temp");
            if (fileSystemHelper.doesFileExist(destinationPath)) {
                getLogger().verbose("Den Download der File: " + name + " nicht ansto\u00dfen, da File bereits vorhanden.");
                if (storePdfCallback != null) {
                    storePdfCallback.notify(new Object[]{null});
                } else {
                    listener.onPdfPageDownloaded(page_number);
                }
                // Clears a leftover queue entry once the page is on disk.
                pdfDownloadQueue.remove(url);
                return destinationPath;
            } else {
                // A queued URL or an existing temp file counts as a running download. The temp
                // file is returned and no second download starts. add checks and queues in one
                // step, so of two threads asking at once only one starts the download.
                if (fileSystemHelper.doesFileExist(temPdfFile) || !pdfDownloadQueue.add(url)) {
                    getLogger().verbose("Der Download der File: " + name + " l\u00e4uft, da bereits ein temp-File daf\u00fcr angelegt wurde.");
                    return temPdfFile;
                } else {
                    getLogger().verbose("Der Download der File: " + name + " startet, da File und Temp-File noch nicht vorhanden waren.");
                    return downloadFile(temPdfFile, destinationPath, url, null, null, listener);
                }
            }
        }
    }

    /**
     * Download der File und wenn fertig, umbenennen zum Originalnamen bzw. Rename der .temp (pdf)
     *
     * @param temPdfFile       File, in das geschrieben wird (bei pdf-Seiten das Temp-File)
     * @param destination      Ziel-File
     * @param url              Vollstaendiger Downloadpfad
     * @param postParams       POST-Parameter oder null
     * @param progressCallback Fortschritts-Callback, ueber den der Download abgebrochen werden kann
     * @param listener         Callback (siehe PdfPageDownloadCallback.java)
     * @return Ziel-File, falls Download erfolgreich; das geschriebene File, falls es danach nicht mehr existiert; sonst null
     */
    private File downloadFile(File temPdfFile, File destination, String url, Map<String, String> postParams, ICallbackFromDownload progressCallback, PdfPageDownloadCallback listener) {
        int lengthOfFile;
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        FileSystemHelper fileSystemHelper = new FileSystemHelper();
        // Name des kompletten PDF-Dokuments soll gespeichert werden
        boolean temPdfRenamed = false;
        // nur im Falle eines kompletten PDF Dokument
        String name = null;

        try {
            URL urlToDownloadFrom = new URL(url);

            urlConnection = (HttpURLConnection) urlToDownloadFrom.openConnection();

            configureHttpUrlConnection(urlConnection, postParams);

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Strips only the last extension, so "12.pdf" gives "12"; this is the key under
                // which the header file name is stored below.
                name = destination.getName().replaceFirst("[.][^.]+$", "");

                // Abfrage, ob ein Dateiname im Header vorhanden ist
                String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
                if (contentDisposition != null && contentDisposition.contains("=")) {
                    // Takes the text after the first "=", drops surrounding quotes and keeps only
                    // the last path segment, so 'attachment; filename="book.pdf"' gives
                    // "book.pdf".
                    String fileName = new File(contentDisposition.split("=")[1].replaceAll("^\"|\"$", "")).getName();
                    String filePath =
                            destination.getParent() + "/" +
                                    fileName;
                    // An existing destination is renamed to the header name; otherwise the
                    // destination itself becomes the header name. Either way the flag marks a
                    // complete document instead of a single page.
                    if (destination.exists()) {
                        temPdfRenamed = destination.renameTo(new File (filePath));
                    } else {
                        destination = new File (filePath);
                        temPdfRenamed = true;
                    }
                }

                // this will be useful, so that you can show a typical 0-100%
                // progress bar
                lengthOfFile = urlConnection.getContentLength();
                is = urlConnection.getInputStream(); // stream = entire file

                fos = new FileOutputStream(temPdfFile.getAbsolutePath());
                byte[] buffer = new byte[1024];
                int len1 = 0;
                long total = 0;

                // Reads in 1 KB chunks. Progress is reported only when the server sends a content
                // length; getContentLength returns -1 when it is unknown.
                while ((len1 = is.read(buffer)) != -1) {
                    if (progressCallback != null) {
                        // A progress callback that reports not running cancels the download.
                        if (!progressCallback.isRunning()) {
                            // Download abbrechen
                            fileSystemHelper.deleteFolder(temPdfFile);
                            break;
                        }
                    }
                    if (!Thread.currentThread().isInterrupted()) {
                        fos.write(buffer, 0, len1);

                        total += len1; // total = total + len1
                        if (progressCallback != null && lengthOfFile > 0) {
                            progressCallback.doProgess(total, lengthOfFile);
                        }
                    } else {
                        fileSystemHelper.deleteFolder(temPdfFile);
                        break;
                    }
                }

                // Maps the page-derived name to the header file name, e.g. "12" to "book.pdf".
                if (temPdfRenamed) {
                    SharedPrefsController.getInstance().setFullPdfFileName(name, destination.getName());
                }
                // After a cancel or an interrupt, the temp file has already been passed to
                // deleteFolder. It is then returned as it stands and no callback fires.
                if (temPdfFile.exists()) {
                    fileSystemHelper.renameFile(temPdfFile, destination);
                    if (storePdfCallback != null) {
                        storePdfCallback.notify(new Object[] { null });
                        getLogger().verbose("Calling storePdfCallback.notify for file " + destination.getName());
                    } else {
                        if (listener != null) {
                            // The page's own name "<page>.pdf" gives the number, also when a
                            // header named the destination.
                            listener.onPdfPageDownloaded(Integer.parseInt(name));
                            getLogger().verbose("Calling downloadCallback.onPdfPageDownloaded for file " + destination.getName());
                        }
                    }
                    getLogger().verbose("destination.exists(): " + destination.exists() + ", file name:" + destination.getName());
                    // Null means the rename left no file at the destination.
                    if (!destination.exists()) {
                        destination = null;
                    }
                    return destination;
                } else {
                    return temPdfFile;
                }
            }
        } catch (final IOException e) {
            getLogger().error(e);
            // On an I/O error, both the destination and the temp file go to deleteFolder.
            fileSystemHelper.deleteFolder(destination);
            fileSystemHelper.deleteFolder(temPdfFile);
        } finally {
            fileSystemHelper.closeResource(fos);
            fileSystemHelper.closeResource(is);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Runs on success, failure and non-200 answers alike, so a later getPdfFile call for
            // the same URL can start a new download.
            pdfDownloadQueue.remove(url);
        }

        return null;
    }

    public JSONObject getJson(String url) {
        return getJson(url, null);
    }

    /**
     * Anfrage nach JSON-Inhalt erstellen und Verarbeitung.
     *
     * @param url Die URL die angefragt werden soll
     * @param params POST-Parameter oder null
     * @return Daten als JSONObject
     */
    public JSONObject getJson(String url, Map<String, String> params) {
        String json = getString(url, params, null);

        try {
            if (!TextUtils.isEmpty(json)) {
                // A client-error code such as "403" from getString comes back as {"forbidden":
                // "403"} instead of being parsed as JSON.
                if (new StringUtilities().isStringNumeric(json) && isClientHttpError(json)) {
                    JSONObject jsonObjectError = new JSONObject();
                    jsonObjectError.put("forbidden", json);
                    return jsonObjectError;
                } else {
                    return new JSONObject(json);
                }
            }
        } catch (JSONException e) {
            getLogger().error(e);
            getLogger().error("Response: " + json);
        }
        return null;
    }

    public String getXMLString(String url, Map<String, String> params) {
        // XML answers are decoded as ISO-8859-1. All other answers use the platform default unless
        // a charset is given.
        return getString(url, params, "ISO-8859-1");
    }

    /**
     * Aus einer HTTP-URL Antwort einen String zurückgeben
     *
     * @param url Die URL die angefragt werden soll
     * @param params Die POST-Parameter oder null
     * @param charset Zeichensatz der Antwort oder null fuer den Standard
     * @return Response der URL als String. Fuehrt der Server eine Weiterleitung (307) aus, wird die
     * Antwort der neuen URL zurueckgegeben. Gibt der Server einen Client-Fehler zurueck (400-499), wird
     * der Fehlercode zurueckgegeben. Wird das Timeout ueberschritten oder tritt sonstiger error auf wird
     * null zurueckgegeben.
     */
    private String getString(String url, Map<String, String> params, String charset) {
        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;

        try {
            URL request_url = new URL(url);
            urlConnection = (HttpURLConnection) request_url.openConnection();

            configureHttpUrlConnection(urlConnection, params);
            int response = urlConnection.getResponseCode();

            getLogger().debug("getString ( " + url + " , " + params + " )");

            if (response == HttpURLConnection.HTTP_OK) {
                if (charset != null) {
                    reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(),
                                    charset));
                } else {
                    reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                }
                StringBuilder sb = new StringBuilder();
                String line;
                // An interrupt yields an empty string, which getJson turns into null.
                if (!Thread.currentThread().isInterrupted()) {
                    while ((line = reader.readLine()) != null) {
                        if (!Thread.currentThread().isInterrupted()) {
                            // readLine strips line endings, so every line, the last one included,
                            // ends in "\n".
                            sb.append(line + "\n");
                        } else {
                            sb = new StringBuilder();
                            break;
                        }
                    }
                } else {
                    sb = new StringBuilder();
                }
                return sb.toString();
            } else {
                // A 400–499 status is returned as its code, e.g. "404".
                if (isClientHttpError(String.valueOf(response))) {
                    urlConnection.disconnect();
                    return String.valueOf(response);
                } else if (response == 307) {
                    // Call again with new URL
                    return getString(urlConnection.getHeaderField("Location"), params, charset);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            getLogger().error(e);
            return null;
        } finally {
            FileSystemHelper fileSystemHelper = new FileSystemHelper();
            fileSystemHelper.closeResource(reader);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public boolean isClientHttpError(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                int code = Integer.parseInt(response);
                if (code >= 400 && code < 500) {
                    return true;
                }
            } catch (NumberFormatException e) {
                getLogger().error(e);
            }
        }
        return false;
    }

    /**
     * The header and timeouts must be set before setPostParams, because it calls connect() and
     * request properties can no longer change after that.
     */
    private void configureHttpUrlConnection(HttpURLConnection urlConnection, Map<String, String> params) throws IOException {
        urlConnection.setRequestProperty("User-Agent", UserAgent.getInstance().getUserAgent());
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(params != null);
        setTimeouts(urlConnection);
        setPostParams(urlConnection, params);
    }

    public String getHtmlString(String url, Map<String, String> postParams) {
        return getString(url, postParams, null);
    }

    private void setPostParams(HttpURLConnection conn, Map<String,String> params) throws IOException {
        try {
            // Null params means GET. Any map, even an empty one, means POST.
            if (params == null) {
                conn.setRequestMethod("GET");
                conn.connect();
            } else {
                getLogger().debug("addPostParams: " + params);

                conn.setRequestMethod("POST");
                conn.connect();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                // Builds a form-encoded body, e.g. {a="x y", b="1"} gives "a=x+y&b=1" in map
                // iteration order.
                String query = getQuery(params);
                writer.write(query);

                writer.flush();
                writer.close();
                os.close();
            }
        } catch (SecurityException ex) {
            getLogger().error(ex);
        }
    }

    private String getQuery(Map<String,String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    private void setTimeouts(HttpURLConnection urlConnection) {
        // If either value is negative, both defaults apply; the default constructor leaves both at
        // -1. Zero passes through and means no timeout for HttpURLConnection.
        if (socketTimeOut < 0 || connectionTimeOut < 0) {
            // Default
            urlConnection.setConnectTimeout(BaseClass.TIMEOUT_CONN_REQUEST); //set the timeout for establishing the connection to 5 seconds
            urlConnection.setReadTimeout(BaseClass.TIMEOUT_SOCKET); //set the timeout to read data to 30 seconds
        } else {
            urlConnection.setConnectTimeout(connectionTimeOut);
            urlConnection.setReadTimeout(socketTimeOut);
        }
    }

}
