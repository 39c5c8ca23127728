/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * The phone's speaker is a device: here no audio plays. The sound keeps what it was told and
 * prints one line on each play and stop, so a run shows what the phone would sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        System.out.println("Sound: play tone " + describe() + ", loops " + loops + ", gain " + gain);
    }

    public void stop() {
        System.out.println("Sound: stop tone " + describe());
    }

    // which tone: its first bytes in hex and its length
    private String describe() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length && i < 8; i++) {
            sb.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
        }
        return sb.append(" (").append(data.length).append(" bytes)").toString();
    }
}
