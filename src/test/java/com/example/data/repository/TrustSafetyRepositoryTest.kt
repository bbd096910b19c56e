/*
 * Covers TrustSafetyRepository on its own Firestore: reports and the moderation cases they open,
 * warnings, feature restrictions and suspensions, appeals, staff roles, platform settings and the
 * phone-auth profile. signInTestAccount switches the current account to act as user, reporter or
 * staff. The DlStaffRole argument decides whether a staff action is allowed, and too low a role
 * gives a failed Result, in some calls a SecurityException. Enforcement read back through
 * observeMyEnforcement is checked with an explicit time, so expiry is tested without waiting.
 */
package com.example.data.repository

import com.example.data.model.AppealStatus
import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlRestrictionDuration
import com.example.data.model.DlStaffRole
import com.example.data.model.PlatformRuntimeSettings
import com.example.data.model.ReportCategory
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrustSafetyRepositoryTest {
    /**
     * A new UUID per instance keeps reports, cases and appeals from other tests out of the
     * single() assertions.
     */
    private val repo = TrustSafetyRepository(FirebaseFirestore.getInstance("trust-${UUID.randomUUID()}"))

    @Test
    fun reportGetsItsRiskAndOpensACase() = runBlocking {
        // The offender is signed in only to obtain a uid. The reporter, signed in last, is the
        // current user submitting.
        val offender = signInTestAccount("offender@mail.example")
        signInTestAccount("reporter@mail.example")

        // A scam report with chat and message context scores 92 and is labelled for human review,
        // which opens a case at once.
        val risky = repo.submitDetailedReport(offender, "MESSAGE", ReportCategory.SCAM, "Sent me a claim-reward link", chatId = "c1", messageId = "m1").getOrThrow()
        assertEquals("HIGH_RISK_HUMAN_REVIEW", risky.label)
        assertEquals(92, risky.severityScore)
        // A mild OTHER report gets no automatic case.
        val calm = repo.submitDetailedReport(offender, "USER", ReportCategory.OTHER, "Odd profile name").getOrThrow()
        assertFalse(calm.shouldOpenCase)
        // The two-letter description "no" fails where the longer ones above pass.
        assertTrue(repo.submitDetailedReport(offender, "USER", ReportCategory.OTHER, "no").isFailure)

        val reports = repo.observeReports().first()
        val riskyReport = reports.single { it.category == "SCAM" }
        assertEquals(92, riskyReport.severityScore)
        // So far only the risky report has a case. The case holds just that report id, is linked
        // back from the report and has HIGH priority.
        val case = repo.observeModerationCases().first().single()
        assertEquals(listOf(riskyReport.id), case.reportIds)
        assertEquals(riskyReport.caseId, case.id)
        assertEquals("HIGH", case.priority)

        // The low-risk report gets its case only when a moderator opens one.
        val calmReport = reports.single { it.category == "OTHER" }
        assertNull(calmReport.caseId)
        // A support agent may not open cases. The call fails with SecurityException and adds none,
        // so the count below reaches only two.
        assertTrue(repo.createModerationCaseFromReport(calmReport, DlStaffRole.SUPPORT_AGENT).exceptionOrNull() is SecurityException)
        signInTestAccount("moderator@mail.example")
        // Opening by hand links the case to the report, moves the report to IN_REVIEW and records
        // a CASE_OPENED action. The automatic case recorded no action, since the list holds only
        // this one.
        val caseId = repo.createModerationCaseFromReport(calmReport, DlStaffRole.MODERATOR).getOrThrow()
        val opened = repo.observeReports().first().single { it.id == calmReport.id }
        assertEquals(caseId, opened.caseId)
        assertEquals("IN_REVIEW", opened.status)
        assertEquals(2, repo.observeModerationCases().first().size)
        assertEquals("CASE_OPENED", repo.observeModerationActions().first().single().actionType)
    }

    @Test
    fun warningIsObservedByItsUserAndAcknowledged() = runBlocking {
        val user = signInTestAccount("warned@mail.example")
        signInTestAccount("moderator@mail.example")
        // SUPPORT_AGENT cannot issue warnings, but MODERATOR can.
        assertTrue(repo.issueWarning(user, "SPAM", "Bulk invites", "Stop mass invites", "MEDIUM", "Mod", DlStaffRole.SUPPORT_AGENT).isFailure)
        repo.issueWarning(user, "SPAM", "Bulk invites", "Stop mass invites", "MEDIUM", "Mod", DlStaffRole.MODERATOR).getOrThrow()

        // Switch back to the warned user to read their own warnings and enforcement record.
        signInTestAccount("warned@mail.example")
        val warning = repo.observeMyWarnings(user).first().single()
        assertEquals("Bulk invites", warning.title)
        assertFalse(warning.acknowledged)
        // The warning also updates the enforcement record: status WARNING_ISSUED and a warning
        // count of 1.
        val enforcement = repo.observeMyEnforcement(user).first()!!
        assertEquals(DlAccountStatus.WARNING_ISSUED.name, enforcement.accountStatus)
        assertEquals(1, enforcement.warningCount)

        // Acknowledging sets the flag and a positive timestamp.
        repo.acknowledgeWarning(warning.id).getOrThrow()
        val acknowledged = repo.observeMyWarnings(user).first().single()
        assertTrue(acknowledged.acknowledged)
        assertTrue(acknowledged.acknowledgedAtEpochMs > 0)
    }

    @Test
    fun restrictionBlocksTheFeatureUntilItExpires() = runBlocking {
        val user = signInTestAccount("restricted@mail.example")
        signInTestAccount("moderator@mail.example")
        // MESSAGING_RESTRICTED for H1, with only SEND_DM in the feature set.
        repo.applyEnforcement(user, DlAccountStatus.MESSAGING_RESTRICTED, setOf(DlFeatureRestriction.SEND_DM), DlRestrictionDuration.H1, 0, "SPAM", "Spam DMs", DlStaffRole.MODERATOR, false).getOrThrow()

        // now is taken after the call, so it falls inside the restriction's hour.
        val now = System.currentTimeMillis()
        val enforcement = repo.observeMyEnforcement(user).first()!!
        assertTrue(enforcement.isFeatureBlocked(DlFeatureRestriction.SEND_DM, now))
        assertFalse(enforcement.isFeatureBlocked(DlFeatureRestriction.SEND_MEDIA, now))
        // now plus 3,601,000 ms is one second past the hour, when SEND_DM must be free again.
        assertFalse(enforcement.isFeatureBlocked(DlFeatureRestriction.SEND_DM, now + 3_601_000L))
        val restriction = repo.observeMyRestrictions(user).first().single()
        // SEND_DM is stored under the feature key dm, and the enforcement record points at this
        // restriction through lastEnforcementId.
        assertEquals(listOf("dm"), restriction.features)
        assertEquals(restriction.id, enforcement.lastEnforcementId)

        // A permanent ban needs a senior role and the human confirmation.
        val permanent = { role: DlStaffRole, confirmed: Boolean ->
            runBlocking { repo.applyEnforcement(user, DlAccountStatus.PERM_SUSPENDED, emptySet(), DlRestrictionDuration.PERMANENT, 0, "SCAM", "Fraud", role, confirmed) }
        }
        // MODERATOR fails even when confirmed, and SENIOR_MODERATOR fails unconfirmed.
        assertTrue(permanent(DlStaffRole.MODERATOR, true).isFailure)
        assertTrue(permanent(DlStaffRole.SENIOR_MODERATOR, false).isFailure)
        permanent(DlStaffRole.SENIOR_MODERATOR, true).getOrThrow()
        // A year later, 365 days of 86,400,000 ms each, the permanent suspension still holds.
        assertTrue(repo.observeMyEnforcement(user).first()!!.isGloballySuspended(now + 365L * 86_400_000L))

        // ACTIVE lifts everything.
        repo.applyEnforcement(user, DlAccountStatus.ACTIVE, emptySet(), DlRestrictionDuration.H1, 0, "CLEARED", "Reviewed", DlStaffRole.MODERATOR, false).getOrThrow()
        // Checked both ways: no blocked features on the enforcement record and no active
        // restriction document, including the earlier SEND_DM one.
        assertTrue(repo.observeMyEnforcement(user).first()!!.activeBlockedFeatures(now).isEmpty())
        assertTrue(repo.observeMyRestrictions(user).first().none { it.active })
    }

    @Test
    fun appealIsSubmittedAskedForInformationAnsweredAndReviewed() = runBlocking {
        val user = signInTestAccount("appellant@mail.example")
        val enforcer = signInTestAccount("enforcer@mail.example")
        // The returned restriction id is what the appeal targets. enforcer is named in the appeal
        // as the account that applied it.
        val restrictionId = repo.applyEnforcement(user, DlAccountStatus.MEDIA_RESTRICTED, setOf(DlFeatureRestriction.SEND_MEDIA), DlRestrictionDuration.D7, 0, "NSFW", "Media", DlStaffRole.MODERATOR, false).getOrThrow()

        signInTestAccount("appellant@mail.example")
        // Only 0 as the last argument is accepted here, and the stored appeal then has
        // attemptNumber 1.
        assertTrue(repo.submitAppeal(restrictionId, enforcer, "That photo was mine to share", 3).isFailure)
        repo.submitAppeal(restrictionId, enforcer, "That photo was mine to share", 0).getOrThrow()
        var appeal = repo.observeMyAppeals(user, false).first().single()
        assertEquals(AppealStatus.SUBMITTED.name, appeal.status)
        assertEquals(1, appeal.attemptNumber)

        signInTestAccount("enforcer@mail.example")
        // The account that applied the restriction may not review its appeal, even as
        // SENIOR_MODERATOR, so a separate reviewer signs in.
        assertTrue(repo.reviewAppeal(appeal, AppealStatus.APPROVED, "ok", DlStaffRole.SENIOR_MODERATOR).exceptionOrNull() is SecurityException)
        signInTestAccount("reviewer@mail.example")
        // Requesting information sets the appeal to INFO_REQUESTED, visible in the staff-wide
        // list.
        repo.reviewAppeal(appeal, AppealStatus.INFO_REQUESTED, "Who took the photo?", DlStaffRole.MODERATOR).getOrThrow()
        assertEquals(AppealStatus.INFO_REQUESTED.name, repo.observeAllAppeals().first().single().status)

        signInTestAccount("appellant@mail.example")
        // The appellant's answer moves the appeal to UNDER_REVIEW and stores the text.
        repo.provideAppealAdditionalInfo(appeal.id, "I took it myself").getOrThrow()
        appeal = repo.observeMyAppeals(user, false).first().single()
        assertEquals(AppealStatus.UNDER_REVIEW.name, appeal.status)
        assertEquals("I took it myself", appeal.additionalInfo)

        signInTestAccount("reviewer@mail.example")
        // Approval lifts the restriction: it turns inactive, SEND_MEDIA is free and the account
        // returns to ACTIVE.
        repo.reviewAppeal(appeal, AppealStatus.APPROVED, "Own content", DlStaffRole.MODERATOR).getOrThrow()
        assertEquals(AppealStatus.APPROVED.name, repo.observeMyAppeals(user, true).first().single().status)
        assertFalse(repo.observeMyRestrictions(user).first().single().active)
        val enforcement = repo.observeMyEnforcement(user).first()!!
        assertFalse(enforcement.isFeatureBlocked(DlFeatureRestriction.SEND_MEDIA))
        assertEquals(DlAccountStatus.ACTIVE.name, enforcement.accountStatus)

        // Approving the appeal of an older restriction leaves a newer one on the same feature in force.
        signInTestAccount("enforcer@mail.example")
        // Two SEND_MEDIA restrictions: the older lasts an hour and the newer lasts D7.
        val older = repo.applyEnforcement(user, DlAccountStatus.MEDIA_RESTRICTED, setOf(DlFeatureRestriction.SEND_MEDIA), DlRestrictionDuration.H1, 0, "NSFW", "Media", DlStaffRole.MODERATOR, false).getOrThrow()
        repo.applyEnforcement(user, DlAccountStatus.MEDIA_RESTRICTED, setOf(DlFeatureRestriction.SEND_MEDIA), DlRestrictionDuration.D7, 0, "NSFW", "Media again", DlStaffRole.MODERATOR, false).getOrThrow()
        signInTestAccount("appellant@mail.example")
        val second = repo.submitAppeal(older, enforcer, "The first one was a mistake", 0).getOrThrow()
        signInTestAccount("reviewer@mail.example")
        repo.reviewAppeal(repo.observeAllAppeals().first().single { it.id == second }, AppealStatus.APPROVED, "Mistake", DlStaffRole.MODERATOR).getOrThrow()
        // Without a time argument, SEND_MEDIA still reads blocked, held by the newer restriction.
        assertTrue(repo.observeMyEnforcement(user).first()!!.isFeatureBlocked(DlFeatureRestriction.SEND_MEDIA))
    }

    @Test
    fun staffRolesPlatformSettingsAndPhoneProfile() = runBlocking {
        // The target's uid is taken first, then the admin signs in to act on it.
        val target = signInTestAccount("agent@mail.example")
        signInTestAccount("admin@mail.example")
        // No role record exists before assignment, so the flow emits null.
        assertNull(repo.observeStaffRole(target).first())
        // A MODERATOR cannot assign roles, and an ADMIN cannot grant SUPER_ADMIN. An ADMIN
        // granting SUPPORT_AGENT succeeds.
        assertTrue(repo.assignStaffRole(target, "Agent", "agent@mail.example", DlStaffRole.SUPPORT_AGENT, DlStaffRole.MODERATOR).isFailure)
        assertTrue(repo.assignStaffRole(target, "Agent", "agent@mail.example", DlStaffRole.SUPER_ADMIN, DlStaffRole.ADMIN).isFailure)
        repo.assignStaffRole(target, "Agent", "agent@mail.example", DlStaffRole.SUPPORT_AGENT, DlStaffRole.ADMIN).getOrThrow()
        val record = repo.observeStaffRole(target).first()!!
        assertEquals(DlStaffRole.SUPPORT_AGENT, DlStaffRole.fromRaw(record.role))
        assertTrue(record.active)

        // With nothing saved, settings come back with the default limit of 12 per 10 seconds.
        assertEquals(12, repo.observePlatformSettings().first().rateLimitMaxPer10s)
        // MODERATOR may not save settings, but ADMIN may.
        assertTrue(repo.savePlatformSettings(PlatformRuntimeSettings(rateLimitMaxPer10s = 30), DlStaffRole.MODERATOR).isFailure)
        repo.savePlatformSettings(PlatformRuntimeSettings(rateLimitMaxPer10s = 30, maintenanceMode = true), DlStaffRole.ADMIN).getOrThrow()
        val settings = repo.observePlatformSettings().first()
        assertEquals(30, settings.rateLimitMaxPer10s)
        assertTrue(settings.maintenanceMode)
        // Both the role assignment and the settings save are audited. A set ignores order and
        // repeats.
        assertEquals(setOf("STAFF_ROLE_ASSIGNED", "PLATFORM_SETTINGS"), repo.observeAuditLogs().first().map { it.action }.toSet())

        val me = signInTestAccount("phone@mail.example")
        // Opting in to WhatsApp fails until a phone-auth profile exists.
        assertTrue(repo.updateWhatsAppOptIn(true).isFailure)
        // Saving a LINKED profile logs a PHONE_LINKED security event whose target is masked, so
        // the digits 1234 do not appear in it.
        repo.savePhoneAuthProfile("+94771234567", "LK", "+94", "FIREBASE_SMS", "LINKED", false).getOrThrow()
        repo.updateWhatsAppOptIn(true).getOrThrow()
        val profile = repo.observePhoneAuthProfile(me).first()!!
        assertEquals("+94771234567", profile.phoneE164)
        assertTrue(profile.whatsappOptIn)
        val event = repo.observeAuthSecurityEvents(me, false).first().single()
        assertEquals("PHONE_LINKED", event.eventType)
        assertFalse(event.maskedTarget.contains("1234"))
        // The staff-wide view, with null and true, returns the same single event.
        assertNotNull(repo.observeAuthSecurityEvents(null, true).first().singleOrNull())
    }
}
