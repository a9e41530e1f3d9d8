/*
 * Wraps one optional ErrorResponse in its error field, defaulting to null.
 */
package com.motorola.ptt.report.remote

data class ReportErrorBody (
    var error: ErrorResponse? = null)
