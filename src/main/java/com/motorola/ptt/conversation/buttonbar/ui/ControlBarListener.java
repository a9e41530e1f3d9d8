package com.motorola.ptt.conversation.buttonbar.ui;

/**
 * Base type of the listeners that a {@link TwoButtonsControlBar} reports user actions to.
 */
public interface ControlBarListener {
}
