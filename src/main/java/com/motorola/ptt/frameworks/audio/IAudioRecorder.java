/*
 * Reports the capture rate, starts and stops capture with a buffer length in samples, and releases
 * it.
 */
package com.motorola.ptt.frameworks.audio;

/**
 * Microphone capture for the PTT engine.
 */
public interface IAudioRecorder {
    int getSamplingRate();

    void startRecording(int samplesPerBuffer);

    void stopRecording();

    void release();

    void enableRecording(boolean enable);
}
