/*
 * Holds the trust-and-safety and support state for the chat screens, and turns user and staff
 * actions into coroutines launched on the caller's scope. Each public StateFlow comes from
 * safeState. Most staff-only streams are keyed off staffRoleState through transformLatest, so a
 * role change swaps the underlying repository subscription. The ticket message and note streams
 * follow _activeTicketId, which selectTicket sets. The synchronous checks read the current values
 * of myEnforcementState and platformSettingsState. Every action method returns without doing
 * anything when its repository is null. Otherwise it launches a top-level action function and
 * passes this coordinator along.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdminAuditLog
import com.example.data.model.AppealRecord
import com.example.data.model.AppealStatus
import com.example.data.model.AuthSecurityEvent
import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlRestrictionDuration
import com.example.data.model.DlStaffRole
import com.example.data.model.HelpArticle
import com.example.data.model.ModerationActionRecord
import com.example.data.model.ModerationCase
import com.example.data.model.ModerationReport
import com.example.data.model.PhoneAuthProfile
import com.example.data.model.PlatformRuntimeSettings
import com.example.data.model.ReportCategory
import com.example.data.model.StaffRoleRecord
import com.example.data.model.SupportAgentRecord
import com.example.data.model.SupportCategory
import com.example.data.model.SupportInternalNote
import com.example.data.model.SupportPriority
import com.example.data.model.SupportTicket
import com.example.data.model.SupportTicketMessage
import com.example.data.model.SupportTicketStatus
import com.example.data.model.UserEnforcement
import com.example.data.model.UserRestrictionRecord
import com.example.data.model.UserWarning
import com.example.data.model.WhatsAppConfiguration
import com.example.data.model.WhatsAppMessageEvent
import com.example.data.repository.AntiSpamEngine
import com.example.data.repository.SupportRepository
import com.example.data.repository.TrustSafetyRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Trust/Safety and Support state for the chat screens, run in the caller's scope.
 *
 * - Every stream starts from its initial (null/empty/default) value.
 * - A failing stream falls back to its initial value instead of crashing
 *   the messaging experience.
 */
class DlChatV6Coordinator(
    private val scope: CoroutineScope,
    internal val currentUserId: String,
    isLegacyAdminUser: Boolean,
    trustSafetyRepository: TrustSafetyRepository?,
    supportRepository: SupportRepository?,
    reportError: (String) -> Unit
) {
    internal val isBootstrapAdmin = isLegacyAdminUser
    internal val trustSafetyRepo = trustSafetyRepository
    internal val supportRepo = supportRepository
    internal val onBanner = reportError

    /**
     * Wraps a repository flow so that an upstream exception is reported twice (a short tag
     * message, then the throwable) and replaced by one emission of initial. The same initial value
     * is also the StateFlow's starting value. Because catch ends the source after emitting, the
     * state keeps that fallback value once a failure happens. With WhileSubscribed(5_000), the
     * upstream stays collected for five seconds after the last subscriber leaves.
     */
    private fun <T> safeState(source: Flow<T>, tag: String, initial: T): StateFlow<T> =
        source
            .catch { throwable ->
                DlReliability.report("V6 state stream recovered: $tag")
                DlReliability.reportThrowable(throwable, "V6 $tag")
                emit(initial)
            }
            .stateIn(scope, SharingStarted.WhileSubscribed(5_000), initial)

    /**
     * An active record's role text must match an enum name exactly: "SUPER_ADMIN" resolves, but
     * "super_admin", any unknown text or an inactive record becomes USER. A bootstrap admin is
     * raised to SUPER_ADMIN (DlChatV6CoordinatorStaffRoleCollector).
     */
    val staffRoleState: StateFlow<DlStaffRole> = safeState(DlChatV6CoordinatorStaffRoleFlow(trustSafetyRepo?.observeStaffRole(currentUserId) ?: flowOf(null), this), "StaffRole", if (isBootstrapAdmin) DlStaffRole.SUPER_ADMIN else DlStaffRole.USER)

    /**
     * A null here means "no enforcement on record". checkFeatureAllowed and restrictionNoticeFor
     * treat that as everything allowed.
     */
    val myEnforcementState: StateFlow<UserEnforcement?> =
        safeState(trustSafetyRepo?.observeMyEnforcement(currentUserId) ?: flowOf(null), "MyEnforcement", null)

    val myWarningsState: StateFlow<List<UserWarning>> =
        safeState(trustSafetyRepo?.observeMyWarnings(currentUserId) ?: flowOf(emptyList()), "MyWarnings", emptyList())

    val myRestrictionsState: StateFlow<List<UserRestrictionRecord>> =
        safeState(trustSafetyRepo?.observeMyRestrictions(currentUserId) ?: flowOf(emptyList()), "MyRestrictions", emptyList())

    /**
     * The list is filtered by currentUserId with false as the second argument. submitAppeal counts
     * entries from this snapshot before launching.
     */
    val myAppealsState: StateFlow<List<AppealRecord>> =
        safeState(trustSafetyRepo?.observeMyAppeals(currentUserId, false) ?: flowOf(emptyList()), "MyAppeals", emptyList())

    /**
     * These are the current user's own tickets. The staff-wide view comes from allTicketsState,
     * which asks with a null user and true.
     */
    val myTicketsState: StateFlow<List<SupportTicket>> =
        safeState(supportRepo?.observeTickets(currentUserId, false) ?: flowOf(emptyList()), "MyTickets", emptyList())

    /**
     * Combining with flowOf(Unit) just re-emits each role, so the articles re-query whenever
     * staffRoleState changes. transformLatest cancels the previous article subscription.
     */
    val helpArticlesState: StateFlow<List<HelpArticle>> =
        safeState(
            combine(staffRoleState, flowOf(Unit)) { role, _ -> role }
                .transformLatest { role ->
                    val roleName = runCatching { role.name }
                        .getOrElse {
                            // If reading the role name throws, the query falls back to the USER
                            // name rather than failing the stream.
                            DlReliability.reportThrowable(it, "V6 HelpArticles role")
                            DlStaffRole.USER.name
                        }
                    // The built-in article list is used in three places: when supportRepo is null,
                    // when the repository flow throws (the inner catch), and as the initial value.
                    // So the help screen is never empty because of the backend.
                    emitAll(
                        supportRepo?.observeHelpArticles(roleName)
                            ?.catch { throwable ->
                                DlReliability.report("V6 HelpArticles stream recovered")
                                DlReliability.reportThrowable(throwable, "V6 HelpArticles")
                                emit(SupportRepository.builtInHelpArticles)
                            }
                            ?: flowOf(SupportRepository.builtInHelpArticles)
                    )
                },
            "HelpArticles",
            SupportRepository.builtInHelpArticles
        )

    val phoneAuthProfileState: StateFlow<PhoneAuthProfile?> =
        safeState(trustSafetyRepo?.observePhoneAuthProfile(currentUserId) ?: flowOf(null), "PhoneAuthProfile", null)

    val mySecurityEventsState: StateFlow<List<AuthSecurityEvent>> =
        safeState(trustSafetyRepo?.observeAuthSecurityEvents(currentUserId, false) ?: flowOf(emptyList()), "MyAuthEvents", emptyList())

    /**
     * With no repository, the settings fall back to a default object built with the same
     * constructor argument as the initial value. As a result, antiSpamEnabled and
     * rateLimitMaxPer10s always come from a real settings object.
     */
    val platformSettingsState: StateFlow<PlatformRuntimeSettings> =
        safeState(trustSafetyRepo?.observePlatformSettings() ?: flowOf(PlatformRuntimeSettings("runtime")), "PlatformSettings", PlatformRuntimeSettings("runtime"))

    /**
     * Each staff stream follows the same pattern. If the current role has the named capability, it
     * mirrors the repository flow with the fixed argument shown. Otherwise it emits an empty list.
     * Because transformLatest cancels the running collection on every new role, a demotion stops
     * the repository subscription and clears the list at once.
     */
    val allEnforcementsState: StateFlow<List<UserEnforcement>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canModerateUsers) emitAll(trustSafetyRepo?.observeAllEnforcements(40) ?: flowOf(emptyList())) else emit(emptyList()) }, "AllEnforcements", emptyList())

    /**
     * Either content-moderation or support-view permission is enough to see cases.
     */
    val moderationCasesState: StateFlow<List<ModerationCase>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canOpenStaffConsole) emitAll(trustSafetyRepo?.observeModerationCases(40) ?: flowOf(emptyList())) else emit(emptyList()) }, "ModCases", emptyList())

    /**
     * Uses the same either-permission gate as moderationCasesState, but passes 60 to the
     * repository.
     */
    val moderationActionsState: StateFlow<List<ModerationActionRecord>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canOpenStaffConsole) emitAll(trustSafetyRepo?.observeModerationActions(60) ?: flowOf(emptyList())) else emit(emptyList()) }, "ModActions", emptyList())

    val allAppealsState: StateFlow<List<AppealRecord>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canModerateUsers) emitAll(trustSafetyRepo?.observeAllAppeals(60) ?: flowOf(emptyList())) else emit(emptyList()) }, "AllAppeals", emptyList())

    /**
     * A null user with true requests the staff-wide ticket list, unlike myTicketsState.
     */
    val allTicketsState: StateFlow<List<SupportTicket>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canOpenStaffConsole) emitAll(supportRepo?.observeTickets(null, true) ?: flowOf(emptyList())) else emit(emptyList()) }, "AllTickets", emptyList())

    val allStaffRolesState: StateFlow<List<StaffRoleRecord>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canManageRolesAndPlatform) emitAll(trustSafetyRepo?.observeStaffRoles(120) ?: flowOf(emptyList())) else emit(emptyList()) }, "AllStaffRoles", emptyList())

    val auditLogsState: StateFlow<List<AdminAuditLog>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canOpenStaffConsole) emitAll(trustSafetyRepo?.observeAuditLogs(160) ?: flowOf(emptyList())) else emit(emptyList()) }, "AuditLogs", emptyList())

    val supportAgentsState: StateFlow<List<SupportAgentRecord>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canOpenStaffConsole) emitAll(supportRepo?.observeSupportAgents() ?: flowOf(emptyList())) else emit(emptyList()) }, "SupportAgents", emptyList())

    /**
     * This is gated on canOpenStaffConsole alone, not on a narrower capability.
     */
    val allPhoneProfilesState: StateFlow<List<PhoneAuthProfile>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canOpenStaffConsole) emitAll(trustSafetyRepo?.observeAllPhoneProfiles(160) ?: flowOf(emptyList())) else emit(emptyList()) }, "AllPhoneProfiles", emptyList())

    /**
     * Same repository call as mySecurityEventsState, but with a null user and true, for staff
     * only.
     */
    val allSecurityEventsState: StateFlow<List<AuthSecurityEvent>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canOpenStaffConsole) emitAll(trustSafetyRepo?.observeAuthSecurityEvents(null, true) ?: flowOf(emptyList())) else emit(emptyList()) }, "AllSecurityEvents", emptyList())

    /**
     * The one gated stream whose empty value is null rather than an empty list. It also falls back
     * to null when the repository is missing.
     */
    val whatsappConfigState: StateFlow<WhatsAppConfiguration?> =
        safeState(staffRoleState.transformLatest { role -> if (role.canManageRolesAndPlatform) emitAll(trustSafetyRepo?.observeWhatsAppConfig() ?: flowOf(null)) else emit(null) }, "WhatsAppConfig", null)

    val whatsappEventsState: StateFlow<List<WhatsAppMessageEvent>> =
        safeState(staffRoleState.transformLatest { role -> if (role.canOpenStaffConsole) emitAll(trustSafetyRepo?.observeWhatsAppEvents(160) ?: flowOf(emptyList())) else emit(emptyList()) }, "WhatsAppEvents", emptyList())

    /**
     * Holds the ticket the UI has opened. Only selectTicket writes it, and the two ticket streams
     * below react to each change.
     */
    internal val _activeTicketId = MutableStateFlow<String?>(null)
    val activeTicketId: StateFlow<String?> = _activeTicketId.asStateFlow()

    /**
     * A null or blank id emits an empty list without touching the repository. Selecting a new
     * ticket cancels the previous message subscription.
     */
    val activeTicketMessagesState: StateFlow<List<SupportTicketMessage>> =
        safeState(_activeTicketId.transformLatest { ticketId -> if (ticketId.isNullOrBlank()) emit(emptyList()) else emitAll(supportRepo?.observeTicketMessages(ticketId) ?: flowOf(emptyList())) }, "ActiveTicketMsgs", emptyList())

    /**
     * Recomputes on a change to either the ticket or the role. Notes are shown only when a ticket
     * is selected and the role is staff, so losing staff status clears them even with a ticket
     * open.
     */
    val activeTicketNotesState: StateFlow<List<SupportInternalNote>> =
        safeState(
            combine(_activeTicketId, staffRoleState) { ticketId, role -> ticketId to role }
            .transformLatest { (ticketId, role) -> if (ticketId.isNullOrBlank() || !role.canOpenStaffConsole) emit(emptyList()) else emitAll(supportRepo?.observeInternalNotes(ticketId) ?: flowOf(emptyList())) },
            "ActiveTicketNotes",
            emptyList()
        )

    /**
     * Passing null or a blank string clears both the message list and the note list.
     */
    fun selectTicket(ticketId: String?) { _activeTicketId.value = ticketId }

    /**
     * Returns null when the feature may be used. Otherwise it returns a user-facing explanation
     * built from the current enforcement snapshot. nowMs is a parameter so callers can check
     * several features against a single instant.
     */
    fun checkFeatureAllowed(feature: DlFeatureRestriction, nowMs: Long = System.currentTimeMillis()): String? {
        val enforcement = myEnforcementState.value ?: return null
        if (!enforcement.isFeatureBlocked(feature, nowMs)) return null
        // An expiry of null adds no duration text, -1 reads as "permanently", and any other value
        // is an epoch-millisecond deadline.
        val expiry = enforcement.featureExpiry(feature, nowMs)
        val remaining = if (expiry == null) "" else if (expiry == -1L) "permanently" else {
            // The remaining time is rounded down to whole minutes, with a floor of one minute. For
            // example, 90,061,000 ms left gives 1501 minutes and 25 hours, which prints "for 1d
            // 1h". Anything under a minute, including a deadline already past, prints "for 1m".
            val minutes = ((expiry - nowMs).coerceAtLeast(60_000L) / 60_000L)
            val hours = minutes / 60
            if (hours >= 24) "for ${hours / 24}d ${hours % 24}h" else if (hours >= 1) "for ${hours}h ${minutes % 60}m" else "for ${minutes}m"
        }
        // The status label is used only by the global-suspension message. A feature-level block
        // names the feature's own label instead.
        val status = DlAccountStatus.fromRaw(enforcement.accountStatus)
        return if (enforcement.isGloballySuspended(nowMs)) "Your account is ${status.label.lowercase()} ($remaining). Review details in Settings > Account Status & Appeals." else "${feature.label} is restricted $remaining. Review details or appeal in Settings > Account Status & Appeals."
    }

    /**
     * Runs the restriction check first, so a blocked user gets the enforcement message and never
     * reaches the spam check. A non-null return means the message must not be sent.
     */
    fun checkOutgoingMessageAllowed(feature: DlFeatureRestriction, text: String): String? {
        checkFeatureAllowed(feature)?.let { return it }
        val settings = platformSettingsState.value
        if (settings.antiSpamEnabled) {
            // The configured per-10-second limit is clamped to 3..120 before use. For example, a
            // setting of 0 becomes 3 and 500 becomes 120. The engine is consulted only when
            // antiSpamEnabled is true.
            val (allowed, reason) = AntiSpamEngine.checkAndRecordOutgoingMessage(text, settings.rateLimitMaxPer10s.coerceIn(3, 120))
            // A rejection without a reason still returns a generic message, so callers never treat
            // a null reason as "allowed".
            if (!allowed) return reason ?: "Message rate limit reached."
        }
        return null
    }

    /**
     * Picks the notice to show for a screen that offers several features. A global suspension
     * always produces a message keyed to the first feature, or SEND_DM when none is given.
     * Otherwise the first blocked feature, in argument order, decides the text.
     */
    fun restrictionNoticeFor(vararg features: DlFeatureRestriction): String? {
        val enforcement = myEnforcementState.value ?: return null
        val now = System.currentTimeMillis()
        // The same now value is passed through so the suspension check and the message agree on
        // one instant.
        if (enforcement.isGloballySuspended(now)) return checkFeatureAllowed(features.firstOrNull() ?: DlFeatureRestriction.SEND_DM, now)
        features.firstOrNull { enforcement.isFeatureBlocked(it, now) }?.let { return checkFeatureAllowed(it, now) }
        return null
    }

    /**
     * Returns silently when there is no trust-and-safety repository. The report is sent on the
     * coordinator's scope, so the call does not wait for it. The optional ids and the snippet pass
     * through unchanged.
     */
    fun submitDetailedReport(targetUid: String, targetType: String, category: ReportCategory, reason: String, chatId: String? = null, messageId: String? = null, storyId: String? = null, targetName: String? = null, evidenceSnippet: String? = null) {
        val repo = trustSafetyRepo ?: return
        scope.launch { DlChatV6CoordinatorSubmitDetailedReport(repo, targetUid, targetType, category, reason, chatId, messageId, storyId, targetName, evidenceSnippet, this@DlChatV6Coordinator).run() }
    }

    fun openModerationCaseFromReport(report: ModerationReport) {
        val repo = trustSafetyRepo ?: return
        scope.launch { OpenModerationCaseAction(repo, report, this@DlChatV6Coordinator).run() }
    }

    fun updateReportStatus(reportId: String, status: String, note: String = "") {
        val repo = trustSafetyRepo ?: return
        scope.launch { updateReportStatus(repo, reportId, status, note) }
    }

    fun issueWarning(targetUid: String, reasonCode: String, title: String, description: String, severity: String, actorName: String) {
        val repo = trustSafetyRepo ?: return
        scope.launch { IssueWarningAction(repo, targetUid, reasonCode, title, description, severity, actorName, this@DlChatV6Coordinator).run() }
    }

    fun acknowledgeWarning(warningId: String) {
        val repo = trustSafetyRepo ?: return
        scope.launch { acknowledgeWarning(repo, warningId, this@DlChatV6Coordinator) }
    }

    /**
     * The duration, customHours and the humanApprovedPermanent flag are handed to the action as
     * given. This method does no validation of its own.
     */
    fun applyEnforcement(targetUid: String, targetStatus: DlAccountStatus, selectedFeatures: Set<DlFeatureRestriction>, duration: DlRestrictionDuration, customHours: Int, reasonCode: String, reasonSummary: String, humanApprovedPermanent: Boolean) {
        val repo = trustSafetyRepo ?: return
        scope.launch { applyEnforcement(repo, targetUid, targetStatus, selectedFeatures, duration, customHours, reasonCode, reasonSummary, this@DlChatV6Coordinator, humanApprovedPermanent) }
    }

    /**
     * The count of existing appeals is taken synchronously from myAppealsState before the launch.
     * A blank restrictionId is matched against "current_enforcement" for counting, while the
     * original restrictionId is what gets passed on.
     */
    fun submitAppeal(restrictionId: String, originalEnforcerUid: String, reason: String) {
        val repo = trustSafetyRepo ?: return
        val usedAppeals = myAppealsState.value.count { it.restrictionId == restrictionId.ifBlank { "current_enforcement" } }
        scope.launch { DlChatV6CoordinatorSubmitAppeal(repo, restrictionId, originalEnforcerUid, reason, usedAppeals, this@DlChatV6Coordinator).run() }
    }

    fun provideAppealAdditionalInfo(appealId: String, info: String) {
        val repo = trustSafetyRepo ?: return
        scope.launch { ProvideAppealAdditionalInfoAction(repo, appealId, info, this@DlChatV6Coordinator).run() }
    }

    fun reviewAppeal(appeal: AppealRecord, nextStatus: AppealStatus, note: String) {
        val repo = trustSafetyRepo ?: return
        scope.launch { ReviewAppealAction(repo, appeal, nextStatus, note, this@DlChatV6Coordinator).run() }
    }

    /**
     * onCreated defaults to a no-op and is forwarded to the action. This method itself never calls
     * it.
     */
    fun createSupportTicket(userName: String, userPhoneOrEmail: String, category: SupportCategory, subject: String, description: String, priority: SupportPriority, whatsappOptIn: Boolean, onCreated: (String) -> Unit = {}) {
        val repo = supportRepo ?: return
        scope.launch { createSupportTicket(repo, userName, userPhoneOrEmail, category, subject, description, priority, whatsappOptIn, this@DlChatV6Coordinator, onCreated) }
    }

    /**
     * The WhatsApp flag and the recipient are both optional. They are forwarded as given,
     * alongside whether the sender acts as support staff.
     */
    fun sendSupportMessage(ticket: SupportTicket, senderName: String, body: String, asSupportStaff: Boolean, alsoNotifyWhatsApp: Boolean = false, whatsappRecipientE164: String? = null) {
        val repo = supportRepo ?: return
        scope.launch { sendSupportMessageAction(repo, ticket, senderName, body, asSupportStaff, alsoNotifyWhatsApp, whatsappRecipientE164, this@DlChatV6Coordinator) }
    }

    fun addSupportInternalNote(ticketId: String, authorName: String, note: String) {
        val repo = supportRepo ?: return
        scope.launch { addSupportInternalNote(repo, ticketId, authorName, note, this@DlChatV6Coordinator) }
    }

    /**
     * Each metadata field defaults to null. The nulls are passed through as-is, together with any
     * values supplied.
     */
    fun updateTicketMetadata(ticketId: String, status: SupportTicketStatus? = null, priority: SupportPriority? = null, assignedAgentUid: String? = null, assignedAgentName: String? = null) {
        val repo = supportRepo ?: return
        scope.launch { updateTicketMetadata(repo, ticketId, status, priority, assignedAgentUid, assignedAgentName) }
    }

    fun upsertHelpArticle(articleId: String?, category: SupportCategory, title: String, summary: String, bodyMarkdown: String, published: Boolean) {
        val repo = supportRepo ?: return
        scope.launch { upsertHelpArticle(repo, articleId, category, title, summary, bodyMarkdown, published) }
    }

    fun upsertSupportAgent(userId: String, displayName: String, specialty: String, availability: String) {
        val repo = supportRepo ?: return
        scope.launch { upsertSupportAgent(repo, userId, displayName, specialty, availability) }
    }

    /**
     * The role is passed as the enum value. staffRoleState only recognises records whose stored
     * role text matches an enum name exactly.
     */
    fun assignStaffRole(targetUid: String, displayName: String, email: String, role: DlStaffRole) {
        val repo = trustSafetyRepo ?: return
        scope.launch { assignStaffRole(repo, targetUid, displayName, email, role, this@DlChatV6Coordinator) }
    }

    fun updateWhatsAppOptIn(enabled: Boolean) {
        val repo = trustSafetyRepo ?: return
        scope.launch { updateWhatsAppOptIn(repo, enabled) }
    }

    fun syncLinkedPhoneProfile(phoneE164: String, countryCode: String, dialCode: String, whatsappOptIn: Boolean) {
        val repo = trustSafetyRepo ?: return
        scope.launch { syncLinkedPhoneProfile(repo, phoneE164, countryCode, dialCode, whatsappOptIn) }
    }

    fun refreshWhatsAppHealth() {
        val repo = trustSafetyRepo ?: return
        scope.launch { RefreshWhatsAppHealthAction(repo, this@DlChatV6Coordinator).run() }
    }

    /**
     * The settings object is sent as given. platformSettingsState and the spam limit in
     * checkOutgoingMessageAllowed change only when the repository flow emits again.
     */
    fun savePlatformSettings(settings: PlatformRuntimeSettings) {
        val repo = trustSafetyRepo ?: return
        scope.launch { savePlatformSettingsAction(repo, settings, this@DlChatV6Coordinator) }
    }
}
