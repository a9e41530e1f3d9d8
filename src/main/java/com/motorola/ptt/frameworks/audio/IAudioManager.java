/*
 * Groups the playback queue and the recorder as create/destroy and start/stop pairs, with
 * audioQueueWrite taking sample buffers plus a flag; tones and the ringback tone have their own
 * start/stop pairs. audioRecordCreate takes both a sampling rate and a frame size, while
 * audioRecordStart takes only the rate.
 */
package com.motorola.ptt.frameworks.audio;

/**
 * The audio layer behind MDTAudioSystem: dispatch modes, tones, the playback queue and the
 * recorder of the PTT engine.
 */
public interface IAudioManager {
    int setDispatchMode(int mode);

    int setAudioEnv(int envMode);

    int getAudioEnv();

    int startTone(int tone);

    int stopTone();

    void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener listener);

    void loadToneTuningData();

    void loadEQValues();

    void audioQueueCreate(int bufferSizeMsec);

    void audioQueueDestroy();

    void audioQueueStart();

    void audioQueueStop();

    void audioQueueWrite(short[] buffer, int flag);

    void audioRecordCreate(int samplingRate, int frameSize);

    void audioRecordDestroy();

    void audioRecordStart(int samplingRate);

    void audioRecordStop();

    boolean istHeadsetPlugged();

    boolean isMicAvailable();

    int startRingbackTone();

    int stopRingbackTone();

    void amrInit();

    void showDialog(String extra, int id);

    void clearAudioMode();
}
