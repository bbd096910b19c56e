/*
 * Holds one report's triage result, including whether to open a case.
 */
package com.example.data.repository

data class ReportTriageAssessment(
    val label: String,
    val severityScore: Int,
    val recommendedAction: String,
    val shouldOpenCase: Boolean
)
