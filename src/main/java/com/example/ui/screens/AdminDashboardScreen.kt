/*
 * The staff dashboard over the 17 AdminDashboardSection sections. It opens only for a staff role
 * (v6.staffRoleState; the bootstrap admin account counts as SUPER_ADMIN) and offers each section
 * whose v6 stream and repository action the role's capability allows. The report, user and case
 * rows write into the shared activeSection / restrictionTargetUid states to move to the
 * enforcement form.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.TextLkGatewayClient
import com.example.data.model.AppealStatus
import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlRestrictionDuration
import com.example.data.model.DlStaffRole
import com.example.data.model.ModerationReport
import com.example.data.model.SupportCategory
import com.example.data.model.SupportTicketStatus
import com.example.data.model.UiState
import com.example.data.model.UserEnforcement
import com.example.data.model.UserProfile
import com.example.ui.components.DlCard
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlCrimson
import com.example.ui.theme.LocalDlTokens
import com.example.ui.viewmodel.DlChatViewModel

/** Which role may use a section: the gate of the v6 stream and repository action behind it. */
private fun AdminDashboardSection.allowedFor(role: DlStaffRole): Boolean = when (this) {
    // Each branch tests exactly one capability flag. OVERVIEW is not listed in either branch, so
    // it falls to the else branch, which is the same flag the screen checks before drawing
    // anything. OVERVIEW is therefore always in the allowed list whenever the dashboard renders,
    // which the fallback on the resolved section relies on.
    AdminDashboardSection.USERS, AdminDashboardSection.REPORTS, AdminDashboardSection.RESTRICTIONS_WARNINGS,
    AdminDashboardSection.APPEALS_REVIEW, AdminDashboardSection.BUSINESS_VERIFY, AdminDashboardSection.DEV_MARKETPLACE -> role.canModerateUsers
    // Nothing here makes canManageRolesAndPlatform imply canModerateUsers. A role with only this
    // flag gets these four sections plus the else-branch ones, but not the six listed above.
    AdminDashboardSection.SUPPORT_AGENTS_RBAC, AdminDashboardSection.WHATSAPP_BUSINESS, AdminDashboardSection.TEXT_LK_GATEWAY,
    AdminDashboardSection.PLATFORM_SETTINGS -> role.canManageRolesAndPlatform
    else -> role.canOpenStaffConsole
}

/** One user row: name, uid, account state, suspend/restore and the restrictions shortcut. */
@Composable
internal fun AdminUserRowCard(user: UserProfile, enforcement: UserEnforcement?, onToggleSuspend: (String, String) -> Unit, onRestrict: () -> Unit) {
    // Colours come from the LocalDlTokens composition local, so the row follows whatever token set
    // an enclosing provider supplies.
    val tokens = LocalDlTokens.current
    DlCard(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // ifBlank covers both empty and whitespace-only names, and take(8) returns the whole
            // string when it is shorter. For example, displayName "" with username "u1" and userId
            // "abc" renders "u1 · abc".
            Text("${user.displayName.ifBlank { user.username }} · ${user.userId.take(8)}", color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The profile's suspended flag wins. The enforcement record, which may be null, is
            // read only when the profile is not suspended.
            if (user.suspended) DlStatusPill(stringResource(R.string.admin_status_suspended), DlCrimson)
            else DlStatusPill(DlAccountStatus.fromRaw(enforcement?.accountStatus).label)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The callback gets the status the user would move to, not the current one: a
            // suspended row sends "ACTIVE" and any other row sends "SUSPENDED".
            DlSecondaryButton(
                text = stringResource(if (user.suspended) R.string.admin_restore_btn else R.string.admin_suspend_btn),
                modifier = Modifier.testTag("admin_suspend_${user.userId}"),
                onClick = { onToggleSuspend(user.userId, if (user.suspended) "ACTIVE" else "SUSPENDED") }
            )
            // The uid in the tag keeps each row's button distinct for UI tests. What the click
            // does depends entirely on the caller's onRestrict.
            OutlinedButton(onClick = onRestrict, modifier = Modifier.testTag("admin_restrict_${user.userId}")) { Text("Restrictions") }
        }
    }
}

/** One report row: what was reported and why, its triage, and the review actions. */
@Composable
internal fun AdminReportCard(report: ModerationReport, onUpdateStatus: (String, String) -> Unit, onOpenCase: () -> Unit, onRestrict: () -> Unit) {
    val tokens = LocalDlTokens.current
    // The report id in the tag lets tests find one card among many.
    DlCard(modifier = Modifier.fillMaxWidth().testTag("admin_report_${report.id}")) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The Elvis operator only catches null. A blank targetName is shown as blank rather
            // than falling back to the first eight characters of targetUid.
            Text("${report.category} · ${report.targetName ?: report.targetUid.take(8)}", color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The raw status string is shown as-is, with no enum mapping.
            DlStatusPill(report.status)
        }
        Text(report.reason, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
        // The line is shown only when triageLabel is non-null, and a missing score prints as 0.
        // For example, label "spam" with a null score renders "AI triage: spam (0)".
        report.triageLabel?.let { Text("AI triage: $it (${report.severityScore ?: 0})", color = tokens.textTertiary, style = MaterialTheme.typography.labelSmall) }
        // The snippet is wrapped in literal double quotes so it reads as a quotation.
        report.evidenceSnippet?.let { Text("\"$it\"", color = tokens.textTertiary, style = MaterialTheme.typography.labelSmall) }
        FlowRowButtons {
            // Both triage buttons pass the report id plus a fixed status string, "REVIEWED" or
            // "DISMISSED". The card itself changes no state.
            TextButton(onClick = { onUpdateStatus(report.id, "REVIEWED") }, modifier = Modifier.testTag("admin_report_reviewed_${report.id}")) { Text(stringResource(R.string.admin_mark_reviewed)) }
            TextButton(onClick = { onUpdateStatus(report.id, "DISMISSED") }, modifier = Modifier.testTag("admin_report_dismiss_${report.id}")) { Text(stringResource(R.string.admin_dismiss)) }
            // Opening a case and restricting are left to the caller's lambdas. The card only
            // exposes the buttons and their per-report test tags.
            OutlinedButton(onClick = onOpenCase, modifier = Modifier.testTag("admin_open_case_${report.id}")) { Text("Open case") }
            OutlinedButton(onClick = onRestrict, modifier = Modifier.testTag("admin_report_restrict_${report.id}")) { Text("Restrict") }
        }
    }
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. Keeping it inside this one helper spares every
 * caller the annotation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowButtons(content: @Composable () -> Unit) {
    // Only horizontal spacing is set. Children that overflow the width wrap onto a new line with
    // no extra vertical gap.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

/** A row of choice chips, one per option, each tagged "<tagPrefix><key>". */
@Composable
private fun <T> AdminChoiceChips(options: List<T>, selected: (T) -> Boolean, label: (T) -> String, key: (T) -> String, tagPrefix: String, onSelect: (T) -> Unit) {
    // Selection is whatever the predicate says, so several chips can be selected at once, as the
    // feature chips use. Tags join prefix and key: prefix "admin_status_" with key "ACTIVE" gives
    // "admin_status_ACTIVE".
    FlowRowButtons {
        options.forEach { option ->
            FilterChip(selected = selected(option), onClick = { onSelect(option) }, label = { Text(label(option)) }, modifier = Modifier.testTag(tagPrefix + key(option)))
        }
    }
}

/**
 * Each string becomes one lazy item keyed by position, so an insertion shifts the identity of
 * every later line. An empty list emits nothing, not even a placeholder.
 */
private fun LazyListScope.adminLines(lines: List<String>) {
    // The lambda reads lines by index at composition time, so it always shows the list passed in
    // the current pass.
    items(lines.size) { index -> Text(lines[index], style = MaterialTheme.typography.bodySmall) }
}

/**
 * The screen is a gate, then remembered form state, then subscriptions to many streams, then one
 * LazyColumn whose contents switch on the resolved section. Two dialogs sit outside the column.
 */
@Composable
fun AdminDashboardScreen(viewModel: DlChatViewModel, onBack: () -> Unit) {
    val tokens = LocalDlTokens.current
    val v6 = viewModel.v6
    val eco = viewModel.ecosystem
    // Collecting the role as state means a role change recomposes the screen and recomputes both
    // the access gate and the allowed-section list.
    val role by v6.staffRoleState.collectAsState()
    // This early return comes before every remember call below. If the role loses access, that
    // remembered state leaves the composition, and it starts fresh if access returns.
    if (!role.canOpenStaffConsole) {
        Column(modifier = Modifier.fillMaxSize().testTag("admin_dashboard_denied")) {
            DlTopBar(title = stringResource(R.string.admin_title), onBack = onBack)
            Text("Staff access required.", modifier = Modifier.padding(16.dp), color = tokens.textSecondary)
        }
        return
    }
    // The value is held in a MutableState, not delegated, because the state object itself is
    // handed to row items so they can switch sections.
    val activeSection = remember { mutableStateOf(AdminDashboardSection.OVERVIEW) }
    // The open ticket is this screen's: leaving the screen closes it.
    DisposableEffect(v6) { onDispose { v6.selectTicket(null) } }
    // This starts empty. The Apply and Issue warning buttons stay disabled until it holds a
    // non-blank uid.
    val restrictionTargetUid = remember { mutableStateOf("") }
    // entries keeps the enum's declaration order, so the chip row lists the allowed sections in
    // that order.
    val sections = AdminDashboardSection.entries.filter { it.allowedFor(role) }
    // A selection the role may no longer open shows OVERVIEW, but activeSection is not
    // overwritten. If the permission comes back, the earlier section reappears.
    val section = activeSection.value.takeIf { it in sections } ?: AdminDashboardSection.OVERVIEW

    // Any state other than Success, such as loading or failure, reads as an empty list. Counts on
    // the overview therefore show 0 until data arrives.
    val users = ((viewModel.discoverableUsersState.collectAsState().value as? UiState.Success)?.data).orEmpty()
    val reports = ((viewModel.reportsState.collectAsState().value as? UiState.Success)?.data).orEmpty()
    val myChats = ((viewModel.myChatsState.collectAsState().value as? UiState.Success)?.data).orEmpty()
    val channels = ((viewModel.publicChannelsState.collectAsState().value as? UiState.Success)?.data).orEmpty()
    // The name falls back to the role label when the profile isn't loaded or its display name is
    // blank. This name is passed as the author for warnings, replies, notes and self-assignment.
    val myName = ((viewModel.myProfileState.collectAsState().value as? UiState.Success)?.data?.displayName).orEmpty().ifBlank { role.label }
    // Every collectAsState here subscribes for as long as the screen is composed, whichever
    // section is showing.
    val enforcements by v6.allEnforcementsState.collectAsState()
    val cases by v6.moderationCasesState.collectAsState()
    val actions by v6.moderationActionsState.collectAsState()
    val appeals by v6.allAppealsState.collectAsState()
    val tickets by v6.allTicketsState.collectAsState()
    // This id decides whether the ticket section shows the list or one ticket's detail.
    val activeTicketId by v6.activeTicketId.collectAsState()
    val ticketMessages by v6.activeTicketMessagesState.collectAsState()
    val ticketNotes by v6.activeTicketNotesState.collectAsState()
    val agents by v6.supportAgentsState.collectAsState()
    val staffRoles by v6.allStaffRolesState.collectAsState()
    val articles by v6.helpArticlesState.collectAsState()
    val phoneProfiles by v6.allPhoneProfilesState.collectAsState()
    val whatsappConfig by v6.whatsappConfigState.collectAsState()
    val whatsappEvents by v6.whatsappEventsState.collectAsState()
    val securityEvents by v6.allSecurityEventsState.collectAsState()
    val auditLogs by v6.auditLogsState.collectAsState()
    val platformSettings by v6.platformSettingsState.collectAsState()
    // These four streams come from the ecosystem view model and feed only the
    // business-verification and marketplace sections.
    val verifications by eco.businessVerificationsState.collectAsState()
    val devApps by eco.allAppsForAdminState.collectAsState()
    val miniApps by eco.miniAppsState.collectAsState()
    val plugins by eco.marketplacePluginsState.collectAsState()

    // associateBy keeps the last record when two enforcements share a userId.
    val enforcementByUid = enforcements.associateBy { it.userId }
    // Trimming lets " abc " match the record for "abc". It also makes the enabled checks treat a
    // whitespace-only id as empty.
    val target = restrictionTargetUid.value.trim()
    // The form is rebuilt whenever the trimmed target or its record changes. Typing a uid reseeds
    // it on each keystroke that changes the trimmed value, and a fresh record emission discards
    // unsaved edits, including the dialog flags.
    val form = remember(target, enforcementByUid[target]) {
        val existing = enforcementByUid[target]
        // When there is no record, the status comes from fromRaw(null) and the feature selection
        // starts empty.
        AdminEnforcementFormState(DlAccountStatus.fromRaw(existing?.accountStatus), existing?.activeBlockedFeatures().orEmpty())
    }
    // Free-text fields of the other forms, by name.
    val fields = remember { mutableStateMapOf<String, String>() }
    // A name that has never been typed into reads as an empty string.
    fun field(name: String) = fields[name].orEmpty()
    val roleChoice = remember { mutableStateOf(DlStaffRole.SUPPORT_AGENT) }
    val articleCategory = remember { mutableStateOf(SupportCategory.GENERAL_INQUIRY) }
    val articlePublished = remember { mutableStateOf(true) }
    val editingArticleId = remember { mutableStateOf<String?>(null) }
    // All three drafts are keyed on platformSettings. Each new emission of the settings replaces
    // the draft and both number texts, so unsaved edits are lost.
    val settingsDraft = remember(platformSettings) { mutableStateOf(platformSettings) }
    // The numbers are edited as text so partial or invalid input can sit in the field. They are
    // only parsed on save.
    val rateLimitText = remember(platformSettings) { mutableStateOf(platformSettings.rateLimitMaxPer10s.toString()) }
    val escalationText = remember(platformSettings) { mutableStateOf(platformSettings.autoEscalationReportThreshold.toString()) }
    // This flag only controls the Text.lk dialog drawn after the column.
    val textLkOpen = remember { mutableStateOf(false) }

    // This binds a text field to one named entry in the shared map, tagged "admin_" plus the name.
    // For example, "role_uid" is tagged "admin_role_uid".
    @Composable
    fun input(name: String, label: String, singleLine: Boolean = true) =
        DlTextField(value = field(name), onValueChange = { fields[name] = it }, label = label, singleLine = singleLine, modifier = Modifier.testTag("admin_$name"))

    Column(modifier = Modifier.fillMaxSize().testTag("admin_dashboard")) {
        // Appending the role label shows the staff member which capability set the sections were
        // filtered by.
        DlTopBar(title = stringResource(R.string.admin_title), subtitle = stringResource(R.string.admin_subtitle) + " · " + role.label, onBack = onBack)
        // The horizontal scroll keeps every allowed chip reachable however many sections the role
        // gets.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Highlighting compares against the resolved section, so during a fallback the
            // OVERVIEW chip appears selected.
            sections.forEach { s ->
                FilterChip(selected = s == section, onClick = { activeSection.value = s }, label = { Text(s.label) }, modifier = Modifier.testTag("admin_section_${s.name}"))
            }
        }
        // All sections share this one list. Each branch below only appends items to it after the
        // common header.
        LazyColumn(modifier = Modifier.fillMaxSize().testTag("admin_list"), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { DlSectionHeader(section.label) }
            when (section) {
                AdminDashboardSection.OVERVIEW -> item {
                    DlCard(modifier = Modifier.fillMaxWidth().testTag("admin_overview")) {
                        Text("${stringResource(R.string.admin_metric_users)}: ${users.size}")
                        // Chats and public channels are merged and deduplicated by id. For
                        // example, 3 chats and 2 channels that share one id count as 4.
                        Text("${stringResource(R.string.admin_metric_chats)}: ${(myChats + channels).distinctBy { it.id }.size}")
                        // Presence is matched against the literal "ONLINE", so any other status
                        // string is not counted.
                        Text("${stringResource(R.string.admin_metric_online)}: ${users.count { it.onlineStatus == "ONLINE" }}")
                        // This shows open reports over the total loaded. For example, 2 OPEN out
                        // of 5 prints "2 / 5".
                        Text("${stringResource(R.string.admin_metric_reports)}: ${reports.count { it.status == "OPEN" }} / ${reports.size}")
                        // Pending appeals are those SUBMITTED or UNDER_REVIEW. A ticket counts as
                        // open whenever its status is neither CLOSED nor RESOLVED, so any
                        // unrecognised status also counts as open.
                        Text("Open cases: ${cases.count { it.status == "OPEN" }} · Pending appeals: ${appeals.count { it.status == AppealStatus.SUBMITTED.name || it.status == AppealStatus.UNDER_REVIEW.name }} · Open tickets: ${tickets.count { it.status != SupportTicketStatus.CLOSED.name && it.status != SupportTicketStatus.RESOLVED.name }}")
                    }
                }
                AdminDashboardSection.USERS -> {
                    item { Text(stringResource(R.string.admin_users_header), style = MaterialTheme.typography.titleMedium) }
                    // The key is the profile id, falling back to userId when the id is blank. If
                    // the lookup yields null, the item falls back to its index.
                    val userKey = KeyLookup({ it.id.ifBlank { it.userId } }, users)
                    items(
                        count = users.size,
                        key = { index -> userKey(index) ?: index },
                        contentType = ContentTypeLookup2(NullLookup, users),
                        itemContent = { index ->
                            AdminDashboardUserItem(users, enforcementByUid, { uid, status -> viewModel.adminToggleSuspendUser(uid, status == "SUSPENDED") }, restrictionTargetUid, activeSection)(this, index)
                        }
                    )
                }
                AdminDashboardSection.REPORTS -> {
                    item { Text(stringResource(R.string.admin_reports_header), style = MaterialTheme.typography.titleMedium) }
                    // The header is always shown, and the placeholder is added only for an empty
                    // list.
                    if (reports.isEmpty()) item { Text(stringResource(R.string.admin_reports_empty), color = tokens.textSecondary) }
                    // Lazy list keys must be unique, so two reports sharing an id would break this
                    // list.
                    items(
                        count = reports.size,
                        key = { index -> reports[index].id },
                        contentType = ContentTypeLookup({ null }, reports),
                        itemContent = { index ->
                            AdminDashboardReportItem(reports, { id, status -> v6.updateReportStatus(id, status) }, { v6.openModerationCaseFromReport(it) }, activeSection, restrictionTargetUid)(this, index)
                        }
                    )
                }
                AdminDashboardSection.MODERATION_CASES -> {
                    // There is no empty-state text here. An empty list shows only the section
                    // header and the actions header.
                    items(count = cases.size, key = { index -> cases[index].id }) { index ->
                        Surface(modifier = Modifier.fillMaxWidth().testTag("admin_case_${cases[index].id}"), shape = RoundedCornerShape(14.dp), color = tokens.surfaceElevated, border = BorderStroke(1.dp, tokens.hairline)) {
                            ModerationCaseItem(cases[index], tokens, restrictionTargetUid, activeSection)
                        }
                    }
                    item { DlSectionHeader("Moderation actions") }
                    // Action records follow the cases in the same section and are keyed by their
                    // own ids.
                    items(count = actions.size, key = { index -> actions[index].id }) { index -> AdminDashboardActionRecordItem(actions, tokens)(this, index) }
                }
                AdminDashboardSection.RESTRICTIONS_WARNINGS -> {
                    item {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // This field writes the shared target directly. Because the form is
                            // keyed on the trimmed target, editing the id reseeds the form below.
                            DlTextField(value = restrictionTargetUid.value, onValueChange = { restrictionTargetUid.value = it }, label = "Target user id", modifier = Modifier.testTag("admin_target_uid"))
                            // The summary appears only when the trimmed id matches a known
                            // enforcement record.
                            enforcementByUid[target]?.let { e ->
                                Text("Now: ${DlAccountStatus.fromRaw(e.accountStatus).label} · warnings ${e.warningCount} · ${e.activeBlockedFeatures().joinToString { it.label }}", style = MaterialTheme.typography.bodySmall)
                            }
                            Text("Status", style = MaterialTheme.typography.titleSmall)
                            AdminChoiceChips(DlAccountStatus.entries, { it == form.selectedStatus }, { it.label }, { it.name }, "admin_status_") { form.selectedStatus = it }
                            Text("Features", style = MaterialTheme.typography.titleSmall)
                            // The feature chips toggle membership, so any number of features can
                            // be selected. toSet() later copies the selection at apply time.
                            AdminChoiceChips(DlFeatureRestriction.entries, { it in form.selectedFeatures }, { it.label }, { it.key }, "admin_feature_") {
                                if (it in form.selectedFeatures) form.selectedFeatures.remove(it) else form.selectedFeatures.add(it)
                            }
                            Text("Duration", style = MaterialTheme.typography.titleSmall)
                            AdminChoiceChips(DlRestrictionDuration.entries, { it == form.selectedDuration }, { it.label }, { it.name }, "admin_duration_") { form.selectedDuration = it }
                            // The hours field appears only for CUSTOM duration, but
                            // customHoursText is still passed on every apply whatever the
                            // duration.
                            if (form.selectedDuration == DlRestrictionDuration.CUSTOM) {
                                DlTextField(value = form.customHoursText, onValueChange = { form.customHoursText = it }, label = "Hours", modifier = Modifier.testTag("admin_custom_hours"))
                            }
                            DlTextField(value = form.reasonCode, onValueChange = { form.reasonCode = it }, label = "Reason code", modifier = Modifier.testTag("admin_reason_code"))
                            DlTextField(value = form.reasonSummary, onValueChange = { form.reasonSummary = it }, label = "Reason", modifier = Modifier.testTag("admin_reason_summary"))
                            // Only an empty trimmed target disables this button. Nothing here
                            // checks that the uid exists.
                            DlPrimaryButton(text = "Apply", modifier = Modifier.testTag("admin_apply_enforcement"), enabled = target.isNotEmpty(), onClick = {
                                val permanent = form.selectedStatus != DlAccountStatus.ACTIVE &&
                                    (form.selectedDuration == DlRestrictionDuration.PERMANENT || form.selectedStatus == DlAccountStatus.PERM_SUSPENDED)
                                if (permanent) {
                                    // The checkbox is cleared before each showing, so every
                                    // permanent action needs a fresh confirmation.
                                    form.permanentConfirmChecked = false
                                    form.showPermanentConfirmDialog = true
                                } else {
                                    // The final false marks an unconfirmed apply. Unparsable hours
                                    // fall back to 48, and since toIntOrNull does not trim, " 12"
                                    // also gives 48.
                                    v6.applyEnforcement(target, form.selectedStatus, form.selectedFeatures.toSet(), form.selectedDuration, form.customHoursText.toIntOrNull() ?: 48, form.reasonCode, form.reasonSummary, false)
                                }
                            })
                        }
                    }
                    item {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // The warning card reuses form.reasonCode from the enforcement card,
                            // so both actions share one reason code.
                            Text("Warning", style = MaterialTheme.typography.titleSmall)
                            DlTextField(value = form.warnTitle, onValueChange = { form.warnTitle = it }, label = "Title", modifier = Modifier.testTag("admin_warn_title"))
                            DlTextField(value = form.warnDesc, onValueChange = { form.warnDesc = it }, label = "Description", singleLine = false, modifier = Modifier.testTag("admin_warn_desc"))
                            AdminChoiceChips(listOf("LOW", "MEDIUM", "HIGH"), { it == form.warnSeverity }, { it }, { it }, "admin_warn_severity_") { form.warnSeverity = it }
                            // The issuer is myName, which is the role label when the profile has
                            // no display name.
                            DlPrimaryButton(text = "Issue warning", modifier = Modifier.testTag("admin_issue_warning"), enabled = target.isNotEmpty(), onClick = {
                                v6.issueWarning(target, form.reasonCode, form.warnTitle, form.warnDesc, form.warnSeverity, myName)
                            })
                        }
                    }
                    // The list shows every enforcement record loaded, not just the current
                    // target's.
                    adminLines(enforcements.map { "${it.userId.take(8)} · ${DlAccountStatus.fromRaw(it.accountStatus).label} · ${it.reasonSummary}" })
                }
                // Appeals are keyed by id. Each card reads its own entry by index.
                AdminDashboardSection.APPEALS_REVIEW -> items(count = appeals.size, key = { index -> appeals[index].id }) { index ->
                    val appeal = appeals[index]
                    DlCard(modifier = Modifier.fillMaxWidth().testTag("admin_appeal_${appeal.id}")) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // The number after "#" is the appeal's attempt number.
                            Text("${appeal.userId.take(8)} · #${appeal.attemptNumber}", style = MaterialTheme.typography.titleSmall)
                            DlStatusPill(AppealStatus.fromRaw(appeal.status).label)
                        }
                        Text(appeal.reason, style = MaterialTheme.typography.bodySmall)
                        if (appeal.additionalInfo.isNotBlank()) Text("Info: ${appeal.additionalInfo}", style = MaterialTheme.typography.bodySmall)
                        if (appeal.reviewerDecisionNote.isNotBlank()) Text("Decision: ${appeal.reviewerDecisionNote}", style = MaterialTheme.typography.labelSmall)
                        // The note field name includes the appeal id, so notes for different
                        // appeals stay separate. They also survive section switches because they
                        // live in the shared map.
                        input("appeal_note_${appeal.id}", "Decision note")
                        FlowRowButtons {
                            // The note is read when the button is clicked. The same text goes with
                            // whichever of the three decisions is chosen.
                            listOf(AppealStatus.APPROVED, AppealStatus.REJECTED, AppealStatus.INFO_REQUESTED).forEach { next ->
                                OutlinedButton(onClick = { v6.reviewAppeal(appeal, next, field("appeal_note_${appeal.id}")) }, modifier = Modifier.testTag("admin_appeal_${next.name}_${appeal.id}")) { Text(next.label) }
                            }
                        }
                    }
                }
                AdminDashboardSection.SUPPORT_TICKETS -> {
                    // A null id, or an id no longer in the ticket list, gives null, and the list
                    // view is shown instead of a detail.
                    val ticket = tickets.firstOrNull { it.id == activeTicketId }
                    if (ticket == null) {
                        // Selecting only sets the active id on v6. The detail view appears once
                        // that id flows back in through activeTicketId.
                        val ticketItem = TicketItemContent(tickets, tokens) { v6.selectTicket(it.id) }
                        items(count = tickets.size, key = SupportCenterItemKey({ it.id }, tickets)) { index -> ticketItem(this, index) }
                    } else {
                        item {
                            DlCard(modifier = Modifier.fillMaxWidth()) {
                                TicketCardContent(ticket, tokens, SupportTicketStatus.fromRaw(ticket.status), MaterialTheme.colorScheme.primary)
                                Text("${ticket.userName} · ${ticket.userPhoneOrEmail}", style = MaterialTheme.typography.labelSmall)
                                // Clearing the selection returns to the list, the same call the
                                // dispose effect makes when the screen leaves.
                                DlSecondaryButton(text = stringResource(R.string.common_back), modifier = Modifier.testTag("admin_ticket_back"), onClick = { v6.selectTicket(null) })
                            }
                        }
                        items(count = ticketMessages.size, key = { index -> ticketMessages[index].id }) { index ->
                            val message = ticketMessages[index]
                            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = tokens.surfaceElevated) {
                                // A message counts as the viewer's own by matching senderId to the
                                // current user. It is styled as staff by the literal role
                                // "SUPPORT_AGENT".
                                SupportTicketMessageContent(message, message.senderId == viewModel.currentUserId, tokens, message.senderRole == "SUPPORT_AGENT")
                            }
                        }
                        item {
                            input("ticket_reply", stringResource(R.string.support_reply_placeholder), singleLine = false)
                            // The reply box is cleared right after the call, whatever that call
                            // does with the text.
                            DlPrimaryButton(text = stringResource(R.string.common_send), modifier = Modifier.testTag("admin_ticket_send"), onClick = {
                                v6.sendSupportMessage(ticket, myName, field("ticket_reply"), asSupportStaff = true)
                                fields["ticket_reply"] = ""
                            })
                        }
                        item {
                            DlCard(modifier = Modifier.fillMaxWidth()) {
                                Text("Status", style = MaterialTheme.typography.titleSmall)
                                // Chips compare enum names with the raw status string, so an
                                // unrecognised status leaves no chip selected.
                                AdminChoiceChips(SupportTicketStatus.entries, { it.name == ticket.status }, { it.label }, { it.name }, "admin_ticket_status_") { v6.updateTicketMetadata(ticket.id, status = it) }
                                Text("Assign", style = MaterialTheme.typography.titleSmall)
                                FlowRowButtons {
                                    // Both assignment paths also set the status to ASSIGNED. "Me"
                                    // uses the current user's id and myName.
                                    OutlinedButton(onClick = { v6.updateTicketMetadata(ticket.id, status = SupportTicketStatus.ASSIGNED, assignedAgentUid = viewModel.currentUserId, assignedAgentName = myName) }, modifier = Modifier.testTag("admin_ticket_assign_me")) { Text("Me") }
                                    agents.forEach { agent ->
                                        OutlinedButton(onClick = { v6.updateTicketMetadata(ticket.id, status = SupportTicketStatus.ASSIGNED, assignedAgentUid = agent.userId, assignedAgentName = agent.displayName) }, modifier = Modifier.testTag("admin_ticket_assign_${agent.userId}")) { Text(agent.displayName) }
                                    }
                                }
                            }
                        }
                        item {
                            DlCard(modifier = Modifier.fillMaxWidth()) {
                                Text("Internal notes (staff only)", style = MaterialTheme.typography.titleSmall)
                                // The notes come from the stream for the active ticket, so they
                                // change when the selection changes.
                                ticketNotes.forEach { note -> Text("${note.authorName}: ${note.note}", style = MaterialTheme.typography.bodySmall) }
                                input("ticket_note", "Note", singleLine = false)
                                // The note field is cleared straight after the call, just as the
                                // reply field is.
                                DlSecondaryButton(text = "Add note", modifier = Modifier.testTag("admin_ticket_add_note"), onClick = {
                                    v6.addSupportInternalNote(ticket.id, myName, field("ticket_note"))
                                    fields["ticket_note"] = ""
                                })
                            }
                        }
                    }
                }
                AdminDashboardSection.SUPPORT_AGENTS_RBAC -> {
                    item {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text("Staff role", style = MaterialTheme.typography.titleSmall)
                            input("role_uid", "User id")
                            input("role_name", "Display name")
                            input("role_email", "E-mail")
                            // The role choice starts as SUPPORT_AGENT until another chip is
                            // picked.
                            AdminChoiceChips(DlStaffRole.entries, { it == roleChoice.value }, { it.label }, { it.name }, "admin_role_") { roleChoice.value = it }
                            // Only the uid is trimmed. The name and e-mail go through exactly as
                            // typed.
                            DlPrimaryButton(text = "Assign role", modifier = Modifier.testTag("admin_assign_role"), onClick = {
                                v6.assignStaffRole(field("role_uid").trim(), field("role_name"), field("role_email"), roleChoice.value)
                            })
                        }
                    }
                    // The raw role string is mapped through fromRaw, so each line shows the role's
                    // label rather than the stored value.
                    adminLines(staffRoles.map { "${it.displayName} · ${DlStaffRole.fromRaw(it.role).label} · ${it.email} · ${if (it.active) "active" else "inactive"}" })
                    item {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text("Support agent", style = MaterialTheme.typography.titleSmall)
                            input("agent_uid", "User id")
                            input("agent_name", "Display name")
                            input("agent_specialty", "Specialty")
                            // When no availability has been chosen, the chips and the save action
                            // both fall back to "ONLINE", so they always agree.
                            AdminChoiceChips(listOf("ONLINE", "AWAY", "OFFLINE"), { it == (fields["agent_availability"] ?: "ONLINE") }, { it }, { it }, "admin_agent_availability_") { fields["agent_availability"] = it }
                            DlPrimaryButton(text = stringResource(R.string.common_save), modifier = Modifier.testTag("admin_save_agent"), onClick = {
                                v6.upsertSupportAgent(field("agent_uid").trim(), field("agent_name"), field("agent_specialty"), fields["agent_availability"] ?: "ONLINE")
                            })
                        }
                    }
                    // Each agent line shows name, specialty, availability and active ticket count.
                    adminLines(agents.map { "${it.displayName} · ${it.specialty} · ${it.availabilityStatus} · ${it.activeTicketCount}" })
                }
                AdminDashboardSection.HELP_CENTER_CMS -> {
                    item {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // A null editing id means the form creates a new article. Any id means
                            // it edits that article.
                            Text(if (editingArticleId.value == null) "New article" else "Edit article", style = MaterialTheme.typography.titleSmall)
                            AdminChoiceChips(SupportCategory.entries, { it == articleCategory.value }, { it.label }, { it.name }, "admin_article_category_") { articleCategory.value = it }
                            input("article_title", "Title")
                            input("article_summary", "Summary")
                            input("article_body", "Body", singleLine = false)
                            SwitchRow("Published", articlePublished.value, "admin_article_published") { articlePublished.value = it }
                            // After saving, the form returns to new-article mode and clears the
                            // three text fields. Category and published keep their last values.
                            DlPrimaryButton(text = stringResource(R.string.common_save), modifier = Modifier.testTag("admin_save_article"), onClick = {
                                v6.upsertHelpArticle(editingArticleId.value, articleCategory.value, field("article_title"), field("article_summary"), field("article_body"), articlePublished.value)
                                editingArticleId.value = null
                                listOf("article_title", "article_summary", "article_body").forEach { fields[it] = "" }
                            })
                        }
                    }
                    items(count = articles.size, key = { index -> articles[index].id }) { index ->
                        val article = articles[index]
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text("${article.title} · ${if (article.published) "published" else "draft"}", style = MaterialTheme.typography.bodyMedium)
                            // Edit copies the article's category, flag and texts into the shared
                            // form fields, switching the form to edit mode.
                            TextButton(onClick = {
                                editingArticleId.value = article.id
                                articleCategory.value = SupportCategory.fromRaw(article.category)
                                articlePublished.value = article.published
                                fields["article_title"] = article.title
                                fields["article_summary"] = article.summary
                                fields["article_body"] = article.bodyMarkdown
                            }, modifier = Modifier.testTag("admin_edit_article_${article.id}")) { Text("Edit") }
                        }
                    }
                }
                AdminDashboardSection.PHONE_AUTH_HEALTH -> {
                    item {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // Verification is counted by the literal "VERIFIED". WhatsApp opt-in
                            // is a boolean count.
                            Text("Phone profiles: ${phoneProfiles.size} · verified: ${phoneProfiles.count { it.verificationStatus == "VERIFIED" }} · WhatsApp opt-in: ${phoneProfiles.count { it.whatsappOptIn }}")
                            // Profiles are counted per OTP provider. For example, providers A, A,
                            // B give the lines "A: 2" and "B: 1".
                            phoneProfiles.groupingBy { it.otpProvider }.eachCount().forEach { (provider, count) -> Text("$provider: $count", style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                    adminLines(phoneProfiles.map { "${it.userId.take(8)} · ${it.countryDialCode} ${it.countryCode} · ${it.otpProvider} · ${it.verificationStatus}" })
                }
                AdminDashboardSection.WHATSAPP_BUSINESS -> {
                    item {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // Copying the delegated value into a local val lets the null check
                            // smart-cast it, which a by-delegated property does not allow.
                            val config = whatsappConfig
                            if (config == null) Text("No WhatsApp configuration yet.")
                            else {
                                Text("${config.connectionStatus} · ${config.displayPhoneNumber} · enabled: ${config.enabled}")
                                Text("Webhook: ${config.webhookConfigured} · OTP: ${config.otpProviderEnabled} · template approved: ${config.otpTemplateApproved}", style = MaterialTheme.typography.bodySmall)
                                // The error line is drawn in crimson only when the summary is not
                                // blank.
                                if (config.lastErrorSummary.isNotBlank()) Text(config.lastErrorSummary, color = DlCrimson, style = MaterialTheme.typography.bodySmall)
                            }
                            DlSecondaryButton(text = "Refresh health", modifier = Modifier.testTag("admin_whatsapp_refresh"), onClick = { v6.refreshWhatsAppHealth() })
                        }
                    }
                    adminLines(whatsappEvents.map { "${it.direction} ${it.messageType} · ${it.recipientMasked} · ${it.deliveryStatus} ${it.errorSummary}" })
                }
                AdminDashboardSection.TEXT_LK_GATEWAY -> item {
                    DlCard(modifier = Modifier.fillMaxWidth()) {
                        // The label in brackets depends only on isDirectConfigured, whatever
                        // isConfigured reports.
                        Text("Configured: ${TextLkGatewayClient.isConfigured()} (${if (TextLkGatewayClient.isDirectConfigured()) "direct token" else "backend gateway"})")
                        // A blank group id is shown as "-".
                        Text("Sender ID: ${TextLkGatewayClient.defaultSenderId()} · group: ${TextLkGatewayClient.defaultGroupId().ifBlank { "-" }}", style = MaterialTheme.typography.bodySmall)
                        // This only raises the flag. The dialog itself is drawn after the main
                        // column.
                        DlSecondaryButton(text = "Contacts & SMS", modifier = Modifier.testTag("admin_textlk_open"), onClick = { textLkOpen.value = true })
                    }
                }
                // Each event becomes one text line ending in "ok" or "failed", followed by its
                // detail.
                AdminDashboardSection.SECURITY_EVENTS -> adminLines(securityEvents.map { "${it.eventType} · ${it.channel} · ${it.maskedTarget} · ${if (it.success) "ok" else "failed"} ${it.detail}" })
                // Target ids are cut to eight characters to keep each audit line short.
                AdminDashboardSection.AUDIT_LOGS -> adminLines(auditLogs.map { "${it.action} · ${it.targetType} ${it.targetId.take(8)} · ${it.actorRole}: ${it.summary}" })
                AdminDashboardSection.PLATFORM_SETTINGS -> item {
                    // The draft is read once per composition. Each switch writes back a copy with
                    // only its own field changed.
                    val draft = settingsDraft.value
                    DlCard(modifier = Modifier.fillMaxWidth()) {
                        SwitchRow("Anti-spam", draft.antiSpamEnabled, "admin_setting_antispam") { settingsDraft.value = draft.copy(antiSpamEnabled = it) }
                        SwitchRow("WhatsApp OTP", draft.whatsappOtpEnabled, "admin_setting_whatsapp_otp") { settingsDraft.value = draft.copy(whatsappOtpEnabled = it) }
                        SwitchRow("WhatsApp support", draft.whatsappSupportEnabled, "admin_setting_whatsapp_support") { settingsDraft.value = draft.copy(whatsappSupportEnabled = it) }
                        SwitchRow("Maintenance mode", draft.maintenanceMode, "admin_setting_maintenance") { settingsDraft.value = draft.copy(maintenanceMode = it) }
                        DlTextField(value = rateLimitText.value, onValueChange = { rateLimitText.value = it }, label = "Messages per 10 s", modifier = Modifier.testTag("admin_setting_rate_limit"))
                        DlTextField(value = escalationText.value, onValueChange = { escalationText.value = it }, label = "Reports before escalation", modifier = Modifier.testTag("admin_setting_escalation"))
                        // The numbers are parsed on save after trimming, and invalid text keeps
                        // the draft's value. For example, "20 " saves 20, while "x" keeps the
                        // current limit.
                        DlPrimaryButton(text = stringResource(R.string.common_save), modifier = Modifier.testTag("admin_save_settings"), onClick = {
                            v6.savePlatformSettings(draft.copy(
                                rateLimitMaxPer10s = rateLimitText.value.trim().toIntOrNull() ?: draft.rateLimitMaxPer10s,
                                autoEscalationReportThreshold = escalationText.value.trim().toIntOrNull() ?: draft.autoEscalationReportThreshold
                            ))
                        })
                    }
                }
                AdminDashboardSection.BUSINESS_VERIFY -> item {
                    // The record, the approval flag and the note are passed straight to the
                    // ecosystem view model.
                    AdminBusinessVerificationsSection(verifications) { record, approved, note -> eco.reviewVerificationAsAdmin(record, approved, note) }
                }
                AdminDashboardSection.DEV_MARKETPLACE -> item {
                    // All three marketplace lists and their review callbacks go to one composable
                    // that renders the whole section.
                    AdminDeveloperMarketplaceSection(
                        devApps, miniApps, plugins,
                        onReviewDevApp = { id, status -> eco.reviewDeveloperAppAsAdmin(id, status) },
                        onReviewMiniApp = { id, status -> eco.reviewMiniAppAsAdmin(id, status) },
                        onReviewPlugin = { plugin, status, note -> eco.reviewPluginAsAdmin(plugin, status, note) }
                    )
                }
            }
        }
    }
    // The dialog sits outside the column, so it can overlay any section. It depends on the form,
    // which is reseeded whenever the target or its record changes.
    if (form.showPermanentConfirmDialog) {
        // Dismissing or cancelling only hides the dialog. No enforcement is applied.
        AlertDialog(
            onDismissRequest = { form.showPermanentConfirmDialog = false },
            title = { Text("Permanent enforcement") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Confirm stays disabled until this box is ticked. That confirm path is the
                    // only call that passes true as the final argument.
                    Checkbox(checked = form.permanentConfirmChecked, onCheckedChange = { form.permanentConfirmChecked = it }, modifier = Modifier.testTag("admin_permanent_confirm_check"))
                    Text("I reviewed the evidence and approve a permanent enforcement.")
                }
            },
            confirmButton = {
                TextButton(enabled = form.permanentConfirmChecked, modifier = Modifier.testTag("admin_permanent_confirm"), onClick = {
                    form.showPermanentConfirmDialog = false
                    v6.applyEnforcement(target, form.selectedStatus, form.selectedFeatures.toSet(), form.selectedDuration, form.customHoursText.toIntOrNull() ?: 48, form.reasonCode, form.reasonSummary, true)
                }) { Text(stringResource(R.string.common_ok)) }
            },
            dismissButton = { TextButton(onClick = { form.showPermanentConfirmDialog = false }) { Text(stringResource(R.string.common_cancel)) } }
        )
    }
    // The contacts dialog opens with empty name fields and closes by clearing the flag.
    if (textLkOpen.value) TextLkContactsDialog(initialFirstName = "", initialLastName = "", onDismiss = { textLkOpen.value = false })
}
