/*
 * Stand-in for the Nokia device's sound API (com.nokia.mid.sound.Sound), which is not served by any
 * registry. It is not the real API: it keeps the tone data it is given and, on play, prints one
 * line with that data's length so that a run shows which sound was started. It makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("Sound.play: " + (data == null ? 0 : data.length) + " bytes");
    }

    public void stop() {
    }
}
