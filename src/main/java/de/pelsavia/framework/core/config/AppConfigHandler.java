package de.pelsavia.framework.core.config;

import de.pelsavia.framework.utility.BasicClass;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Sorgt dafür, dass die Config nicht älter als die eingestellte Ablaufzeit ist. Ansonsten wird eine neue von der WS abgefragt.
 */
public class AppConfigHandler extends BasicClass {

    /**
     * Lädt die Config über einen Webservice, falls die lokale Config abgelaufen ist,
     * und liest sie anschließend aus dem Dateisystem.
     */
    public FcmsProperties load(){
        // The properties are always read from disk at the end, so a failed download leaves the
        // last stored file in use.
        AndroidConfigDirFactory dirFactory = new AndroidConfigDirFactory();
        FcmsProperties props = FcmsProperties.getInstance();
        AppConfigHandler configHandler = new AppConfigHandler();
        // A new config is fetched only when checkConfig reports that the stored one has expired.
        if(configHandler.checkConfig(FcmsProperties.getInstance(), new AndroidConfigDirFactory(), Calendar.getInstance())){
            getLogger().debug("Hole Config...da die Zeit verstrichen war.");
            String response = getAndroidConfig(new ConfigWebService());
            // These checks stop at the first failure in this order: no response, parsing into
            // props, writing to disk. Each failure is only logged.
            if(response == null || !dirFactory.storeConfigToProperties(props, response) || !dirFactory.syncPropertiesToDisk(props, dirFactory.getPathToProperties())){
                getLogger().error("Konnte keine Config laden: response -> " + response);
            }

        }
        else{
            getLogger().debug("Noch keine Config laden...da die Zeit nicht verstrichen war");
        }
        return dirFactory.loadPropertiesFromFileSystem(props, dirFactory.getPathToProperties());
    }

    /**
     * Gibt die Json-Config als String wieder
     * @param cws config webservice Abstraktionsobjekt
     * @return String oder null im Fehlerfall
     */
    public String getAndroidConfig(ConfigWebService cws){
        String out = null;
        try{
            // Any exception along this call chain is logged, and the method then returns null.
            out = cws.getAndroidConfig().getData().toString();
        }
        catch(Exception e){
            getLogger().error(e);
        }
        return out;
    }

    /**
     * Prüft ob die lokal gespeicherte config bereits abgelaufen ist. Es wird überprüft, ob
     * seit dem von der Factory gelieferten Zeitpunkt mehr als "config.expire" Minuten
     * verstrichen sind.
     * @param properties properties objekt
     * @param dirFactory Android Datei-Factory, als timestamp Quelle
     * @param cal Java Cal System
     * @return true, wenn die Config neu geladen werden soll
     */
    public boolean checkConfig(PropertiesRepo properties, AndroidConfigDirFactory dirFactory, Calendar cal){
        long lastTime = dirFactory.getLastTime();
        // A last time of 0 counts as "no stored config" and always forces a reload.
        if(lastTime == 0){
            return true;
        }
        long currentTime = cal.getTimeInMillis();
        // Example: an expire of 30 gives 1800000 ms. A missing or non-numeric config.expire gives
        // -1, which is -60000 ms, so every check reports the config as expired.
        long expire = TimeUnit.MINUTES.toMillis(properties.getInt("config.expire"));
        // Wenn folgender return-wert true ist, wurde die zeit verstrichen
        return !((currentTime - lastTime) <= expire);
    }
}
