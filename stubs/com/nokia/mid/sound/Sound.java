/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no package
 * registry serves. Only the members the game calls. It keeps its state (data, type,
 * loop count, playing or stopped); the phone's speaker is a device and is not rebuilt,
 * so nothing is heard.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int type;
    private int loops;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
        this.type = type;
    }

    /** Starts the sound; a loop count of 0 repeats it until stop(). */
    public void play(int loop) {
        if (loop < 0) {
            throw new IllegalArgumentException();
        }
        loops = loop;
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
