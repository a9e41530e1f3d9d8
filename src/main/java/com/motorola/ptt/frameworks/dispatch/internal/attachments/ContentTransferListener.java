/*
 * Callbacks through which a ContentTransfer reports its state; start() calls finished, paused,
 * aborted or failed exactly once, from its worker thread.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

interface ContentTransferListener {
    void onTransferStarted(ContentTransfer transfer);

    void onTransferFailed(ContentTransfer transfer, TransferResult result);

    void onTransferFinished(ContentTransfer transfer);

    void onTransferPaused(ContentTransfer transfer);

    void onTransferAborted(ContentTransfer transfer);

    void onFileCreated(ContentTransfer transfer);
}
