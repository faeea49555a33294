package de.pelsavia.framework.module.push.utils;

/**
 * Ein Zweig der Push-Services (eigener Unter-Screen); statt Name und Beschreibung hat er ein Label.
 */
public class PushServiceTree extends PushService {

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
