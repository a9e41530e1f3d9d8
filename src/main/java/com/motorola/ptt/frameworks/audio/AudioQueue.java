/*
 * Plays 16-bit mono PCM on the voice-call stream through a streaming AudioTrack. Construction
 * warms the device by briefly starting and stopping the track. After that, writes are dropped
 * until enablePlaying(true), the first accepted write starts playback, and stop and release end
 * it. The track object doubles as the lock around its play, stop, write and release calls.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.FileOutputStream;

public class AudioQueue {
  private static final String TAG = "AudioQueue";
  private static final boolean DEBUG = false;

  private AudioTrack mAudioTrack;

  public final int mAudioTrackbufferSizeMsec;
  private FileOutputStream out;
  private final Context context;
  private boolean enable_flag;
  private boolean kpiIsFirstWrite;

  public AudioQueue(Context context, int mAudioTrackbufferSizeMsec) {
    this.mAudioTrackbufferSizeMsec = mAudioTrackbufferSizeMsec;
    int minBytes = AudioTrack.getMinBufferSize(AudioSettings.getInstance()
            .querySystemSamplingRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
    AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
    int packetLength = AudioSettings.getInstance().querySystemSamplingRate()
            * mAudioTrackbufferSizeMsec / 1000;
    // The track buffer holds at least one packet of 16-bit samples
    int bufferSize = (minBytes > 2 * packetLength) ? minBytes : 2 * packetLength;

    OLog.v(TAG, "miniBufferSize = " + minBytes + " packets length is " + packetLength
            + " mAudioTrackbufferSizeMsec = " + mAudioTrackbufferSizeMsec);
    mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
            AudioSettings.getInstance().querySystemSamplingRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    this.context = context;
    out = null;
    kpiIsFirstWrite = true;
    enable_flag = false;
    try {
      // The constructor holds the lock while starting the warm-up thread and then waits. Since
      // wait must reacquire the lock to return, the constructor only continues after the thread
      // has run play and stop and left its synchronized block.
      synchronized (mAudioTrack) {
        new Thread() {
          public void run() {
            synchronized (mAudioTrack) {
              mAudioTrack.notify();
              OLog.v(TAG, "starting prefresing device...");
              try {
                mAudioTrack.play();
                mAudioTrack.stop();
              } catch (IllegalStateException e) {
                e.printStackTrace();
              }
              OLog.v(TAG, "starting prefresing device DONE");
            }
          }
        }.start();
        mAudioTrack.wait();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  protected void finalize() throws Throwable {
    super.finalize();
  }

  public void play() {
    if (!enable_flag) {
      OLog.v(TAG, "AudioQueue is not enabled yet");
      return;
    }
  }

  public void stop() {
    if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
      return;
    }
    synchronized (mAudioTrack) {
      mAudioTrack.stop();
    }

  }

  public void release() {
    this.stop();
    synchronized (mAudioTrack) {
      mAudioTrack.release();
    }
  }

  public void write(short[] audioData, int sizeInShort) {
    if (!enable_flag) {
      OLog.e(TAG, "Quit write due to AudioQueue is not enabled");
      return;
    }

    synchronized (mAudioTrack) {
      // Playback starts here lazily, on the first write after construction or after a stop.
      if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
        mAudioTrack.play();
      }
      // The KPI is logged once per instance; the flag is never reset.
      if (kpiIsFirstWrite) {
        OLog.v("OMICRON_INT_KPI", "AUDIO_TRACK_WRITE_FIRST_SAMPLE");
        kpiIsFirstWrite = false;
      }

      mAudioTrack.write(audioData, 0, sizeInShort);
    }
  }

  /**
   * Disabling refuses further writes until re-enabled, and stops the track on other devices.
   */
  public void enablePlaying(boolean enable_flag) {
    OLog.v(TAG, "enablePlaying = " + enable_flag);
    this.enable_flag = enable_flag;
    // on Samsung devices the track keeps playing when disabled
    if (!enable_flag && !(DeviceProfile.getManufacturer().equalsIgnoreCase("samsung"))) {
      this.stop();
    }
  }
}
