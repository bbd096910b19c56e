/*
 * Client-side spam checks. One part is a sliding-window rate limiter with a link-pattern check for
 * outgoing messages. The other scores a report's category and text into a triage level. Both share
 * one URL regex, and the timestamp list is process-wide state.
 */
package com.example.data.repository

import com.example.data.model.ReportCategory

object AntiSpamEngine {
    // In-memory rate tracker (resets on app death)
    private val recentMessageTimestamps = mutableListOf<Long>()
    private val suspiciousUrlRegex = "(free-nitro|claim-reward|verify-wallet|dl-gift|bit\\.ly|tinyurl)".toRegex(RegexOption.IGNORE_CASE)

    @Synchronized
    fun checkAndRecordOutgoingMessage(
        text: String,
        maxPerWindow: Int = 12,
        windowMs: Long = 10_000L,
        nowMs: Long = System.currentTimeMillis()
    ): Pair<Boolean, String?> {
        // Purge outdated timestamps
        recentMessageTimestamps.removeAll { nowMs - it > windowMs }

        // Refused sends return before being recorded, so they don't add to the window.
        if (recentMessageTimestamps.size >= maxPerWindow) {
            return false to "You're sending messages too quickly. Pause for a few seconds."
        }

        // Add sending timestamp
        recentMessageTimestamps.add(nowMs)

        // Check for phishing link
        if (suspiciousUrlRegex.containsMatchIn(text)) {
            // The timestamp is already recorded at this point, so a blocked message still counts
            // toward the rate limit.
            return false to "Message blocked for containing high-risk phishing patterns."
        }

        return true to null
    }

    fun assessReportRisk(
        category: ReportCategory,
        reason: String,
        evidenceSnippet: String?
    ): ReportTriageAssessment {
        // Null evidence becomes an empty string so both texts are scanned in one pass.
        val combinedText = "$reason ${evidenceSnippet ?: ""}"
        
        val baseScore = when (category) {
            ReportCategory.SCAM -> 72
            ReportCategory.IMPERSONATION -> 66
            ReportCategory.HARASSMENT -> 64
            ReportCategory.INAPPROPRIATE_CONTENT -> 58
            ReportCategory.SPAM -> 50
            ReportCategory.OTHER -> 35
        }
        
        // For example, SCAM 72 plus a matching link (+20) gives 92, and OTHER 35 plus "otp" (+15)
        // gives 50.
        var riskScore = baseScore
        if (suspiciousUrlRegex.containsMatchIn(combinedText)) {
            riskScore += 20
        }
        
        // Security/Credential leak indicators
        if (combinedText.contains("otp", ignoreCase = true) || combinedText.contains("password", ignoreCase = true)) {
            riskScore += 15
        }
        
        // The highest raw sum, 72+20+15=107, is clamped to 99.
        val finalScore = riskScore.coerceIn(10, 99)
        val riskLevel = when {
            finalScore >= 80 -> "HIGH_RISK_HUMAN_REVIEW"
            finalScore >= 55 -> "MODERATE_RISK_QUEUE"
            else -> "LOW_RISK_TRIAGE"
        }
        
        val recommendedAction = when {
            finalScore >= 80 -> "Temporary messaging hold pending human moderator review"
            finalScore >= 55 -> "Moderator verification & potential warning"
            else -> "Log and monitor"
        }
        
        // The hold flag uses its own cutoff of 50, separate from the 55 and 80 level cutoffs.
        return ReportTriageAssessment(
            label = riskLevel,
            severityScore = finalScore,
            recommendedAction = recommendedAction,
            shouldOpenCase = finalScore >= 50
        )
    }
}
