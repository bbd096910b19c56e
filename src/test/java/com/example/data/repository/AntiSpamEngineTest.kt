/*
 * Checks AntiSpamEngine's report scoring and its outgoing-message limiter. assessReportRisk adds
 * text signals to a base score for each ReportCategory, then maps the score to a label and a
 * decision on opening a case. checkAndRecordOutgoingMessage records each call at the given time
 * and returns a pair: an allowed flag and a refusal message.
 */
package com.example.data.repository

import com.example.data.model.ReportCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AntiSpamEngineTest {
    @Test
    fun reportRiskAddsLinkAndCredentialSignalsToTheCategoryBase() {
        // A shortened link and an OTP request both add to the SCAM base, giving 99 and the
        // high-risk label.
        val scam = AntiSpamEngine.assessReportRisk(ReportCategory.SCAM, "Sent a bit.ly link asking for my OTP", null)
        assertEquals(99, scam.severityScore)
        assertEquals("HIGH_RISK_HUMAN_REVIEW", scam.label)
        assertTrue(scam.shouldOpenCase)

        val harassment = AntiSpamEngine.assessReportRisk(ReportCategory.HARASSMENT, "Keeps insulting me", null)
        assertEquals(64, harassment.severityScore)
        assertEquals("MODERATE_RISK_QUEUE", harassment.label)

        // The credential signal is also read from the third argument, raising OTHER to 50. That
        // score keeps the low label but opens a case, while the same report without that text does
        // not.
        val other = AntiSpamEngine.assessReportRisk(ReportCategory.OTHER, "Odd name", "asked for my password")
        assertEquals(50, other.severityScore)
        assertEquals("LOW_RISK_TRIAGE", other.label)
        assertTrue(other.shouldOpenCase)
        assertFalse(AntiSpamEngine.assessReportRisk(ReportCategory.OTHER, "Odd name", null).shouldOpenCase)
    }

    @Test
    fun outgoingMessagesAreRateLimitedPerWindow() {
        // A fixed start time makes the window arithmetic independent of the real clock.
        val start = 5_000_000_000_000L
        // Three sends, one millisecond apart, fill a window of three.
        repeat(3) { assertTrue(AntiSpamEngine.checkAndRecordOutgoingMessage("hi", maxPerWindow = 3, nowMs = start + it).first) }
        val refused = AntiSpamEngine.checkAndRecordOutgoingMessage("hi", maxPerWindow = 3, nowMs = start + 3)
        assertFalse(refused.first)
        assertEquals("You're sending messages too quickly. Pause for a few seconds.", refused.second)
        // Twenty seconds later, the earlier sends no longer count against the limit.
        assertTrue(AntiSpamEngine.checkAndRecordOutgoingMessage("hi", maxPerWindow = 3, nowMs = start + 20_000).first)

        val phishing = "claim-reward " + "x".repeat(2000)
        // A 2000-character padded message containing the claim-reward phrase is refused.
        assertFalse(AntiSpamEngine.checkAndRecordOutgoingMessage(phishing, nowMs = start + 40_000).first)
    }
}
