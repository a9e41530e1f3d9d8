/*
 * Spinner positions map to these constants by ordinal, so MAIN must stay first and CROSS second.
 */
package com.motorola.ptt.report.model

/**
 * Which axis of the report's matrix the rows are taken from.
 */
enum class ReportAxisSelected {
    MAIN,
    CROSS
}
