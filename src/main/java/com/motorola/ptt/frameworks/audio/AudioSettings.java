/*
 * A process-wide singleton holding one sampling rate: loadSettingsFromFile recomputes it from the
 * configuration and querySystemSamplingRate returns the latest value.
 */
package com.motorola.ptt.frameworks.audio;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio settings of the PTT engine. The sampling rate is 8000 Hz unless the audio test
 * configuration (AudioTest_Config.xml under the storage path, read by ConfigurationUpdateClient)
 * gives SAMPLING_RATE.
 */
public final class AudioSettings {
    private static final int DEFAULT_SAMPLING_RATE = 8000;
    private static final AudioSettings sInstance = new AudioSettings();

    /**
     * Volatile so a rate written by a load on one thread is seen by callers on another.
     */
    private volatile int mSamplingRate = DEFAULT_SAMPLING_RATE;

    private AudioSettings() {
    }

    public static AudioSettings getInstance() {
        return sInstance;
    }

    public int querySystemSamplingRate() {
        return mSamplingRate;
    }

    public void loadSettingsFromFile() {
        Map<String, String> settings = new HashMap<>();
        int rate = DEFAULT_SAMPLING_RATE;
        // A result of 0 marks a successful read; any other result, a missing key or a non-number
        // such as "16k" leaves 8000, so a reload can reset an earlier 16000 back to 8000.
        if (ConfigurationUpdateClient.loadSettingsFromFile("AudioTest_Config.xml", settings) == 0
                && settings.get("SAMPLING_RATE") != null) {
            try {
                rate = Integer.parseInt(settings.get("SAMPLING_RATE"));
            } catch (NumberFormatException ignored) {
                // keep the default
            }
        }
        mSamplingRate = rate;
    }
}
