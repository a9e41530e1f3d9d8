/*
 * Adds an answer callback to the inherited hang-up callback.
 */
package com.motorola.ptt.fd.ui;

public interface FullDuplexAnswerListener extends FullDuplexControlListener {

    void onAnswerClicked();
}
