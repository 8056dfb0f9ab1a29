/*
 * An immutable holder that does no checks on its values. In the schedule that GameActivityTest
 * reads, sound names an asset file such as idle_sound.mp3, and duration counts whole seconds.
 */
package io.telrivia.greenlightredlight.activity;

/** One step of a round's schedule: the doll idle or scanning for a number of seconds, with its sound asset. */
public final class GameStep {

    private final boolean scanning;
    private final int duration;
    private final String sound;

    public GameStep(boolean scanning, int duration, String sound) {
        this.scanning = scanning;
        this.duration = duration;
        this.sound = sound;
    }

    public boolean isScanning() {
        return scanning;
    }

    public int getDuration() {
        return duration;
    }

    public String getSound() {
        return sound;
    }
}
