package de.pelsavia.framework.core.config;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Legt die Config des fCMS als Properties-Datei im internen Speicher ab und liest sie wieder.
 * Daneben liegt der Zeitpunkt der letzten gespeicherten Config.
 */
public class AndroidConfigDirFactory extends BasicClass {

    private static final String PROPERTIES_FILE = "fcms_config.properties";
    private static final String TIMESTAMP_FILE = "fcms_config.timestamp";

    /** Config-Zweige, die in jedem Fall gelesen werden; alle übrigen kommen über setCommonValues. */
    private static final List<String> REQUIRED = Arrays.asList("config");

    public String getPathToProperties() {
        return BaseClass.getInstance().getInternalFilesDir() + PROPERTIES_FILE;
    }

    /**
     * Füllt props aus der Datei; fehlt sie, bleibt props unverändert.
     */
    public FcmsProperties loadPropertiesFromFileSystem(FcmsProperties props, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            getLogger().debug("Keine Config im Dateisystem: " + path);
            return props;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            props.clear();
            props.load(in);
        } catch (IOException e) {
            getLogger().error(e);
        } finally {
            new FileSystemHelper().closeResource(in);
        }
        return props;
    }

    /**
     * Liest die Json-Config in props: "features" flach, alle anderen Zweige mit Punkt-Schlüsseln
     * (z. B. config.expire, inAppDomains.0).
     *
     * @return false, wenn die Config nicht gelesen werden konnte
     */
    public boolean storeConfigToProperties(FcmsProperties props, String json) {
        Map<String, Object> config = new Json().decode(json);
        if (config.isEmpty()) {
            getLogger().error("Config konnte nicht gelesen werden: " + json);
            return false;
        }
        props.clear();
        props.setFeatures(UtilsMap.getMap("features", config));
        props.setValues(REQUIRED, config);
        props.setCommonValues(REQUIRED, config);
        return true;
    }

    /**
     * Schreibt props in die Datei und merkt sich den Zeitpunkt.
     */
    public boolean syncPropertiesToDisk(FcmsProperties props, String path) {
        File file = new File(path);
        new FileSystemHelper().mkdirs(file.getParentFile());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            props.store(out, null);
        } catch (IOException e) {
            getLogger().error(e);
            return false;
        } finally {
            new FileSystemHelper().closeResource(out);
        }
        storeTimeStamp(System.currentTimeMillis());
        return true;
    }

    /**
     * @return Zeitpunkt (ms) der zuletzt gespeicherten Config oder 0
     */
    public long getLastTime() {
        File file = getTimeStampFile();
        if (!file.isFile()) {
            return 0;
        }
        try {
            return Long.parseLong(new FileSystemHelper().readStringFromFile(file).trim());
        } catch (Exception e) {
            getLogger().error(e);
            return 0;
        }
    }

    public void storeTimeStamp(long time) {
        byte[] data = String.valueOf(time).getBytes(StandardCharsets.UTF_8);
        new FileSystemHelper().writeStringToFile(new ByteArrayInputStream(data), getTimeStampFile());
    }

    public void deleteConfig(String path) {
        new FileSystemHelper().deleteFolder(new File(path));
    }

    private File getTimeStampFile() {
        return new File(BaseClass.getInstance().getInternalFilesDir() + TIMESTAMP_FILE);
    }
}
