/*
 * Captures 16-bit mono PCM from the default microphone source and hands fixed-size buffers to the
 * MDT audio system from a background RecordingThread. startRecording starts the AudioRecord and a
 * new reader thread, then blocks on mRecordLock until the thread signals that it is running.
 * stopRecording ends and joins the thread before stopping the record, and release frees it.
 * muteCount, shared by the control methods and the thread, counts samples still to discard after a
 * start or enable. enable_flag decides whether real or zeroed audio goes out.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.motorola.ptt.MainService;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.FileInputStream;
import java.util.Arrays;

public class AudioRecorder implements IAudioRecorder {
  private FileInputStream inputStream;
  private static final boolean DEBUG = false;

  private static final String TAG = "AudioRecorder";

  private final int mSamplingRate;
  private AudioRecord mRecord;
  private boolean enable_flag;
  private RecordingThread mRecordingThread;
  private int muteCount;
  private static final int MUTE_BUFFER_COUNT = 1400;
  private MDTAudioSystem mMDTAudioSystem;
  private MainService.MainServiceBinder mMainServiceBinder;
  private final Object mRecordLock;
  private static final boolean HARDCODE_MIC_INPUT = false;

  public AudioRecorder(Context context, MDTAudioSystem mdtAudioSystem, int samplingRate,
          int samplesPerFrame, boolean prerecord) throws IllegalStateException {
    mSamplingRate = samplingRate;
    int nativeMinFrameCount =
            AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
    // the buffer holds at least one frame of 16-bit samples
    int minBufSize = Math.max(nativeMinFrameCount, 2 * samplesPerFrame);
    mRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, samplingRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize);
    mRecordLock = new Object();
    // A record that failed to initialise makes the constructor throw rather than return an
    // unusable object.
    if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      OLog.v(TAG, "NOT STATE_INITIALIZED");
      throw new IllegalStateException("AudioRecord is in STATE_UNINITIALIZED");
    } else {
      OLog.v(TAG, "STATE_INITIALIZED");
    }
    if (prerecord) {
      // init the record so next time start quicker.
      try {
        // The helper thread notifies, then warms the device with a start and stop while still
        // holding the lock, so the constructor's wait cannot return until that warm-up ends.
        synchronized (mRecordLock) {
          new Thread() {
            public void run() {
              synchronized (mRecordLock) {
                mRecordLock.notify();
                OLog.v(TAG, "starting prefresing device...");
                try {
                  mRecord.startRecording();
                  mRecord.stop();
                } catch (IllegalStateException e) {
                  OLog.e(TAG, "record not initialized");
                }
                OLog.v(TAG, "starting prefresing device DONE");
              }
            }
          }.start();
          mRecordLock.wait();
        }
      } catch (InterruptedException e) {
        OLog.e(TAG, "Unable to wait the record");
      }
    }
    mMDTAudioSystem = mdtAudioSystem;
    mRecordingThread = null;
    muteCount = 0;
    enable_flag = false;
  }

  @Override
  public int getSamplingRate() {
    return this.mSamplingRate;
  }

  @Override
  public synchronized void startRecording(int samplesPerBuffer) {
    // A fresh start mutes the first MUTE_BUFFER_COUNT samples, unless a voice note is being
    // recorded, in which case the current count is kept.
    if (!ConversationControllerFactory.getInstance().isVoiceNoteRecording()) {
      muteCount = MUTE_BUFFER_COUNT;
    }
    try {
      synchronized (mRecordLock) {
        // The record is started before any old reader thread is stopped and joined, so a repeated
        // call replaces the thread without leaving two readers.
        mRecord.startRecording();
        if (mRecordingThread != null) {
          try {
            mRecordingThread.setRecording(false);
            mRecordingThread.join();
          } catch (InterruptedException e) {
            OLog.e(TAG, "Unable to join recording thread");
          }
        }
        mRecordingThread = new RecordingThread(samplesPerBuffer);
        mRecordingThread.setRecording(true);
        mRecordingThread.start();
        // Waits until the new thread has entered its synchronized block and notified, so the
        // method returns only once reading is under way.
        mRecordLock.wait();
      }
    } catch (InterruptedException e) {
      OLog.e(TAG, "Unable to wait the record");
    }
    OLog.v(TAG, "startRecording DONE!");
  }

  @Override
  public void stopRecording() {
    // The thread is joined before the record is stopped, so it does not keep reading from a
    // stopped record.
    if (mRecordingThread != null) {
      try {
        mRecordingThread.setRecording(false);
        mRecordingThread.join();
      } catch (InterruptedException e) {
        OLog.e(TAG, "Unable to join recording thread");
      }
      mRecordingThread = null;
    }

    synchronized (mRecordLock) {
      if (mRecord != null) {
        if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
          OLog.v(TAG, "before mRecord stop");
          mRecord.stop();
          OLog.v(TAG, "after mRecord stop");
        } else {
          OLog.v(TAG, "mRecord has already stopped");
        }
      }
    }
    // Resetting the count makes the next start discard its first samples again.
    muteCount = MUTE_BUFFER_COUNT;
  }

  @Override
  public void release() {
    this.stopRecording();
    if (mRecord != null) {
      synchronized (mRecordLock) {
        mRecord.release();
        mRecord = null;
      }
    }
  }

  @Override
  public void enableRecording(boolean enable_flag) {
    OLog.v(TAG, "enableRecording = " + enable_flag + " mutecound = " + muteCount);
    // Only a false-to-true change reloads muteCount; enabling twice in a row does not mute again.
    if (enable_flag && !this.enable_flag) { // enable recording from FALSE to
      // TRUE: mute the first recorded samples
      muteCount = MUTE_BUFFER_COUNT;
      this.enable_flag = true;
    }
    this.enable_flag = enable_flag;
  }

  class RecordingThread extends Thread {
    private final int samplesPerBuffer;
    private volatile boolean isRecording = false;

    public RecordingThread(int samplesPerBuffer) {
      this.samplesPerBuffer = samplesPerBuffer;
    }

    public boolean isRecording() {
      return isRecording;
    }

    public void setRecording(boolean isRecording) {
      this.isRecording = isRecording;
    }

    @Override
    public void run() {
      short[] sampledData = new short[samplesPerBuffer];
      short[] readBuffer = new short[samplesPerBuffer];
      byte[] buff = new byte[2 * samplesPerBuffer];

      int packetCount = 0;
      int readCount = 0;
      int lastRead = 0;

      synchronized (mRecordLock) {
        mRecordLock.notify();
      }

      long profiling_begin = 0;
      long profiling_end = 0;

      while (isRecording) {
        // fill the buffer, reading again until it is full
        while (mRecord != null && isRecording && readCount < samplesPerBuffer) {
          profiling_begin = System.currentTimeMillis();
          // The first read goes straight into sampledData; later partial reads go to readBuffer
          // and are appended at readCount.
          if (readCount == 0) {
            readCount = mRecord.read(sampledData, 0, samplesPerBuffer);
          } else {
            lastRead = mRecord.read(readBuffer, 0, samplesPerBuffer - readCount);
            if (lastRead >= 0) {
              System.arraycopy(readBuffer, 0, sampledData, readCount, lastRead);
            }
            readCount += lastRead;
          }

          // A short but valid read sleeps 10 ms before reading the rest. A negative result from
          // either read falls through to restarting the record and refilling from empty.
          if (readCount >= 0 && lastRead >= 0) {
            if (readCount != samplesPerBuffer) {
              profiling_end = System.currentTimeMillis();
              OLog.v("Recorder", "Read " + readCount + " cost time: " + (profiling_end - profiling_begin));
              try {
                Thread.sleep(10);
              } catch (InterruptedException e) {
                OLog.e(TAG, "Unable to sleep");
              }
            }
            continue;
          }

          OLog.e(TAG, "Something wrong with read, restart the audio recorder!");
          mRecord.stop();
          mRecord.startRecording();
          readCount = 0;
          lastRead = 0;
        }

        // After the inner loop, a short count only happens when reading was stopped or the record
        // was released. Such a buffer is dropped when it is empty or when recording is enabled.
        if (readCount != samplesPerBuffer && (readCount <= 0 || enable_flag)) {
          OLog.e(TAG, "audioRecord.read-error: " + readCount);
          continue;
        } else if (enable_flag || muteCount == 0) {
          // With muteCount 1400 and 160-sample buffers, eight whole buffers are discarded while
          // the count falls through 1240 and 1080 down to 120. The ninth buffer has its first 120
          // samples zeroed and is sent.
          if (muteCount > 0) {
            OLog.v(TAG, "buffer cleared due to muteCount = " + muteCount + " sample = "
                    + samplesPerBuffer);
            if (muteCount < samplesPerBuffer) {
              Arrays.fill(sampledData, 0, muteCount, (short) 0);
              muteCount = 0;
            } else {
              muteCount -= samplesPerBuffer;
              if (muteCount < 0) {
                muteCount = 0;
                OLog.v(TAG, "muteCount cleared!!");
              }
            }
          } else if (!enable_flag) {
            // While disabled and no longer muting, silence of the same length is sent instead of
            // microphone audio.
            Arrays.fill(sampledData, 0, readCount, (short) 0);
          }
          // if incomming buffer is not full sample, pad it by 0;
          if (muteCount == 0) {
            if (readCount < samplesPerBuffer) {
              Arrays.fill(sampledData, readCount, samplesPerBuffer - 1, (short) 0);
              readCount = samplesPerBuffer;
            }

            if (packetCount == 0) {
              OLog.v("OMICRON_INT_KPI", "AUDIO_RECORDER_SENDING_FIRST_PCM_SAMPLE_TO_NATIVE");
            }
            OLog.v(TAG, "Sending out " + packetCount + "th packet pcm to Native!!");
            mMDTAudioSystem.recordedDataReady(sampledData, readCount);
            packetCount++;
          }
        }
        readCount = 0;
      }
    }
  }

}
