/*
 * Stand-in for the outside trimmer library (com.audio.trimmer), which no registry serves.
 */
package com.audio.trimmer;

public class Util {

    /**
     * The frame that holds the given time, rounded to the nearest frame.
     */
    public static int secondsToFrames(double seconds, int sampleRate, int samplesPerFrame) {
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }
}
