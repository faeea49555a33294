package de.pelsavia.framework.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Speicherangaben in MB als Text.
 */
public class Heap extends BasicClass {

    private static final long MB = 1024L * 1024L;

    /**
     * @return RAM des Geräts in MB (aus /proc/meminfo) oder "unbekannt"
     */
    public String getTotalRamSize() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    long kb = Long.parseLong(line.replaceAll("\\D", ""));
                    return String.valueOf(kb / 1024);
                }
            }
        } catch (IOException | NumberFormatException e) {
            getLogger().error(e);
        } finally {
            new FileSystemHelper().closeResource(reader);
        }
        return "unbekannt";
    }

    /**
     * @return maximaler Heap der App in MB
     */
    public String getTotalAppRamSize() {
        return String.valueOf(Runtime.getRuntime().maxMemory() / MB);
    }
}
