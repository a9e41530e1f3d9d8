/*
 * Nullable employee fields as received; TaskEmployeeResponse copies them into a TaskEmployee.
 */
package com.motorola.ptt.monitoring.remote

data class EmployeeResponse(
    var name: String? = null,
    var ufmi: String? = null,
    var photoUrl: String? = null
)
