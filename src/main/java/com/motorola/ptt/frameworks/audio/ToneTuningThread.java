/*
 * Runs a tone tuning pass on its own thread. It waits the operator setup delay, then starts each
 * tone named in the alertTones_tuning resource array in order and waits the gap between tones.
 * Only tone ID 26 is stopped explicitly.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

public class ToneTuningThread extends Thread {

    public static final String TAG = ToneTuningThread.class.getSimpleName();
    /**
     * Both delays are in milliseconds; the two-argument constructor replaces these defaults with
     * osd and gbt.
     */
    private int operator_setup_delay = 5000; // default value in millisec
    private int gap_between_tones = 10000; // default value in millisec
    private final Context mContext =
            MainApp.getInstance().getApplicationContext();

    public ToneTuningThread() {
        super("ToneTuning");
        // Default constructor
    }

    public ToneTuningThread(int osd, int gbt) {
        super("ToneTuning");
        OLog.d(TAG, "ToneTuningThread(): " + "osd = " + osd + ", gbt = " + gbt);
        operator_setup_delay = osd;
        gap_between_tones = gbt;

    }

    @Override
    public void run() {
        try {
            OLog.d(TAG, "tonetuningthread run():");
            Thread.sleep(operator_setup_delay);
            String[] alertTones =
                    mContext.getResources().getStringArray(
                            R.array.alertTones_tuning);
            for (int x = 0; x < alertTones.length; x++) {
                int id = PttTonePlayer.getToneIDForName(alertTones[x]);
                PttTonePlayer.startTone(id);
                try {
                    // Only tone ID 26 is stopped, after half the gap, and the loop then moves on
                    // without waiting the other half.
                    if (id >= 26
                            && id <= 26) {
                        Thread.sleep(gap_between_tones / 2);
                        PttTonePlayer.stopTone();
                    } else {
                        Thread.sleep(gap_between_tones);
                    }
                } catch (Exception e) {
                    OLog.w(TAG, "Fail to play tone for tuning", e);
                }
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to play tone for tuning", e);
        }
    }
}
