/*
 * Bundles Feature entries with an employee id and two evidence URLs.
 */
package com.motorola.ptt.schedule

data class Features(
    var features: List<Feature>,
    var employeeId: Long,
    var evidencesTaskUrl: String,
    var evidencesActivityUrl: String
)
