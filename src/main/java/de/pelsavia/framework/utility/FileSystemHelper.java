/*
 * File and storage helpers built on java.io and the Android storage APIs. They cover recursive
 * delete and size, directory creation, copying streams to files, whole-file reads, Base64 export,
 * choosing a storage directory, free and total space, and byte-count formatting. Several methods
 * catch failures, log them through the inherited logger and return null, false or nothing instead
 * of throwing. Stream work runs through one 4 KB copy loop and closeResource.
 */
package de.pelsavia.framework.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.Closeable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class FileSystemHelper extends BasicClass {

    /**
     * Löscht eine Datei oder ein Verzeichnis samt Inhalt.
     */
    public boolean deleteFolder(File file) {
        // Works depth-first: children are deleted before their parent, because File.delete fails
        // on a non-empty directory. The return value reflects only the top-level delete, and
        // failed child deletes are ignored.
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        return file.delete();
    }

    /**
     * @return die Thumbnails des Verzeichnisses nach Seitenzahl sortiert oder null im Fehlerfall
     */
    public File[] getSortedThumbFileList(String dir) {
        try {
            // Only regular files are listed. listFiles returns null when dir is not a readable
            // directory.
            File[] files = new File(dir).listFiles(File::isFile);
            if (files == null) {
                return null;
            }
            // Sorts by the number in each name, so thumb_2.jpg (2) comes before thumb_10.jpg (10),
            // where plain name order would put 10 first.
            Arrays.sort(files, (a, b) -> Integer.compare(getPageNumber(a), getPageNumber(b)));
            return files;
        } catch (Exception e) {
            getLogger().error(e);
            return null;
        }
    }

    private int getPageNumber(File file) {
        // All non-digits are dropped, so every digit in the name counts: "a1b2" becomes 12. A name
        // with no digits, or with digits beyond int range, sorts last as Integer.MAX_VALUE.
        String digits = file.getName().replaceAll("\\D", "");
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Creates the parent directories first. Both streams are closed in finally, even on failure,
     * so the caller must not reuse in. Errors are logged, not thrown.
     */
    public void writeStringToFile(InputStream in, File dest) {
        OutputStream out = null;
        try {
            mkdirs(dest.getParentFile());
            out = new FileOutputStream(dest);
            copy(in, out);
        } catch (IOException e) {
            getLogger().error(e);
        } finally {
            closeResource(out);
            closeResource(in);
        }
    }

    public boolean mkdirs(File dir) {
        if (dir == null) {
            return false;
        }
        // Returns true when the directory already exists or was created. mkdirs on its own returns
        // false for an existing directory.
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean mkdirs(String dir) {
        return dir != null && mkdirs(new File(dir));
    }

    public int getFileNumberInDir(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? 0 : files.length;
    }

    public boolean isFileExtensionMatching(File file, String ext) {
        return file != null && ext != null && file.getName().endsWith(ext);
    }

    /**
     * @return die erste existierende Datei oder null
     */
    public File doesAnyExist(File... files) {
        for (File file : files) {
            if (doesFileExist(file)) {
                return file;
            }
        }
        return null;
    }

    public boolean doesFileExist(File file) {
        return file != null && file.exists();
    }

    public String readStringFromFile(File file) {
        try {
            return new String(readBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().error(e);
            return null;
        }
    }

    public void deleteFilesInDirMatchingFileExtension(File dir, String ext) {
        // A null or unlistable directory does nothing. Matches go through deleteFolder, so a
        // matching subdirectory is removed with its contents. The match is a case-sensitive suffix
        // test on the name.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (isFileExtensionMatching(file, ext)) {
                deleteFolder(file);
            }
        }
    }

    public void saveFileAsBase64EncodedString(File src, File dest) {
        try {
            // The whole file is held in memory, encoded without line breaks, and written as UTF-8
            // text through writeStringToFile.
            String encoded = Base64.encodeToString(readBytes(src), Base64.NO_WRAP);
            writeStringToFile(new ByteArrayInputStream(encoded.getBytes(StandardCharsets.UTF_8)), dest);
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    /**
     * Reads to the end of the stream into memory. The input is closed even when copying fails.
     */
    private byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            closeResource(in);
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public boolean isDirectoryAvailable(Context context, String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * Basisverzeichnis für den eReader: das in den Speicher-Einstellungen gewählte (extern oder
     * intern), sonst das interne.
     */
    public String storageDirectory(Context context) {
        boolean external = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("settings_space_storage_external", false);
        List<File> dirs = availableStorageDirectories(context);
        // External storage is used only when it was chosen and at least one external directory is
        // mounted. Otherwise index 0 is used, which availableStorageDirectories always fills with
        // the internal directory.
        if (external && dirs.size() > 1) {
            return dirs.get(1).getAbsolutePath();
        }
        return dirs.get(0).getAbsolutePath();
    }

    public long getPathsSize(Collection<String> paths) {
        long size = 0;
        if (paths != null) {
            for (String path : paths) {
                size += getSize(new File(path));
            }
        }
        return size;
    }

    private long getSize(File file) {
        // listFiles is null for files and for unreadable directories. Only regular files add their
        // length, so missing paths and unreadable directories count as 0.
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * @return das interne Verzeichnis, danach die eingehängten externen
     */
    public List<File> availableStorageDirectories(Context context) {
        List<File> dirs = new ArrayList<>();
        dirs.add(context.getFilesDir());
        // External storage directories that are null or not mounted are skipped, so only mounted
        // ones follow the internal directory.
        File[] externals = context.getExternalFilesDirs(null);
        if (externals != null) {
            for (File dir : externals) {
                if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    public long availableMemory(String path) {
        StatFs stat = new StatFs(path);
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public long totalMemory(String path) {
        StatFs stat = new StatFs(path);
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * z. B. 1500000 Bytes -> "1.5 MB" (si) bzw. "1.4 MiB"
     */
    public String humanize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit not above bytes. For 1500000, exp is 2 with both 1000
        // and 1024, which selects M; 1500000 / 1024² ≈ 1.43, shown with one decimal.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // charAt(exp - 1) maps exp 1 to k or K, up to E. Binary prefixes get an added i, as in
        // KiB.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Locale.GERMAN formats the decimal with a comma, so the result reads like "1,5 MB".
        return String.format(Locale.GERMAN, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public void renameFile(File from, File to) {
        // A null argument skips the rename without a message. Only a failed renameTo is logged.
        if (from != null && to != null && !from.renameTo(to)) {
            getLogger().error("Konnte " + from + " nicht in " + to + " umbenennen");
        }
    }

    /**
     * Ignores null, and logs close errors instead of throwing them, so cleanup in finally blocks
     * cannot replace an exception already in flight.
     */
    public void closeResource(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            getLogger().error(e);
        }
    }
}
