package com.velvitia.wellappmessenger.audioredactor.Trim_Audio;

public class Util {

    /**
     * The frame index nearest to a time in seconds.
     */
    public static int secondsToFrames(double seconds, int sampleRate, int samplesPerFrame) {
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }
}
