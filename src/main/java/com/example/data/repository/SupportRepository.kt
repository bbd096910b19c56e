/*
 * Reads and writes the Firestore data behind in-app support: tickets with their message and
 * internal-note subcollections, help articles and support agents, plus two fixed in-memory lists
 * of help articles and draft policy texts. The observe methods turn snapshot listeners into Flows
 * of model objects, copying each document id into the object and sorting on the client. The
 * suspend writers trim and cap their inputs, check sign-in or staff role, write with server
 * timestamps and wrap the outcome in a Result. Cancellation is rethrown, and other errors go to
 * handleFirestoreError with the most specific path reached so far. Messages and notes live under a
 * ticket document, which createTicket creates.
 */
package com.example.data.repository

import com.example.core.BackendGatewayClient
import com.example.core.BackendGatewayResult
import com.example.core.OperationType
import com.example.core.handleFirestoreError
import com.example.data.model.DlStaffRole
import com.example.data.model.HelpArticle
import com.example.data.model.LegalPolicyDocument
import com.example.data.model.SupportAgentRecord
import com.example.data.model.SupportCategory
import com.example.data.model.SupportInternalNote
import com.example.data.model.SupportPriority
import com.example.data.model.SupportTicket
import com.example.data.model.SupportTicketMessage
import com.example.data.model.SupportTicketStatus
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import com.google.firebase.firestore.toObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Support, help center, WhatsApp Business opt-in, internal support notes, and draft legal policies.
 */
class SupportRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
) {
    /**
     * Used by the writers inside their try blocks, so a signed-out caller gets this
     * IllegalStateException back as Result.failure and passed to handleFirestoreError rather than
     * thrown to the caller.
     */
    private fun requireUid(): String = auth.currentUser?.uid ?: throw IllegalStateException("Authentication required.")

    /**
     * Staff get every ticket; others get only tickets whose userId equals uid. A null uid is
     * passed straight into the equality filter, so no ticket is selected by a user match.
     */
    fun observeTickets(uid: String?, isStaff: Boolean): Flow<List<SupportTicket>> {
        val query = if (isStaff) {
            db.collection("supportTickets")
        } else {
            db.collection("supportTickets").whereEqualTo("userId", uid)
        }
        // Sorting is newest first by updatedAt, falling back to createdAt and then 0L. Tickets at
        // 1,700 ms and 1,500 ms plus one with neither timestamp therefore come out as 1,700,
        // 1,500, then the timestamp-less ticket last. Documents that fail to map are dropped by
        // mapNotNull.
        return query.snapshots().map { snapshot ->
            snapshot.documents.mapNotNull { doc ->
                doc.toObject<SupportTicket>()?.copy(id = doc.id)
            }.sortedByDescending { it.updatedAt?.toDate()?.time ?: it.createdAt?.toDate()?.time ?: 0L }
        }
    }

    /**
     * Messages are read from the ticket's messages subcollection and re-sorted on every snapshot,
     * so each emission is a complete list, not a diff.
     */
    fun observeTicketMessages(ticketId: String): Flow<List<SupportTicketMessage>> {
        return db.collection("supportTickets")
            .document(ticketId)
            .collection("messages")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    doc.toObject<SupportTicketMessage>()?.copy(id = doc.id)
                }.sortedBy {
                    // Oldest first, the reverse of the ticket list. The fallback order is also
                    // reversed (createdAt before updatedAt), and a message with no readable
                    // timestamp sorts to the top with 0L.
                    it.createdAt?.toDate()?.time ?: it.updatedAt?.toDate()?.time ?: 0L
                }
            }
    }

    /**
     * Notes come newest first by createdAt only. A note without createdAt gets 0L and sinks to the
     * bottom.
     */
    fun observeInternalNotes(ticketId: String): Flow<List<SupportInternalNote>> {
        return db.collection("supportTickets")
            .document(ticketId)
            .collection("internalNotes")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    doc.toObject<SupportInternalNote>()?.copy(id = doc.id)
                }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            }
    }

    /**
     * roleName is parsed with DlStaffRole.fromRaw, and the role's canOpenStaffConsole flag alone
     * decides whether the published filter is dropped.
     */
    fun observeHelpArticles(roleName: String): Flow<List<HelpArticle>> {
        // Support staff and above also see unpublished articles.
        val includeUnpublished = DlStaffRole.fromRaw(roleName).canOpenStaffConsole
        val query = if (includeUnpublished) {
            db.collection("helpArticles")
        } else {
            db.collection("helpArticles").whereEqualTo("published", true)
        }
        // Unlike the other observers, the snapshot flow is handed to HelpArticlesMapFlow rather
        // than mapped inline here.
        return HelpArticlesMapFlow(query.snapshots())
    }

    /**
     * Agents are ordered by lowercased displayName, so "alice" and "Bob" sort as alice, Bob rather
     * than by raw character codes.
     */
    fun observeSupportAgents(): Flow<List<SupportAgentRecord>> {
        return db.collection("supportAgents")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    doc.toObject<SupportAgentRecord>()?.copy(id = doc.id)
                }.sortedBy { it.displayName.lowercase() }
            }
    }

    /**
     * On success the Result holds the new ticket's document id. The ticket document is written
     * first and its first message second, as two separate awaited writes.
     */
    suspend fun createTicket(
        userName: String,
        userPhoneOrEmail: String,
        category: SupportCategory,
        subject: String,
        description: String,
        priority: SupportPriority,
        whatsappOptIn: Boolean,
    ): Result<String> {
        // Starts as the collection path so that failures before a document reference exists
        // (sign-in or validation) still report a path. It is narrowed to the document path once
        // one is allocated.
        var path = "supportTickets"
        return try {
            val uid = requireUid()
            // Trimming and capping happen before the length check, so "  Hi  " becomes "Hi" (2
            // characters) and is rejected. A 200-character subject passes and is stored cut to
            // 160.
            val trimmedSubject = subject.trim().take(160)
            val trimmedDescription = description.trim().take(3000)
            // These IllegalArgumentExceptions are raised inside the try, so they come back as
            // Result.failure carrying the user-facing message and also reach handleFirestoreError.
            if (trimmedSubject.length < 3) throw IllegalArgumentException("Please add a short subject (at least 3 characters).")
            if (trimmedDescription.length < 5) throw IllegalArgumentException("Please describe the issue so our team can help.")

            // document() with no argument allocates a random id on the client, so the id is known
            // before anything is written.
            val ticketRef = db.collection("supportTickets").document()
            path = ticketRef.path
            // lastMessageAtEpochMs uses the device clock, while createdAt and updatedAt use server
            // timestamps, so the two kinds of time can disagree.
            val nowEpoch = System.currentTimeMillis()
            // A blank or whitespace-only name is stored as "Operator" on both the ticket and its
            // first message.
            val profileName = userName.trim().take(60).ifBlank { "Operator" }

            // Every ticket starts as OPEN with empty assigned-agent strings; only
            // updateTicketMetadata changes those fields. The last-message preview is the
            // description cut to 240 characters.
            ticketRef.set(
                mapOf(
                    "userId" to uid,
                    "userName" to profileName,
                    "userPhoneOrEmail" to userPhoneOrEmail.trim().take(120),
                    "category" to category.name,
                    "subject" to trimmedSubject,
                    "description" to trimmedDescription,
                    "status" to "OPEN",
                    "priority" to priority.name,
                    "assignedAgentUid" to "",
                    "assignedAgentName" to "",
                    "lastMessageText" to trimmedDescription.take(240),
                    "lastMessageAtEpochMs" to nowEpoch,
                    "whatsappOptIn" to whatsappOptIn,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()

            // The description is repeated as the first thread message with role USER. If this
            // second write fails, the ticket document already exists, yet the call returns a
            // failure whose path points at the ticket.
            val firstMessageRef = ticketRef.collection("messages").document()
            firstMessageRef.set(
                mapOf(
                    "ticketId" to ticketRef.id,
                    "senderId" to uid,
                    "senderName" to profileName,
                    "senderRole" to "USER",
                    "body" to trimmedDescription,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()

            Result.success(ticketRef.id)
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown rather than turned into a Result, so a cancelled
            // caller stops instead of seeing a failure.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * On success the Result holds a WhatsApp status line, or null when no WhatsApp notification
     * was attempted. The message write and the ticket update are separate awaited calls, not a
     * batch.
     */
    suspend fun sendTicketMessage(
        ticket: SupportTicket,
        senderName: String,
        body: String,
        asSupportStaff: Boolean,
        alsoNotifyWhatsApp: Boolean = false,
        whatsappRecipientE164: String? = null,
    ): Result<String?> {
        // Begins as the messages collection path and becomes the new message's document path once
        // the reference exists. A failure in the later ticket update still reports the message
        // path with OperationType.CREATE.
        var path = "supportTickets/${ticket.id}/messages"
        return try {
            val uid = requireUid()
            val trimmedBody = body.trim().take(3000)
            // The check runs after trimming, so a body of only spaces or newlines is rejected.
            if (trimmedBody.isEmpty()) throw IllegalArgumentException("Message cannot be empty.")

            val messageRef = db.collection("supportTickets")
                .document(ticket.id)
                .collection("messages")
                .document()
            path = messageRef.path

            // The role string and the default sender name both follow asSupportStaff; a blank
            // staff name becomes "DL Support Agent" and a blank user name "User".
            val role = if (asSupportStaff) "SUPPORT_AGENT" else "USER"
            messageRef.set(
                mapOf(
                    "ticketId" to ticket.id,
                    "senderId" to uid,
                    "senderName" to senderName.trim().take(60).ifBlank { if (asSupportStaff) "DL Support Agent" else "User" },
                    "senderRole" to role,
                    "body" to trimmedBody,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()

            // Status flips to whichever side must answer next: a staff reply sets WAITING_ON_USER,
            // and a user reply sets WAITING_ON_SUPPORT. This overrides any status set earlier
            // through updateTicketMetadata.
            val nextStatus = if (asSupportStaff) "WAITING_ON_USER" else "WAITING_ON_SUPPORT"
            db.collection("supportTickets").document(ticket.id).update(
                mapOf(
                    "status" to nextStatus,
                    "lastMessageText" to trimmedBody.take(240),
                    "lastMessageAtEpochMs" to System.currentTimeMillis(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()

            var whatsappStatus: String? = null
            // All four conditions are required, and the opt-in is read from the ticket object
            // passed in, not re-fetched. A user message never triggers WhatsApp, even with
            // alsoNotifyWhatsApp true.
            if (asSupportStaff && alsoNotifyWhatsApp && ticket.whatsappOptIn && !whatsappRecipientE164.isNullOrBlank()) {
                // The message text is tagged with the first 6 characters of the ticket id, so id
                // "abc123xyz" gives "[DL Chat Support #abc123] ..." followed by the trimmed body.
                val notifyResult = BackendGatewayClient.sendWhatsAppSupportNotification(
                    ticketId = ticket.id,
                    toPhoneE164 = whatsappRecipientE164,
                    textBody = "[DL Chat Support #${ticket.id.take(6)}] $trimmedBody",
                )
                // The gateway outcome does not fail the call. Each branch only changes the
                // returned text, because the reply is already saved in Firestore by this point.
                whatsappStatus = when (notifyResult) {
                    is BackendGatewayResult.Success -> "WhatsApp notification delivered."
                    is BackendGatewayResult.NotConfigured -> "Reply saved in-app (WhatsApp Cloud API backend not configured)."
                    is BackendGatewayResult.Failure -> "Reply saved in-app (WhatsApp: ${notifyResult.message})."
                }
            }

            Result.success(whatsappStatus)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Staff-only: the role is checked before the try, so a refused caller gets a SecurityException
     * failure without handleFirestoreError being called.
     */
    suspend fun addInternalNote(
        ticketId: String,
        authorName: String,
        note: String,
        staffRole: DlStaffRole,
    ): Result<Unit> {
        if (!staffRole.canOpenStaffConsole) return Result.failure(SecurityException("Support staff role required."))
        // Starts as the internalNotes collection path and is narrowed to the note's document path
        // once allocated.
        var path = "supportTickets/$ticketId/internalNotes"
        return try {
            val uid = requireUid()
            // Notes are capped at 2000 characters, lower than the 3000 used for messages, and are
            // rejected when empty after trimming.
            val trimmedNote = note.trim().take(2000)
            if (trimmedNote.isEmpty()) throw IllegalArgumentException("Note cannot be empty.")
            val noteRef = db.collection("supportTickets")
                .document(ticketId)
                .collection("internalNotes")
                .document()
            path = noteRef.path
            // The note goes to a subcollection that observeInternalNotes reads, separate from the
            // messages thread. A blank author name becomes "Support Staff".
            noteRef.set(
                mapOf(
                    "ticketId" to ticketId,
                    "authorUid" to uid,
                    "authorName" to authorName.trim().take(60).ifBlank { "Support Staff" },
                    "note" to trimmedNote,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Each null argument leaves that field untouched, while an empty string is written as given.
     * Calling with all arguments null still bumps updatedAt.
     */
    suspend fun updateTicketMetadata(
        ticketId: String,
        status: SupportTicketStatus? = null,
        priority: SupportPriority? = null,
        assignedAgentUid: String? = null,
        assignedAgentName: String? = null,
    ): Result<Unit> {
        val path = "supportTickets/$ticketId"
        return try {
            // The returned uid is discarded; the call only makes a signed-out caller fail. Unlike
            // addInternalNote, no staff role is checked here.
            requireUid()
            // Typed Any? so that the server-timestamp sentinel and the enum-name strings can share
            // one map.
            val updates = mutableMapOf<String, Any?>(
                "updatedAt" to FieldValue.serverTimestamp(),
            )
            status?.let { updates["status"] = it.name }
            priority?.let { updates["priority"] = it.name }
            assignedAgentUid?.let { updates["assignedAgentUid"] = it }
            assignedAgentName?.let { updates["assignedAgentName"] = it }
            // update, unlike set, requires the ticket document to exist already, and writes only
            // the keys in the map.
            db.collection("supportTickets").document(ticketId).update(updates).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * A blank or null articleId creates a new article with a generated id; otherwise the named
     * document is replaced. The existing document is read first so that counters and createdAt
     * survive the rewrite.
     */
    suspend fun upsertHelpArticle(
        articleId: String?,
        category: SupportCategory,
        title: String,
        summary: String,
        bodyMarkdown: String,
        published: Boolean,
        staffRole: DlStaffRole,
    ): Result<Unit> {
        // Same staff gate as addInternalNote, checked before any Firestore access.
        if (!staffRole.canOpenStaffConsole) return Result.failure(SecurityException("Support staff role required."))
        var path = "helpArticles"
        return try {
            val uid = requireUid()
            val trimmedTitle = title.trim().take(120)
            // Only the title is validated; summary and body are trimmed and capped but may be
            // empty.
            if (trimmedTitle.length < 3) throw IllegalArgumentException("Article title must be at least 3 characters.")
            val articleRef = if (!articleId.isNullOrBlank()) {
                db.collection("helpArticles").document(articleId)
            } else {
                db.collection("helpArticles").document()
            }
            path = articleRef.path
            // For a new or missing document this returns a snapshot with no fields, so every
            // getLong and getTimestamp below returns null and its default applies.
            val existing = articleRef.get().await()
            // Title words of at least 3 characters become search keywords.
            val keywords = trimmedTitle
                .lowercase()
                .split(Regex("\\s+"))
                .filter { it.length >= 3 }
            // set without merge replaces the whole document, so any field not listed in this map
            // is removed from an existing article.
            articleRef.set(
                mapOf(
                    "category" to category.name,
                    "title" to trimmedTitle,
                    "summary" to summary.trim().take(240),
                    "bodyMarkdown" to bodyMarkdown.trim().take(5000),
                    "keywords" to keywords,
                    "published" to published,
                    "sortOrder" to (existing.getLong("sortOrder")?.toInt() ?: 1),
                    "helpfulCount" to (existing.getLong("helpfulCount")?.toInt() ?: 0),
                    "updatedByUid" to uid,
                    "createdAt" to (existing.getTimestamp("createdAt") ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * The agent document id is the agent's userId, so calling again for the same user overwrites
     * that one record instead of adding another.
     */
    suspend fun upsertSupportAgent(
        userId: String,
        displayName: String,
        specialty: String,
        availabilityStatus: String,
        actorRole: DlStaffRole,
    ): Result<Unit> {
        // Requires canManageRolesAndPlatform, a different flag from the staff-console check used
        // by the other writers. No requireUid call follows, so only this role argument gates the
        // write.
        if (!actorRole.canManageRolesAndPlatform) return Result.failure(SecurityException("Admin permission required."))
        val path = "supportAgents/$userId"
        return try {
            val agentRef = db.collection("supportAgents").document(userId)
            // The read keeps activeTicketCount and createdAt across rewrites, defaulting to 0 and
            // a server timestamp when the document is new.
            val existing = agentRef.get().await()
            // availabilityStatus is stored exactly as passed, unlike displayName and specialty,
            // which are trimmed and capped at 60 characters.
            agentRef.set(
                mapOf(
                    "userId" to userId,
                    "displayName" to displayName.trim().take(60),
                    "specialty" to specialty.trim().take(60),
                    "availabilityStatus" to availabilityStatus,
                    "activeTicketCount" to (existing.getLong("activeTicketCount")?.toInt() ?: 0),
                    "createdAt" to (existing.getTimestamp("createdAt") ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Fixed help articles held in memory, separate from the helpArticles collection. All of
         * them are published with sortOrder 1 to 5 in list order, and their keywords are set by
         * hand rather than built from the title.
         */
        val builtInHelpArticles: List<HelpArticle> = listOf(
            HelpArticle(
                id = "help_otp_srilanka",
                category = "OTP_LOGIN",
                title = "Verifying Sri Lanka (+94) & International Phone Numbers",
                summary = "How to enter your mobile number in E.164 format and troubleshoot delayed OTP SMS codes.",
                bodyMarkdown = "Select Sri Lanka (+94) or your country in the phone selector and enter your mobile number (leading zeros like 077... are normalized automatically to +9477...). If the 6-digit SMS code does not arrive within 60 seconds, check signal coverage, disable SMS spam filtering, and tap Resend code once the countdown finishes.",
                keywords = listOf("sri lanka", "+94", "otp", "sms", "verification", "login"),
                published = true,
                sortOrder = 1,
            ),
            HelpArticle(
                id = "help_link_phone",
                category = "ACCOUNT_PHONE",
                title = "Linking or Changing Your Verified Phone Number",
                summary = "Keep your existing chats, contacts, and linked devices when adding or updating a phone number.",
                bodyMarkdown = "Open Settings > Account > Phone & Security to link a phone number to your existing DL Chat or Death Legion account. Linking attaches your verified phone credential to your current UID so none of your messages or linked devices are lost.",
                keywords = listOf("link", "change", "phone", "uid", "migration"),
                published = true,
                sortOrder = 2,
            ),
            HelpArticle(
                id = "help_restrictions_appeals",
                category = "RESTRICTIONS_APPEALS",
                title = "Understanding Account Restrictions & Submitting Appeals",
                summary = "Feature-specific limits, expiration timers, and independent moderator review.",
                bodyMarkdown = "DL Chat applies targeted feature restrictions (such as temporary DM or media limits) before severe suspensions whenever possible. You can always view active restrictions, exact expiration times, and submit up to 3 appeals from Settings > Account Status & Appeals. Every appeal is reviewed by a moderator who did not issue the original enforcement.",
                keywords = listOf("ban", "restriction", "appeal", "suspended", "warning"),
                published = true,
                sortOrder = 3,
            ),
            HelpArticle(
                id = "help_linked_devices",
                category = "LINKED_DEVICES",
                title = "Linking Desktop, Web & Tablet Devices Securely",
                summary = "Short-lived QR pairing tokens and revoking active sessions.",
                bodyMarkdown = "In Settings > Linked Devices, tap Link a New Device to generate a single-use short-lived QR pairing token. Approve the pairing from an already authenticated phone. Revoking a device invalidates its session immediately.",
                keywords = listOf("qr", "linked", "device", "desktop", "revoke"),
                published = true,
                sortOrder = 4,
            ),
            HelpArticle(
                id = "help_whatsapp_notices",
                category = "WHATSAPP_BUSINESS",
                title = "Official WhatsApp Business Support & Opt-In",
                summary = "When DL Chat contacts you on WhatsApp and how to opt out.",
                bodyMarkdown = "DL Chat uses the official WhatsApp Business Cloud API exclusively when enabled by Death Legion administrators and opted into by you in Settings > Account > Phone & Security. You can opt out anytime inside DL Chat or by replying STOP on WhatsApp.",
                keywords = listOf("whatsapp", "business", "opt-in", "support", "meta"),
                published = true,
                sortOrder = 5,
            ),
        )

        /**
         * Fixed policy texts held in memory. Every entry is a draft with the same versionTag and
         * label, and each section is a heading paired with its body text, in display order.
         */
        val draftPolicyDocuments: List<LegalPolicyDocument> = listOf(
            LegalPolicyDocument(
                id = "community_guidelines",
                title = "Community Guidelines",
                versionTag = "DRAFT v6.0",
                isDraft = true,
                lastUpdatedLabel = "Draft Policy — Subject to Legal Review",
                sections = listOf(
                    "1. Respect & Anti-Harassment" to "Do not threaten, dox, stalk, or target individuals or communities with coordinated harassment or hate speech.",
                    "2. No Spam, Scams or Phishing" to "Automated bulk messaging, credential phishing, fake giveaways, impersonation of Death Legion staff, and malicious links are prohibited.",
                    "3. Safe Content & Lawful Conduct" to "Do not share illegal content, malware, or non-consensual private media in direct chats, groups, channels, or status stories.",
                    "4. Progressive Enforcement" to "DL Chat prioritizes formal warnings and scoped feature restrictions over immediate permanent bans, except in severe safety cases reviewed by human moderators.",
                ),
            ),
            LegalPolicyDocument(
                id = "terms_of_service",
                title = "Terms of Service",
                versionTag = "DRAFT v6.0",
                isDraft = true,
                lastUpdatedLabel = "Draft Policy — Subject to Legal Review",
                sections = listOf(
                    "1. Eligibility & Account Security" to "You are responsible for keeping your verified phone number, single sign-in credentials, and linked devices secure.",
                    "2. Acceptable Use" to "You agree not to circumvent anti-spam rate limits, reverse engineer private endpoints, or abuse support channels.",
                    "3. Service Availability" to "Phone OTP SMS, E2EE messaging, and optional WhatsApp Business notifications depend on carrier and third-party network availability.",
                ),
            ),
            LegalPolicyDocument(
                id = "privacy_policy",
                title = "Privacy Policy",
                versionTag = "DRAFT v6.0",
                isDraft = true,
                lastUpdatedLabel = "Draft Policy — Subject to Legal Review",
                sections = listOf(
                    "1. Data We Collect" to "DL Chat stores your profile details, verified phone number (E.164), linked device metadata, and encrypted message payloads strictly needed to operate messaging.",
                    "2. Moderation Evidence Privacy" to "When a user reports a specific message, only the reported snippet and identifiers are shared with human moderators—unrelated private chats remain inaccessible.",
                    "3. WhatsApp Business Opt-In" to "Optional support notifications sent over WhatsApp Business Cloud API require explicit user opt-in and can be disabled anytime.",
                ),
            ),
            LegalPolicyDocument(
                id = "enforcement_policy",
                title = "Ban, Enforcement & Appeal Policy",
                versionTag = "DRAFT v6.0",
                isDraft = true,
                lastUpdatedLabel = "Draft Policy — Subject to Legal Review",
                sections = listOf(
                    "1. Human-in-the-Loop Guarantee" to "Automated spam and triage heuristics may trigger temporary rate limits or moderation queues, but permanent suspensions require human Senior Moderator or Admin confirmation.",
                    "2. Independent Appeals" to "Users may appeal eligible restrictions up to 3 times. Appeals cannot be adjudicated by the moderator who issued the original enforcement.",
                ),
            ),
            LegalPolicyDocument(
                id = "support_retention",
                title = "Support & Data Retention Policy",
                versionTag = "DRAFT v6.0",
                isDraft = true,
                lastUpdatedLabel = "Draft Policy — Subject to Legal Review",
                sections = listOf(
                    "1. Support Tickets" to "Support conversations are visible to you and authorized DL Chat Support Agents. Internal triage notes are restricted strictly to staff.",
                    "2. Audit & Security Logs" to "Immutable moderation and authentication security events are retained for platform integrity and abuse investigation.",
                ),
            ),
        )
    }
}
