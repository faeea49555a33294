/*
 * Lazily created singleton that only stores the AudioManager handed to setAudioManager; nothing in
 * this class reads it back. The field stays null until a caller sets it.
 */
package de.pelsavia.framework.utility.device;

import android.media.AudioManager;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Hält den AudioManager des Geräts für die Lautstärkesteuerung.
 */
public class VolumeController extends BasicClass {

    private static VolumeController instance = null;

    private AudioManager audioManager;

    public static VolumeController getInstance() {
        if (instance == null) {
            instance = new VolumeController();
        }
        return instance;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }
}
