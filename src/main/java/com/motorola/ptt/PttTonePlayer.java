package com.motorola.ptt;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Tone player.
 */
public class PttTonePlayer {
  /** The MDTAUDIOSYSTEM. */
  private static MDTAudioSystem mMDTAudioSystem = null;

  /* Tone Definition */
  /** Constant "TONE_CA_ACK_RCVD". */
  public static final int TONE_CA_ACK_RCVD = 0;
  /** Constant "TONE_CA_NO_ACK_RCVD". */
  public static final int TONE_CA_NO_ACK_RCVD = 1;
  /** Constant "TONE_CA_SENT". */
  public static final int TONE_CA_SENT = 2;
  /** Constant "TONE_CLEAR_TO_SEND". */
  public static final int TONE_CLEAR_TO_SEND = 3;
  /** Constant "TONE_DISPATCH_SYSTEM_BUSY". */
  public static final int TONE_DISPATCH_SYSTEM_BUSY = 4;
  /** Constant "TONE_PC_RCVD". */
  public static final int TONE_PC_RCVD = 6;
  /** Constant "TONE_PROP_NACK". */
  public static final int TONE_PROP_NACK = 7;
  /** Constant "TONE_REJECT". */
  public static final int TONE_REJECT = 8;
  /** Constant "TONE_TALK_PERMIT". */
  public static final int TONE_TALK_PERMIT = 9;
  /** Constant "TONE_VN_RECORD". */
  public static final int TONE_VN_RECORD = 11;
  /** Constant "TONE_CA_STYLE_1". */
  public static final int TONE_CA_STYLE_1 = 12;

  /** Constant "TAG". */
  private static final String TAG = "PttTonePlayer";

  /**
   * Initializes the PttTonePlayer instance.
   */
  public static void init() {
    // Must run before any other method. Every method uses mMDTAudioSystem without a null check, so
    // calls before init or after destroy throw NullPointerException. startTone is the exception,
    // because it catches that and logs it.
    mMDTAudioSystem = MDTAudioSystem.getInstance();

  }

  /**
   * Destroy PTT tone player.
   */
  public static void destroy() {
    // The tone is stopped before the reference is cleared, because stopTone needs the reference.
    stopTone();
    mMDTAudioSystem = null;
  }

  /**
   * Start Tone.
   * 
   * @param mToneId
   *          The mToneId to set.
   */
  public static void startTone(int mToneId) {
    // Failures are logged, not thrown, so a tone error never breaks the caller's flow.
    try {
      mMDTAudioSystem.startTone(mToneId);
    } catch (Exception e) {
      OLog.e(TAG, e.toString(), e);
    }
  }
  
  /**
   * Stop Tone.
   */
  public static void stopTone() {
    mMDTAudioSystem.stopTone();
  }

  /**
   * Load Tone Tuning
   */
  public static void loadToneTuningData() {
    mMDTAudioSystem.loadToneTuningData();
  }

  /**
   * Load Equalization Values
   */
  public static void loadEQValues() {
    mMDTAudioSystem.loadEQValues();
  }

  /**
   * Get Tone ID for Tone Name
   */
  public static int getToneIDForName(String toneName) {
    return mMDTAudioSystem.getToneIDForName(toneName);
  }
}
