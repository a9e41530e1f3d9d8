/*
 * Outcomes an attachment transfer can end with: success, pause, abort, or a kind of failure.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

enum TransferResult {

    NETWORK_ERROR,
    INSUFFICIENT_STORAGE,
    MEDIA_NOT_AVAILABLE,
    HANDSHAKE_ERROR,
    FATAL_ERROR,
    SUCCESS,
    PAUSED,
    ABORTED
}
