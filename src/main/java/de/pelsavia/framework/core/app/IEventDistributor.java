package de.pelsavia.framework.core.app;

/**
 * Verteilt Ereignisse an die UI-Komponenten eines Screens.
 */
public interface IEventDistributor {

    enum Event {
        InspectCookieState,
        ContentLoaded,
        LocationPermissionGranted,
        OpenLocateSelector,
        TriggerHtmlNavigation
    }

    void triggerEvent(Event event);

    void notify(Object... data);
}
