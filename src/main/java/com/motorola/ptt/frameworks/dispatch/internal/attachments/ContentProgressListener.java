package com.motorola.ptt.frameworks.dispatch.internal.attachments;

/**
 * ContentDownloader calls onProgressFinished once per download attempt, whatever the outcome.
 */
public interface ContentProgressListener {
    /**
     * Called whenever there is an update to the transfer progress.
     * 
     * @param percent The transfer progress.
     */
    void onProgressUpdate(int percent);

    /**
     * Called whenever the transfer is finished.
     */
    void onProgressFinished();
}
