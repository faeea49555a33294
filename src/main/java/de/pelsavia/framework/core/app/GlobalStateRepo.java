package de.pelsavia.framework.core.app;

public interface GlobalStateRepo {

    /**
     * Milliseconds since the epoch of the last recorded pause, or 0 if none.
     */
    long getLastOnPauseTime();

    void updateLastOnPauseTime();

    /**
     * Prüft, ob der User vollständig und erfolgreich eingeloggt ist.
     */
    boolean isLogged();

    void setConnectionStatus(boolean isOnline);

    boolean isOnline();

    void setNetWorkType(String type);

    String getNetworkType();

}
