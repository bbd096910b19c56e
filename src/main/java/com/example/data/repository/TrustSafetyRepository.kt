/*
 * Reads and writes the trust-and-safety records kept in Firestore: staff roles, each user's
 * enforcement document with its warnings, restrictions and appeals, detailed reports and the
 * moderation cases opened from them, moderation actions, the admin audit log, phone-auth profiles
 * with their WhatsApp opt-in, authentication security events, the WhatsApp configuration and the
 * platform runtime settings. The observe methods turn live snapshots into models through the
 * mapped-flow pieces beside this file. Every staff action takes the caller's DlStaffRole, refuses
 * with a SecurityException when the role lacks the capability, and leaves a moderation action and
 * an audit entry. Each suspend method returns a Result; Firestore errors go through
 * handleFirestoreError, while coroutine cancellation is rethrown.
 */
package com.example.data.repository

import com.example.core.BackendGatewayClient
import com.example.core.BackendGatewayResult
import com.example.core.OperationType
import com.example.core.handleFirestoreError
import com.example.data.model.AdminAuditLog
import com.example.data.model.AppealRecord
import com.example.data.model.AppealStatus
import com.example.data.model.AuthSecurityEvent
import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlRestrictionDuration
import com.example.data.model.DlStaffRole
import com.example.data.model.ModerationActionRecord
import com.example.data.model.ModerationCase
import com.example.data.model.ModerationReport
import com.example.data.model.PhoneAuthProfile
import com.example.data.model.PlatformRuntimeSettings
import com.example.data.model.ReportCategory
import com.example.data.model.StaffRoleRecord
import com.example.data.model.UserEnforcement
import com.example.data.model.UserRestrictionRecord
import com.example.data.model.UserWarning
import com.example.data.model.WhatsAppConfiguration
import com.example.data.model.WhatsAppMessageEvent
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Holds no state besides the two injected clients, so every call reads from or listens to
 * Firestore afresh. The auth client defaults to the app's Firebase.auth instance and can be
 * replaced through the constructor.
 */
class TrustSafetyRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
) {
    /**
     * Resolves the signed-in user's uid for stamping writes. Each caller invokes it inside its try
     * block, so the IllegalStateException for a signed-out user becomes a Result.failure passed
     * through handleFirestoreError rather than escaping.
     */
    private fun requireUid(): String = auth.currentUser?.uid ?: throw IllegalStateException("Authentication required.")

    // --- Observers ---

    fun observeStaffRole(uid: String): Flow<StaffRoleRecord?> =
        StaffRoleMappedFlow(db.collection("staffRoles").document(uid).snapshots())

    /**
     * Firestore applies the limit before the local sort. With no orderBy, Firestore returns
     * documents in document-id order, so when there are more than limit roles the sort arranges
     * only the first limit ids, not the alphabetically first names. Names are compared lowercased,
     * so "bob" and "Bob" sort together.
     */
    fun observeStaffRoles(limit: Int = 100): Flow<List<StaffRoleRecord>> =
        db.collection("staffRoles").limit(limit.toLong()).snapshots().map { snapshot ->
            snapshot.toObjects(StaffRoleRecord::class.java).sortedBy { it.displayName.lowercase() }
        }

    /**
     * Emits null while the user has no enforcement document, and again if the document is deleted,
     * because toObject on a missing snapshot yields null.
     */
    fun observeMyEnforcement(uid: String): Flow<UserEnforcement?> =
        db.collection("userEnforcements").document(uid).snapshots().map { it.toObject(UserEnforcement::class.java) }

    /**
     * Newest update comes first. A record whose updatedAt is null counts as 0L and sinks to the
     * end. The limit cuts the result before sorting, as in observeStaffRoles.
     */
    fun observeAllEnforcements(limit: Int = 100): Flow<List<UserEnforcement>> =
        db.collection("userEnforcements").limit(limit.toLong()).snapshots().map { snapshot ->
            snapshot.toObjects(UserEnforcement::class.java).sortedByDescending { it.updatedAt?.toDate()?.time ?: 0L }
        }

    /**
     * Filtered by userId with no limit, so every warning the user has is streamed. Ordering
     * happens on the device: newest createdAt first, null timestamps last.
     */
    fun observeMyWarnings(uid: String): Flow<List<UserWarning>> =
        db.collection("userWarnings").whereEqualTo("userId", uid).snapshots().map { snapshot ->
            snapshot.toObjects(UserWarning::class.java).sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        }

    /**
     * The query does not filter on active, so both active and revoked restriction records for the
     * user are streamed. They use the same newest-first ordering done on the device.
     */
    fun observeMyRestrictions(uid: String): Flow<List<UserRestrictionRecord>> =
        db.collection("userRestrictions").whereEqualTo("userId", uid).snapshots().map { snapshot ->
            snapshot.toObjects(UserRestrictionRecord::class.java).sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        }

    /** isStaff lists every appeal; otherwise only the appeals [uid] filed. */
    fun observeMyAppeals(uid: String, isStaff: Boolean): Flow<List<AppealRecord>> {
        // Query is the supertype of CollectionReference, which lets both branches share one
        // snapshots() pipeline. Neither branch sets a limit.
        val query: Query = if (isStaff) db.collection("appeals") else db.collection("appeals").whereEqualTo("userId", uid)
        return query.snapshots().map { snapshot ->
            snapshot.toObjects(AppealRecord::class.java).sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        }
    }

    /**
     * The cap takes the first limit documents by id and only then sorts them by createdAt, newest
     * first.
     */
    fun observeAllAppeals(limit: Int = 100): Flow<List<AppealRecord>> =
        db.collection("appeals").limit(limit.toLong()).snapshots().map { snapshot ->
            snapshot.toObjects(AppealRecord::class.java).sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        }

    /**
     * Listens to every report document without a filter or limit; turning snapshots into models is
     * left to ReportsMappingFlow.
     */
    fun observeReports(): Flow<List<ModerationReport>> = ReportsMappingFlow(db.collection("reports").snapshots())

    /**
     * Cases are ordered newest first by createdAt after the capped fetch.
     */
    fun observeModerationCases(limit: Int = 100): Flow<List<ModerationCase>> =
        db.collection("moderationCases").limit(limit.toLong()).snapshots().map { snapshot ->
            snapshot.toObjects(ModerationCase::class.java).sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        }

    /**
     * The snapshot flow is cold, so its Firestore listener starts only when the returned flow is
     * collected, and each collector gets its own listener.
     */
    fun observeModerationActions(limit: Int = 100): Flow<List<ModerationActionRecord>> {
        val source = db.collection("moderationActions").limit(limit.toLong()).snapshots()
        // The flow builder's own FlowCollector is handed to ModerationActionMapCollector, so
        // anything the returned flow emits goes through that collector on the collecting
        // coroutine.
        return flow { source.collect(ModerationActionMapCollector(this)) }
    }

    /**
     * Capped listener on the audit log; AuditLogMapFlow turns the snapshots into models.
     */
    fun observeAuditLogs(limit: Int = 100): Flow<List<AdminAuditLog>> =
        AuditLogMapFlow(db.collection("adminAuditLogs").limit(limit.toLong()).snapshots())

    /**
     * Single-document listener keyed by uid, the same document id that savePhoneAuthProfile writes
     * for the signed-in user.
     */
    fun observePhoneAuthProfile(uid: String): Flow<PhoneAuthProfile?> =
        PhoneAuthProfileMappedFlow(db.collection("phoneAuthProfiles").document(uid).snapshots())

    /**
     * verifiedAtEpochMs is a plain Long taken from the device clock on save, so the sort needs no
     * null fallback; the latest verification comes first.
     */
    fun observeAllPhoneProfiles(limit: Int = 100): Flow<List<PhoneAuthProfile>> =
        db.collection("phoneAuthProfiles").limit(limit.toLong()).snapshots().map { snapshot ->
            snapshot.toObjects(PhoneAuthProfile::class.java).sortedByDescending { it.verifiedAtEpochMs }
        }

    /** all lists every user's events; otherwise only those of [uid]. */
    fun observeAuthSecurityEvents(uid: String?, all: Boolean): Flow<List<AuthSecurityEvent>> {
        // uid is read only when all is false. The all branch has no filter and no limit.
        val query: Query = if (all) db.collection("authSecurityEvents") else db.collection("authSecurityEvents").whereEqualTo("userId", uid)
        return AuthSecurityEventMapFlow(query.snapshots())
    }

    /**
     * Settings live in the fixed document platformSettings/runtime, which savePlatformSettings
     * writes. The element type is non-null, so handling a missing document is up to
     * PlatformSettingsMappedFlow.
     */
    fun observePlatformSettings(): Flow<PlatformRuntimeSettings> =
        PlatformSettingsMappedFlow(db.collection("platformSettings").document("runtime").snapshots())

    fun observeWhatsAppConfig(): Flow<WhatsAppConfiguration?> {
        // Listens to platformSettings/whatsapp, the document refreshWhatsAppHealthFromBackend
        // overwrites. As with observeModerationActions, emission goes through the collector handed
        // the builder's FlowCollector.
        val source = db.collection("platformSettings").document("whatsapp").snapshots()
        return flow { source.collect(WhatsAppConfigMappingCollector(this)) }
    }

    /**
     * Newest event first by createdAtEpochMs, after the capped fetch.
     */
    fun observeWhatsAppEvents(limit: Int = 100): Flow<List<WhatsAppMessageEvent>> =
        db.collection("whatsappMessageEvents").limit(limit.toLong()).snapshots().map { snapshot ->
            snapshot.toObjects(WhatsAppMessageEvent::class.java).sortedByDescending { it.createdAtEpochMs }
        }

    // --- Reports and moderation cases ---

    /**
     * Files a report with the anti-spam engine's risk assessment stored on it. When the assessment
     * asks for a case, a moderation case holding this report is opened in the same batch.
     */
    suspend fun submitDetailedReport(
        targetUid: String,
        targetType: String,
        category: ReportCategory,
        reason: String,
        chatId: String? = null,
        messageId: String? = null,
        storyId: String? = null,
        targetName: String? = null,
        evidenceSnippet: String? = null,
    ): Result<ReportTriageAssessment> {
        // Starts as the collection name, so a failure before the reference exists is reported
        // against "reports". Examples are a signed-out caller or a too-short reason. Afterwards it
        // holds the new document's full path.
        var path = "reports"
        return try {
            val uid = requireUid()
            // Trimming happens before the cut and the length check. So "  ab  " trims to "ab",
            // which has length 2 and fails the require with an IllegalArgumentException that the
            // catch turns into a failure.
            val cleanReason = reason.trim().take(1000)
            require(cleanReason.length >= 3) { "Please provide a brief reason (3+ chars)." }
            // A snippet that is blank after trimming is stored as null, not as an empty string.
            // Longer snippets are cut to 500 characters.
            val snippet = evidenceSnippet?.trim()?.take(500)?.ifBlank { null }
            // The assessment is computed on the cleaned reason and snippet before any write. The
            // same object is stored on the report and returned to the caller on success.
            val assessment = AntiSpamEngine.assessReportRisk(category, cleanReason, snippet)
            // document() with no argument creates a reference with a generated id without
            // contacting the server, so the id is known before commit.
            val reportRef = db.collection("reports").document()
            path = reportRef.path
            // The case reference is created up front so the report's "caseId" can point at it.
            // When no case is opened, the field is stored as null.
            val caseRef = if (assessment.shouldOpenCase) db.collection("moderationCases").document() else null
            // Report and case share one batch, so either both are written or neither is.
            val batch = db.batch()
            // Every new report starts with status "OPEN" and aiTriaged true, and carries the
            // assessment's label and score alongside the raw fields.
            batch.set(
                reportRef,
                mapOf(
                    "reporterId" to uid,
                    "targetUid" to targetUid.take(128),
                    "targetType" to targetType,
                    "category" to category.name,
                    "reason" to cleanReason,
                    "status" to "OPEN",
                    "chatId" to chatId,
                    "messageId" to messageId,
                    "storyId" to storyId,
                    "targetName" to targetName,
                    "evidenceSnippet" to snippet,
                    "triageLabel" to assessment.label,
                    "severityScore" to assessment.severityScore,
                    "aiTriaged" to true,
                    "caseId" to caseRef?.id,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // The case lists only this report's id and has no assigned moderator (""). caseFields
            // sets priority from severityScore: 80 or more gives HIGH, while 79 gives NORMAL.
            if (caseRef != null) {
                batch.set(
                    caseRef,
                    caseFields(targetUid, targetType, category.name, assessment.severityScore, listOf(reportRef.id), "", assessment.label, assessment.recommendedAction),
                )
            }
            // Nothing reaches Firestore until this line. The await suspends until the server
            // accepts or rejects the batch.
            batch.commit().await()
            Result.success(assessment)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure in this method is reported as a CREATE, including the validation
            // failures.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /** Returns the report's case id, opening a case (and marking the report IN_REVIEW) if it has none. */
    suspend fun createModerationCaseFromReport(report: ModerationReport, actorRole: DlStaffRole): Result<String> {
        // The role check runs before the try, so a refused caller gets a SecurityException failure
        // without handleFirestoreError being called.
        if (!actorRole.canModerateUsers) return Result.failure(SecurityException("Moderator role required."))
        // A report that already has a non-blank caseId returns that id at once, with no write,
        // action or audit entry. A null or blank caseId falls through and opens a new case.
        report.caseId?.takeIf { it.isNotBlank() }?.let { return Result.success(it) }
        var path = "moderationCases"
        return try {
            val uid = requireUid()
            // Auto-id reference, so its id can be written onto the report within the same batch.
            val caseRef = db.collection("moderationCases").document()
            path = caseRef.path
            val batch = db.batch()
            // The opening moderator is stored as the case's assignee. A null severityScore counts
            // as 0, which yields NORMAL priority, and the recommended action is left empty.
            batch.set(
                caseRef,
                caseFields(report.targetUid, report.targetType, report.category, report.severityScore ?: 0, listOf(report.id), uid, report.triageLabel.orEmpty(), ""),
            )
            // Unlike set, update fails if the report document does not exist. That failure rejects
            // the whole batch, so no case is created without its report being marked.
            batch.update(
                db.collection("reports").document(report.id),
                mapOf(
                    "caseId" to caseRef.id,
                    "status" to "IN_REVIEW",
                    "reviewedByUid" to uid,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // The action carries the new case id. Both log writes share the batch, so they exist
            // only if the case does.
            recordAction(batch, uid, actorRole, caseRef.id, report.targetUid, "CASE_OPENED", "Opened from report ${report.id}")
            recordAudit(batch, uid, actorRole, "CASE_OPENED", "MODERATION_CASE", caseRef.id, "Case opened from report ${report.id}")
            batch.commit().await()
            Result.success(caseRef.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * status is stored as given, with no check against a set of values. Only the report changes;
     * any linked case keeps its own status.
     */
    suspend fun updateReportStatus(reportId: String, status: String, note: String, actorRole: DlStaffRole): Result<Unit> {
        if (!actorRole.canModerateUsers) return Result.failure(SecurityException("Moderator role required."))
        // The path is fixed from the start because the document id is supplied by the caller.
        val path = "reports/$reportId"
        return try {
            val uid = requireUid()
            val batch = db.batch()
            batch.update(
                db.collection("reports").document(reportId),
                mapOf(
                    "status" to status,
                    "resolutionNote" to note.trim().take(1000),
                    "reviewedByUid" to uid,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // A report status change leaves an audit entry but no moderation action.
            recordAudit(batch, uid, actorRole, "REPORT_STATUS", "REPORT", reportId, "Report set to $status")
            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    // --- Warnings, restrictions and enforcement ---

    /** Adds a warning and counts it on the user's enforcement record (an ACTIVE account becomes WARNING_ISSUED). */
    suspend fun issueWarning(
        targetUid: String,
        reasonCode: String,
        title: String,
        description: String,
        severity: String,
        actorName: String,
        actorRole: DlStaffRole,
    ): Result<String> {
        // Same role gate before the try as the other moderator methods.
        if (!actorRole.canModerateUsers) return Result.failure(SecurityException("Moderator role required."))
        var path = "userWarnings"
        return try {
            val uid = requireUid()
            val cleanTitle = title.trim().take(120)
            // Checked after trimming and cutting to 120 characters, so a title of only spaces
            // fails.
            require(cleanTitle.length >= 3) { "Warning title must be at least 3 characters." }
            val warningRef = db.collection("userWarnings").document()
            path = warningRef.path
            val enforcementRef = db.collection("userEnforcements").document(targetUid)
            // Read once before the batch is built. The warning count written below is derived from
            // this read value, not incremented on the server.
            val existing = enforcementRef.get().await().toObject(UserEnforcement::class.java)
            val batch = db.batch()
            // issuedByName falls back to the role's label when actorName is blank. The warning
            // starts unacknowledged, with acknowledgedAtEpochMs at 0.
            batch.set(
                warningRef,
                mapOf(
                    "userId" to targetUid,
                    "reasonCode" to reasonCode,
                    "title" to cleanTitle,
                    "description" to description.trim().take(2000),
                    "policySection" to reasonCode,
                    "issuedByUid" to uid,
                    "issuedByName" to actorName.trim().ifBlank { actorRole.label },
                    "severity" to severity,
                    "acknowledged" to false,
                    "acknowledgedAtEpochMs" to 0L,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // With no enforcement document yet, one is created with WARNING_ISSUED and
            // warningCount 1, so the first warning both creates the record and counts.
            if (existing == null) {
                batch.set(
                    enforcementRef,
                    mapOf(
                        "userId" to targetUid,
                        "accountStatus" to DlAccountStatus.WARNING_ISSUED.name,
                        "reasonCode" to reasonCode,
                        "reasonSummary" to cleanTitle,
                        "warningCount" to 1,
                        "lastEnforcedBy" to uid,
                        "lastEnforcedRole" to actorRole.name,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                )
            } else {
                // Only an account that fromRaw reads as ACTIVE is raised to WARNING_ISSUED. Any
                // other stored status, such as a suspension, is written back unchanged. The count
                // moves from the read value, e.g. 2 becomes 3.
                val status = if (DlAccountStatus.fromRaw(existing.accountStatus) == DlAccountStatus.ACTIVE) DlAccountStatus.WARNING_ISSUED.name else existing.accountStatus
                batch.update(
                    enforcementRef,
                    mapOf(
                        "accountStatus" to status,
                        "warningCount" to existing.warningCount + 1,
                        "lastEnforcedBy" to uid,
                        "lastEnforcedRole" to actorRole.name,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                )
            }
            // An empty caseId marks an action taken outside a moderation case.
            recordAction(batch, uid, actorRole, "", targetUid, "WARNING_ISSUED", cleanTitle)
            // With severity "HIGH" and title "Spam links", the audit summary reads "HIGH warning:
            // Spam links".
            recordAudit(batch, uid, actorRole, "WARNING_ISSUED", "USER", targetUid, "$severity warning: $cleanTitle")
            batch.commit().await()
            Result.success(warningRef.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun acknowledgeWarning(warningId: String): Result<Unit> {
        val path = "userWarnings/$warningId"
        return try {
            // Only confirms that someone is signed in; the returned uid is not used.
            requireUid()
            // update fails when the warning does not exist rather than creating a document.
            // acknowledgedAtEpochMs comes from the device clock, while updatedAt is server time.
            db.collection("userWarnings").document(warningId).update(
                mapOf(
                    "acknowledged" to true,
                    "acknowledgedAtEpochMs" to System.currentTimeMillis(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Sets the account status. ACTIVE lifts everything: the feature expiries and the global expiry
     * are cleared and the user's active restriction records are revoked. Any other status adds a
     * restriction record and stores its expiry for each selected feature (and as the global expiry
     * for a severe suspension). A permanent enforcement needs a role that can permanently ban and
     * an explicit human confirmation.
     */
    suspend fun applyEnforcement(
        targetUid: String,
        targetStatus: DlAccountStatus,
        selectedFeatures: Set<DlFeatureRestriction>,
        duration: DlRestrictionDuration,
        customHours: Int,
        reasonCode: String,
        reasonSummary: String,
        actorRole: DlStaffRole,
        humanApprovedPermanent: Boolean,
    ): Result<String> {
        if (!actorRole.canModerateUsers) return Result.failure(SecurityException("Moderator role required."))
        // ACTIVE is never permanent, even with duration PERMANENT. PERM_SUSPENDED is permanent
        // with any duration, and any other non-ACTIVE status is permanent only when duration is
        // PERMANENT.
        val permanent = targetStatus != DlAccountStatus.ACTIVE &&
            (duration == DlRestrictionDuration.PERMANENT || targetStatus == DlAccountStatus.PERM_SUSPENDED)
        // Both the role capability and humanApprovedPermanent must hold. If either is missing, a
        // SecurityException failure is returned before any read.
        if (permanent && !(actorRole.canPermanentBan && humanApprovedPermanent)) {
            return Result.failure(SecurityException("Permanent enforcement requires a Senior Moderator or Admin and human confirmation."))
        }
        val path = "userEnforcements/$targetUid"
        return try {
            val uid = requireUid()
            // Taken once, so the new expiry and the filter that drops lapsed expiries use the same
            // instant.
            val now = System.currentTimeMillis()
            val summary = reasonSummary.trim().take(1000)
            val enforcementRef = db.collection("userEnforcements").document(targetUid)
            // Read before batching. warningCount, createdAt, the old feature expiries, the
            // restriction count and the previous lastEnforcementId come from it. A missing
            // document is treated as having none of them.
            val existing = enforcementRef.get().await().toObject(UserEnforcement::class.java)
            val batch = db.batch()
            // Each of these four values is assigned exactly once in whichever branch runs, then
            // written into the enforcement document below.
            val enforcementId: String
            val featureExpiries: Map<String, Long>
            val globalExpiry: Long
            val activeCount: Int
            if (targetStatus == DlAccountStatus.ACTIVE) {
                // Finds the user's restriction records still marked active and stages each one as
                // REVOKED, with the summary as the revoke reason. If there are none, only the
                // enforcement document and the logs change.
                val active = db.collection("userRestrictions").whereEqualTo("userId", targetUid).whereEqualTo("active", true).get().await()
                active.documents.forEach { doc ->
                    batch.update(
                        doc.reference,
                        mapOf(
                            "active" to false,
                            "status" to "REVOKED",
                            "revokedByUid" to uid,
                            "revokeReason" to summary,
                            "updatedAt" to FieldValue.serverTimestamp(),
                        ),
                    )
                }
                // No restriction record is created here, so the returned id is the previous
                // lastEnforcementId, or "" when there was none.
                enforcementId = existing?.lastEnforcementId.orEmpty()
                featureExpiries = emptyMap()
                globalExpiry = 0L
                activeCount = 0
            } else {
                // PERM_SUSPENDED stores -1, which the expiry filter below always keeps. Other
                // statuses take their expiry from the duration, customHours and now.
                val expiry = if (targetStatus == DlAccountStatus.PERM_SUSPENDED) -1L else duration.expiresAtEpochMs(customHours, now)
                val restrictionRef = db.collection("userRestrictions").document()
                // A new record is always active, human-approved and appeal-eligible, with empty
                // revoke fields. For CUSTOM, the label floors customHours at 1, so 0 reads "1
                // hours"; only the label is clamped, not the expiry.
                batch.set(
                    restrictionRef,
                    mapOf(
                        "userId" to targetUid,
                        "status" to targetStatus.name,
                        "features" to selectedFeatures.map { it.key },
                        "durationLabel" to if (duration == DlRestrictionDuration.CUSTOM) "${customHours.coerceAtLeast(1)} hours" else duration.label,
                        "expiresAtEpochMs" to expiry,
                        "reasonCode" to reasonCode,
                        "reason" to summary,
                        "enforcedByUid" to uid,
                        "enforcedByRole" to actorRole.name,
                        "humanApproved" to true,
                        "active" to true,
                        "revokedByUid" to "",
                        "revokeReason" to "",
                        "appealEligible" to true,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                )
                // The new record's id becomes lastEnforcementId, which liftAppealed compares
                // against. Example: now is 5000, stored expiries are {a: -1, b: 3000}, and a is
                // selected with expiry 9000. Then b has lapsed and is dropped, and a takes the new
                // value, giving {a: 9000}.
                enforcementId = restrictionRef.id
                // Expiries still running are kept; the selected features take the new expiry.
                featureExpiries = existing?.featureExpiries.orEmpty().filterValues { it == -1L || it > now } +
                    selectedFeatures.associate { it.key to expiry }
                // Only a severe suspension sets the account-wide expiry; other statuses leave it
                // at 0 and rely on the per-feature map.
                globalExpiry = if (targetStatus.isSevereSuspension) expiry else 0L
                // The count grows by one per enforcement; it is not recounted from the restriction
                // records.
                activeCount = (existing?.activeRestrictionCount ?: 0) + 1
            }
            // set without merge replaces the whole document, so any field not in this map is
            // dropped. warningCount and the original createdAt are copied from the earlier read so
            // they survive.
            batch.set(
                enforcementRef,
                mapOf(
                    "userId" to targetUid,
                    "accountStatus" to targetStatus.name,
                    "featureExpiries" to featureExpiries,
                    "globalExpiryEpochMs" to globalExpiry,
                    "reasonCode" to reasonCode,
                    "reasonSummary" to summary,
                    "warningCount" to (existing?.warningCount ?: 0),
                    "activeRestrictionCount" to activeCount,
                    "lastEnforcedBy" to uid,
                    "lastEnforcedRole" to actorRole.name,
                    "lastEnforcementId" to enforcementId,
                    "appealEligible" to true,
                    "createdAt" to (existing?.createdAt ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // The action type embeds the status name, e.g. "ENFORCEMENT_ACTIVE" when an account is
            // restored.
            recordAction(batch, uid, actorRole, "", targetUid, "ENFORCEMENT_${targetStatus.name}", summary)
            // The summary lists the selected feature keys separated by commas. For ACTIVE with no
            // features selected, it ends right after the colon.
            recordAudit(batch, uid, actorRole, "ENFORCEMENT_APPLIED", "USER", targetUid, "${targetStatus.label}: ${selectedFeatures.joinToString { it.key }}")
            batch.commit().await()
            // For a new restriction this is the restriction record's id; for ACTIVE it is the
            // previous enforcement id described above.
            Result.success(enforcementId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    // --- Appeals ---

    /** At most three appeals per restriction; a blank restriction id stands for the current enforcement. */
    suspend fun submitAppeal(
        restrictionId: String,
        originalEnforcerUid: String,
        reason: String,
        existingForRestriction: Int,
    ): Result<String> {
        var path = "appeals"
        return try {
            val uid = requireUid()
            val cleanReason = reason.trim().take(2000)
            // Checked after trimming, so an appeal of five spaces fails.
            require(cleanReason.length >= 5) { "Please explain your appeal (at least 5 characters)." }
            // The limit uses the caller's count and runs no query. With 2 earlier appeals the new
            // one gets attemptNumber 3; with 3 the call fails.
            if (existingForRestriction >= 3) throw IllegalStateException("Appeal limit reached: 3 appeals per restriction.")
            val ref = db.collection("appeals").document()
            path = ref.path
            // A single write, not a batch, so submitting leaves no audit entry or moderation
            // action. A blank restriction id is stored as "current_enforcement", which
            // liftAppealed treats as an appeal against the whole enforcement. Reviewer fields
            // start empty.
            ref.set(
                mapOf(
                    "userId" to uid,
                    "restrictionId" to restrictionId.ifBlank { "current_enforcement" },
                    "originalEnforcerUid" to originalEnforcerUid,
                    "status" to AppealStatus.SUBMITTED.name,
                    "reason" to cleanReason,
                    "additionalInfo" to "",
                    "attemptNumber" to existingForRestriction + 1,
                    "reviewerUid" to "",
                    "reviewerDecisionNote" to "",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            Result.success(ref.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /** The user's answer to a request for information; the appeal goes back UNDER_REVIEW. */
    suspend fun provideAppealAdditionalInfo(appealId: String, info: String): Result<Unit> {
        val path = "appeals/$appealId"
        return try {
            requireUid()
            val cleanInfo = info.trim().take(2000)
            // Whitespace-only info is rejected.
            require(cleanInfo.isNotEmpty()) { "Please add the requested details." }
            // The status becomes UNDER_REVIEW whatever it was before. update fails if the appeal
            // does not exist.
            db.collection("appeals").document(appealId).update(
                mapOf(
                    "additionalInfo" to cleanInfo,
                    "status" to AppealStatus.UNDER_REVIEW.name,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Records a reviewer's decision. The moderator who issued the original enforcement may not
     * decide. An approval revokes the appealed restriction and removes from the user's enforcement
     * those of its features that no other active restriction covers; approving an appeal of the
     * current enforcement restores the account.
     */
    suspend fun reviewAppeal(appeal: AppealRecord, nextStatus: AppealStatus, note: String, actorRole: DlStaffRole): Result<Unit> {
        if (!actorRole.canModerateUsers) return Result.failure(SecurityException("Moderator role required."))
        val path = "appeals/${appeal.id}"
        return try {
            val uid = requireUid()
            // The self-review rule applies only when the appeal names an enforcer; a blank
            // originalEnforcerUid skips it. Because it throws inside the try, this refusal is also
            // passed to handleFirestoreError as an UPDATE.
            if (appeal.originalEnforcerUid.isNotBlank() && appeal.originalEnforcerUid == uid) {
                throw SecurityException("Appeals must be reviewed by a moderator who did not issue the original enforcement.")
            }
            val batch = db.batch()
            batch.update(
                db.collection("appeals").document(appeal.id),
                mapOf(
                    "status" to nextStatus.name,
                    "reviewerUid" to uid,
                    "reviewerDecisionNote" to note.trim().take(1000),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // Only APPROVED lifts anything. liftAppealed does its reads now and only stages
            // writes, so the appeal, the lift and the logs all commit together below.
            if (nextStatus == AppealStatus.APPROVED) liftAppealed(batch, appeal, uid)
            // The note is cut to 1000 characters on the appeal but to 500 on the moderation
            // action.
            recordAction(batch, uid, actorRole, "", appeal.userId, "APPEAL_${nextStatus.name}", note.trim().take(500))
            recordAudit(batch, uid, actorRole, "APPEAL_REVIEWED", "APPEAL", appeal.id, "Appeal marked ${nextStatus.label}")
            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    private suspend fun liftAppealed(batch: WriteBatch, appeal: AppealRecord, uid: String) {
        // A blank id or "current_enforcement" skips the fetch and leaves restrictionSnap null.
        val restrictionSnap = appeal.restrictionId.takeIf { it.isNotBlank() && it != "current_enforcement" }
            ?.let { db.collection("userRestrictions").document(it).get().await() }
        val restriction = restrictionSnap?.toObject(UserRestrictionRecord::class.java)
        // Both must be non-null. If the fetched restriction document is missing, restriction is
        // null, so nothing is revoked and the appeal is treated below as one against the whole
        // enforcement.
        if (restrictionSnap != null && restriction != null) {
            batch.update(
                restrictionSnap.reference,
                mapOf(
                    "active" to false,
                    "status" to "REVOKED",
                    "revokedByUid" to uid,
                    "revokeReason" to "Appeal approved",
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
        }
        val enforcementRef = db.collection("userEnforcements").document(appeal.userId)
        // Without an enforcement document the function stops here; any revocation already staged
        // still commits with the batch.
        val enforcement = enforcementRef.get().await().toObject(UserEnforcement::class.java) ?: return
        // An appeal of "current_enforcement" leaves restriction null, so the whole enforcement is
        // lifted. So does an appeal of the restriction whose id is lastEnforcementId. An appeal of
        // an older restriction clears only its features and keeps the current status.
        val whole = restriction == null || appeal.restrictionId == enforcement.lastEnforcementId
        // Features that another active restriction also covers keep their expiry.
        val stillCovered = restriction?.let { lifted ->
            db.collection("userRestrictions").whereEqualTo("userId", appeal.userId).whereEqualTo("active", true).get().await()
                .documents.filter { it.id != lifted.id }
                .flatMap { it.toObject(UserRestrictionRecord::class.java)?.features.orEmpty() }
        }.orEmpty().toSet()
        // The query runs before the batch commits, so the lifted record may still read as active;
        // it is excluded by id. Example: lifted features are {a, b} and another active record
        // covers b, so a's expiry is removed and b's is kept. With no restriction the map is
        // cleared. The count drops by one but never below 0.
        val updates = mutableMapOf<String, Any?>(
            "featureExpiries" to if (restriction == null) emptyMap() else enforcement.featureExpiries - (restriction.features.toSet() - stillCovered),
            "activeRestrictionCount" to (enforcement.activeRestrictionCount - 1).coerceAtLeast(0),
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        // Only a whole lift restores the account to ACTIVE and clears the global expiry; a partial
        // lift keeps the current status.
        if (whole) {
            updates["accountStatus"] = DlAccountStatus.ACTIVE.name
            updates["globalExpiryEpochMs"] = 0L
        }
        // This is an update, so fields not in the map, such as warningCount and reasonCode, are
        // kept.
        batch.update(enforcementRef, updates)
    }

    // --- Staff roles ---

    /** Admins assign roles; nobody grants a role ranked above their own. */
    suspend fun assignStaffRole(targetUid: String, displayName: String, email: String, role: DlStaffRole, callerRole: DlStaffRole): Result<Unit> {
        // Both checks run before any read or try, so a refusal never reaches handleFirestoreError.
        if (!callerRole.canManageRolesAndPlatform) return Result.failure(SecurityException("Admin permission required."))
        // Equal rank is allowed, so a caller can grant their own role; only a higher rank is
        // refused.
        if (role.rank > callerRole.rank) return Result.failure(SecurityException("You can't grant a role above your own."))
        val path = "staffRoles/$targetUid"
        return try {
            val uid = requireUid()
            val ref = db.collection("staffRoles").document(targetUid)
            // Read only to keep the first createdAt. For a new document getTimestamp returns null,
            // so the server timestamp is used.
            val existing = ref.get().await()
            val batch = db.batch()
            // set replaces the role document. Assigning USER stores active as false; every other
            // role is stored as active.
            batch.set(
                ref,
                mapOf(
                    "userId" to targetUid,
                    "role" to role.name,
                    "displayName" to displayName.trim().take(60),
                    "email" to email.trim().take(120),
                    "active" to (role != DlStaffRole.USER),
                    "assignedBy" to uid,
                    "createdAt" to (existing.getTimestamp("createdAt") ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // A role change leaves an audit entry but no moderation action.
            recordAudit(batch, uid, callerRole, "STAFF_ROLE_ASSIGNED", "USER", targetUid, "Role set to ${role.name}")
            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    // --- Phone-auth profiles, WhatsApp and security events ---

    /** Stores the signed-in user's verified phone and records the link as a security event. */
    suspend fun savePhoneAuthProfile(
        phoneE164: String,
        countryCode: String,
        dialCode: String,
        otpProvider: String,
        verificationStatus: String,
        whatsappOptIn: Boolean,
    ): Result<Unit> {
        var path = "phoneAuthProfiles"
        return try {
            val uid = requireUid()
            // Keyed by the caller's own uid, so each user has one phone profile and a new save
            // replaces the old one.
            val ref = db.collection("phoneAuthProfiles").document(uid)
            path = ref.path
            // Read only to carry createdAt across re-verifications.
            val existing = ref.get().await()
            val batch = db.batch()
            batch.set(
                ref,
                mapOf(
                    "userId" to uid,
                    "phoneE164" to phoneE164,
                    "countryCode" to countryCode,
                    "countryDialCode" to dialCode,
                    "otpProvider" to otpProvider,
                    "verificationStatus" to verificationStatus,
                    "whatsappOptIn" to whatsappOptIn,
                    "verifiedAtEpochMs" to System.currentTimeMillis(),
                    "createdAt" to (existing.getTimestamp("createdAt") ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // The event stores the masked number, with the OTP provider as its channel; success is
            // always true here. maskPhone returns numbers of six characters or fewer whole, so
            // "+12345" is stored unmasked.
            batch.set(
                db.collection("authSecurityEvents").document(),
                mapOf(
                    "userId" to uid,
                    "eventType" to "PHONE_LINKED",
                    "channel" to otpProvider,
                    "maskedTarget" to maskPhone(phoneE164),
                    "success" to true,
                    "detail" to verificationStatus,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    suspend fun updateWhatsAppOptIn(enabled: Boolean): Result<Unit> {
        var path = "phoneAuthProfiles"
        return try {
            val uid = requireUid()
            val ref = db.collection("phoneAuthProfiles").document(uid)
            path = ref.path
            // The explicit existence check gives a readable message instead of the error update
            // would raise on a missing document.
            if (!ref.get().await().exists()) throw IllegalStateException("Link a verified phone number first.")
            // Only the opt-in and updatedAt change; the phone fields are untouched.
            ref.update(mapOf("whatsappOptIn" to enabled, "updatedAt" to FieldValue.serverTimestamp())).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Asks the backend for the WhatsApp Business health and stores the result as the WhatsApp
     * configuration. An unconfigured backend is stored as UNCONFIGURED; a failed check is stored
     * as ERROR and returned as a failure.
     */
    suspend fun refreshWhatsAppHealthFromBackend(actorRole: DlStaffRole): Result<WhatsAppConfiguration> {
        if (!actorRole.canManageRolesAndPlatform) return Result.failure(SecurityException("Admin permission required."))
        val path = "platformSettings/whatsapp"
        return try {
            requireUid()
            val now = System.currentTimeMillis()
            // Every gateway outcome produces a configuration to store, so a failed health check
            // still reaches Firestore.
            val config = when (val health = BackendGatewayClient.getWhatsAppHealth()) {
                is BackendGatewayResult.Success -> with(health.data) {
                    WhatsAppConfiguration(
                        id = "whatsapp",
                        enabled = enabled,
                        connectionStatus = when {
                            // The cases are checked in order: unconfigured comes before missing
                            // variables, which comes before enabled. Configured, enabled and
                            // missing one variable gives DEGRADED. Configured, nothing missing and
                            // disabled gives DISABLED.
                            !configured -> "UNCONFIGURED"
                            missingVariables.isNotEmpty() -> "DEGRADED"
                            enabled -> "CONNECTED"
                            else -> "DISABLED"
                        },
                        displayPhoneNumber = displayPhoneNumber,
                        webhookConfigured = webhookConfigured,
                        otpProviderEnabled = otpProviderEnabled,
                        otpTemplateApproved = otpTemplateApproved,
                        lastErrorSummary = if (missingVariables.isEmpty()) "" else "Missing: ${missingVariables.joinToString(", ")}",
                        lastHealthCheckAtEpochMs = now,
                    )
                }
                is BackendGatewayResult.NotConfigured ->
                    WhatsAppConfiguration(id = "whatsapp", connectionStatus = "UNCONFIGURED", lastErrorSummary = health.reason, lastHealthCheckAtEpochMs = now)
                is BackendGatewayResult.Failure ->
                    WhatsAppConfiguration(id = "whatsapp", connectionStatus = "ERROR", lastErrorSummary = health.message, lastHealthCheckAtEpochMs = now)
            }
            val ref = db.collection("platformSettings").document("whatsapp")
            // Read only to carry createdAt over.
            val existing = ref.get().await()
            // set replaces the document for every outcome, including ERROR, so observers of the
            // WhatsApp config see the failed check. phoneNumberIdMasked and wabaIdMasked are not
            // passed in any branch above, so they hold WhatsAppConfiguration's default values.
            ref.set(
                mapOf(
                    "enabled" to config.enabled,
                    "connectionStatus" to config.connectionStatus,
                    "displayPhoneNumber" to config.displayPhoneNumber,
                    "phoneNumberIdMasked" to config.phoneNumberIdMasked,
                    "wabaIdMasked" to config.wabaIdMasked,
                    "webhookConfigured" to config.webhookConfigured,
                    "otpProviderEnabled" to config.otpProviderEnabled,
                    "otpTemplateApproved" to config.otpTemplateApproved,
                    "lastErrorSummary" to config.lastErrorSummary,
                    "lastHealthCheckAtEpochMs" to config.lastHealthCheckAtEpochMs,
                    "createdAt" to (existing.getTimestamp("createdAt") ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            // An ERROR config has already been stored when its message comes back as a failure.
            // UNCONFIGURED counts as success.
            if (config.connectionStatus == "ERROR") Result.failure(IllegalStateException(config.lastErrorSummary)) else Result.success(config)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    // --- Platform settings ---

    suspend fun savePlatformSettings(settings: PlatformRuntimeSettings, actorRole: DlStaffRole): Result<Unit> {
        if (!actorRole.canManageRolesAndPlatform) return Result.failure(SecurityException("Admin permission required."))
        val path = "platformSettings/runtime"
        return try {
            val uid = requireUid()
            val ref = db.collection("platformSettings").document("runtime")
            // Read only to carry createdAt over.
            val existing = ref.get().await()
            val batch = db.batch()
            // set replaces the runtime document with exactly these six settings plus timestamps;
            // any other field stored there is dropped.
            batch.set(
                ref,
                mapOf(
                    "whatsappOtpEnabled" to settings.whatsappOtpEnabled,
                    "whatsappSupportEnabled" to settings.whatsappSupportEnabled,
                    "antiSpamEnabled" to settings.antiSpamEnabled,
                    "rateLimitMaxPer10s" to settings.rateLimitMaxPer10s,
                    "autoEscalationReportThreshold" to settings.autoEscalationReportThreshold,
                    "maintenanceMode" to settings.maintenanceMode,
                    "createdAt" to (existing.getTimestamp("createdAt") ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // The audit summary records three of the six settings: anti-spam, the rate limit and
            // maintenance mode.
            recordAudit(batch, uid, actorRole, "PLATFORM_SETTINGS", "PLATFORM", "runtime", "Anti-spam ${settings.antiSpamEnabled}, limit ${settings.rateLimitMaxPer10s}/10s, maintenance ${settings.maintenanceMode}")
            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    // --- Shared writers ---

    private fun caseFields(
        targetUid: String,
        targetType: String,
        category: String,
        severityScore: Int,
        reportIds: List<String>,
        assignedModeratorUid: String,
        triageSummary: String,
        recommendedAction: String,
    ): Map<String, Any?> = mapOf(
        "targetUid" to targetUid,
        "targetType" to targetType,
        "category" to category,
        "priority" to if (severityScore >= 80) "HIGH" else "NORMAL",
        "status" to "OPEN",
        "reportIds" to reportIds,
        "assignedModeratorUid" to assignedModeratorUid,
        "aiTriageSummary" to triageSummary,
        "recommendedAction" to recommendedAction,
        "resolutionSummary" to "",
        "createdAt" to FieldValue.serverTimestamp(),
        "updatedAt" to FieldValue.serverTimestamp(),
    )

    /**
     * Stages an auto-id action document in the caller's batch; nothing is written until the caller
     * commits. Both timestamps are server-side.
     */
    private fun recordAction(batch: WriteBatch, actorUid: String, actorRole: DlStaffRole, caseId: String, targetUid: String, actionType: String, notes: String) {
        batch.set(
            db.collection("moderationActions").document(),
            mapOf(
                "caseId" to caseId,
                "targetUid" to targetUid,
                "actorUid" to actorUid,
                "actorRole" to actorRole.name,
                "actionType" to actionType,
                "notes" to notes,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        )
    }

    /**
     * Same staging pattern as recordAction, for the audit collection. targetType names the kind of
     * thing acted on, such as "USER", "REPORT" or "PLATFORM".
     */
    private fun recordAudit(batch: WriteBatch, actorUid: String, actorRole: DlStaffRole, action: String, targetType: String, targetId: String, summary: String) {
        batch.set(
            db.collection("adminAuditLogs").document(),
            mapOf(
                "actorUid" to actorUid,
                "actorRole" to actorRole.name,
                "action" to action,
                "targetType" to targetType,
                "targetId" to targetId,
                "summary" to summary,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        )
    }

    /** "+94771234567" becomes "+94•••567". */
    private fun maskPhone(phoneE164: String): String =
        if (phoneE164.length <= 6) phoneE164 else phoneE164.take(3) + "•••" + phoneE164.takeLast(3)
}
