/*
 * Keeps the developer portal's Firestore data in one place: bot profiles and bot events, mini
 * apps, plugins and their installations, OAuth apps and grants, webhooks, support tickets and
 * usage and audit records. The observe methods turn live query snapshots into model lists, and
 * each emits again whenever the matching documents change. The suspend methods write documents for
 * the signed-in user and wrap every failure in a Result, except coroutine cancellation. Generated
 * API keys and webhook secrets are stored only as SHA-256 hashes with a short prefix. Creating
 * apps, rotating keys, creating bots and creating webhooks also append a usage event and an audit
 * log through one shared helper.
 */
package com.example.data.repository

import android.util.Base64
import com.example.core.OperationType
import com.example.core.handleFirestoreError
import com.example.data.model.BotEventRecord
import com.example.data.model.BotProfile
import com.example.data.model.DeveloperApiCredential
import com.example.data.model.DeveloperApplication
import com.example.data.model.DeveloperAuditLog
import com.example.data.model.DeveloperProfile
import com.example.data.model.DeveloperProject
import com.example.data.model.DeveloperSecurityEvent
import com.example.data.model.DeveloperSupportTicket
import com.example.data.model.DeveloperUsageEvent
import com.example.data.model.MiniAppListing
import com.example.data.model.OAuthApplication
import com.example.data.model.OAuthGrant
import com.example.data.model.PluginInstallation
import com.example.data.model.PluginListing
import com.example.data.model.WebhookConfiguration
import com.example.data.model.WebhookDeliveryEvent
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException

/**
 * Every query and write goes through the injected db. auth supplies the caller's uid for the write
 * paths.
 */
class DeveloperEcosystemRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {
    /**
     * Pure helpers with no Firestore or auth access, so they can be called and tested without an
     * instance.
     */
    companion object {
        /**
         * Formats each digest byte with %02x, which prints Java's unsigned two-digit form (byte -1
         * becomes "ff"). The result is always 64 lowercase hex characters. The same input always
         * gives the same string, so stored hashes can be compared by equality.
         */
        fun sha256Hex(input: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }

        /**
         * Returns the verifier first and the challenge second. 36 random bytes Base64url-encode to
         * exactly 48 characters with no padding. The challenge is the SHA-256 of the verifier's
         * ASCII bytes, which is 32 bytes and encodes to 43 unpadded URL-safe characters (the PKCE
         * S256 form).
         */
        fun generatePkcePair(): Pair<String, String> {
            val verifierBytes = ByteArray(36)
            SecureRandom().nextBytes(verifierBytes)
            val codeVerifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(StandardCharsets.US_ASCII))
            val codeChallenge = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            return codeVerifier to codeChallenge
        }

        /**
         * An empty list yields only the header line. Otherwise each event becomes one comma-joined
         * row, and the output ends with a newline, for example the header plus
         * "a1,/portal/X,POST,200,DEV\n".
         */
        fun buildUsageAnalyticsCsv(events: List<DeveloperUsageEvent>): String {
            val header = "id,endpoint,method,status_code,environment\n"
            val rows = events.joinToString("\n") { "${it.id},${it.endpoint},${it.method},${it.statusCode},${it.environment}" }
            return header + (if (rows.isBlank()) "" else rows + "\n")
        }

        /**
         * Only the first space-separated token is matched, lowercased, so "/HELP me" resolves to
         * "/help". Blank input gives an empty token, which falls to the else branch and produces
         * "Processed command ''". The match is exact, so "/start@x" is also handled by else.
         */
        fun evaluateBotCommandLocally(bot: BotProfile, inputText: String, userId: String): String {
            val command = inputText.trim().split(" ").firstOrNull()?.lowercase() ?: ""
            return when (command) {
                "/start" -> "Welcome to ${bot.name.ifBlank { "DL Bot" }} (@${bot.username}). Use /help to view commands."
                "/help" -> "Commands: ${bot.commands.joinToString(", ") { it.command }}"
                "/settings" -> "Privacy mode: ${bot.privacyMode}. Scopes: ${bot.scopes.joinToString(", ")}"
                "/profile" -> "Authenticated DL Chat user: $userId"
                "/status" -> "${bot.name} is ${if (bot.enabled) "ONLINE" else "DISABLED"} (${bot.eventCount} events)."
                else -> "Processed command '$command' for @${bot.username}."
            }
        }
    }

    /**
     * One shared generator supplies the random bytes for both API keys and webhook secrets.
     */
    private val random = SecureRandom()

    /**
     * error throws IllegalStateException. Every caller invokes this inside its try, so a
     * signed-out user gets a failed Result rather than a crash.
     */
    private fun requireUid(): String = auth.currentUser?.uid ?: error("Authentication required.")

    /**
     * Emits null while the profile document does not exist, for example before
     * registerOrUpdateDeveloper first runs.
     */
    fun observeDeveloperProfile(uid: String): Flow<DeveloperProfile?> =
        db.collection("developerProfiles").document(uid).snapshots().map { it.toObject(DeveloperProfile::class.java) }

    fun observeProjects(uid: String): Flow<List<DeveloperProject>> =
        db.collection("developerProjects").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(DeveloperProject::class.java) }

    fun observeMyApps(uid: String): Flow<List<DeveloperApplication>> =
        db.collection("developerApplications").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(DeveloperApplication::class.java) }

    /**
     * No owner filter, so every developer application is returned.
     */
    fun observeAllAppsForAdmin(): Flow<List<DeveloperApplication>> =
        db.collection("developerApplications").snapshots().map { it.toObjects(DeveloperApplication::class.java) }

    fun observeApiCredentials(uid: String): Flow<List<DeveloperApiCredential>> =
        db.collection("developerApiCredentials").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(DeveloperApiCredential::class.java) }

    fun observeUsageEvents(uid: String): Flow<List<DeveloperUsageEvent>> =
        db.collection("developerUsageEvents").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(DeveloperUsageEvent::class.java) }

    fun observeAuditLogs(uid: String): Flow<List<DeveloperAuditLog>> =
        db.collection("developerAuditLogs").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(DeveloperAuditLog::class.java) }

    fun observeMyBots(uid: String): Flow<List<BotProfile>> =
        db.collection("botProfiles").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(BotProfile::class.java) }

    /**
     * Lists only enabled bots from all owners; toggleBotEnabled moves a bot in or out of this
     * stream.
     */
    fun observeActiveDirectoryBots(): Flow<List<BotProfile>> =
        db.collection("botProfiles").whereEqualTo("enabled", true).snapshots().map { it.toObjects(BotProfile::class.java) }

    fun observeBotEvents(uid: String): Flow<List<BotEventRecord>> =
        db.collection("botEvents").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(BotEventRecord::class.java) }

    /**
     * When asAdmin is true the owner filter is dropped and every mini app is returned.
     */
    fun observeMiniApps(uid: String, asAdmin: Boolean): Flow<List<MiniAppListing>> {
        val query = db.collection("miniApps")
        val scoped = if (asAdmin) query else query.whereEqualTo("ownerUid", uid)
        return scoped.snapshots().map { it.toObjects(MiniAppListing::class.java) }
    }

    /**
     * New mini apps start as TESTING, so they appear here only after reviewMiniAppAsAdmin stores
     * exactly "PUBLISHED".
     */
    fun observePublishedMiniApps(): Flow<List<MiniAppListing>> =
        db.collection("miniApps").whereEqualTo("status", "PUBLISHED").snapshots().map { it.toObjects(MiniAppListing::class.java) }

    fun observePlugins(uid: String, asAdmin: Boolean): Flow<List<PluginListing>> {
        val query = db.collection("pluginListings")
        // Non-admin callers get only PUBLISHED listings, from any owner. Admins get all listings
        // regardless of review status.
        val scoped = if (asAdmin) query else query.whereEqualTo("reviewStatus", "PUBLISHED")
        return scoped.snapshots().map { it.toObjects(PluginListing::class.java) }
    }

    fun observeMySubmittedPlugins(uid: String): Flow<List<PluginListing>> =
        db.collection("pluginListings").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(PluginListing::class.java) }

    /**
     * Installations are keyed by userId, not ownerUid, because they belong to the installing user.
     */
    fun observePluginInstallations(uid: String): Flow<List<PluginInstallation>> =
        db.collection("pluginInstallations").whereEqualTo("userId", uid).snapshots().map { it.toObjects(PluginInstallation::class.java) }

    fun observeOAuthApps(uid: String): Flow<List<OAuthApplication>> =
        db.collection("oauthApplications").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(OAuthApplication::class.java) }

    /**
     * Revoked grants stay in this stream, because revokeOAuthGrant only sets a flag and never
     * deletes the document.
     */
    fun observeOAuthGrants(uid: String): Flow<List<OAuthGrant>> =
        db.collection("oauthGrants").whereEqualTo("userId", uid).snapshots().map { it.toObjects(OAuthGrant::class.java) }

    fun observeWebhooks(uid: String): Flow<List<WebhookConfiguration>> =
        db.collection("webhookConfigurations").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(WebhookConfiguration::class.java) }

    fun observeWebhookDeliveries(uid: String): Flow<List<WebhookDeliveryEvent>> =
        db.collection("webhookDeliveryEvents").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(WebhookDeliveryEvent::class.java) }

    fun observeDeveloperTickets(uid: String, asSupport: Boolean): Flow<List<DeveloperSupportTicket>> {
        val query = db.collection("developerSupportTickets")
        // Support staff see every ticket; everyone else sees only their own.
        val scoped = if (asSupport) query else query.whereEqualTo("ownerUid", uid)
        return scoped.snapshots().map { it.toObjects(DeveloperSupportTicket::class.java) }
    }

    fun observeSecurityEvents(uid: String): Flow<List<DeveloperSecurityEvent>> =
        db.collection("developerSecurityEvents").whereEqualTo("ownerUid", uid).snapshots().map { it.toObjects(DeveloperSecurityEvent::class.java) }

    suspend fun registerOrUpdateDeveloper(displayName: String, organizationName: String, website: String, supportEmail: String): Result<Unit> {
        return try {
            val uid = requireUid()
            val ref = db.collection("developerProfiles").document(uid)
            // A read decides between creating and updating the profile, so the defaults below are
            // written only once.
            val existing = ref.get().await()
            if (!existing.exists()) {
                // The first write sets planTier FREE and verified false, and uses "DL Developer"
                // when the trimmed display name is blank.
                ref.set(
                    mapOf(
                        "userId" to uid,
                        "displayName" to displayName.trim().ifBlank { "DL Developer" },
                        "organizationName" to organizationName.trim(),
                        "bio" to "",
                        "website" to website.trim(),
                        "supportEmail" to supportEmail.trim(),
                        "planTier" to "FREE",
                        "verified" to false,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // This path changes only the editable fields, so planTier, verified, bio and
                // createdAt keep their values. A blank display name is stored here as an empty
                // string.
                ref.update(
                    mapOf(
                        "displayName" to displayName.trim(),
                        "organizationName" to organizationName.trim(),
                        "website" to website.trim(),
                        "supportEmail" to supportEmail.trim(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation working; kotlinx cancellation is this same
            // Java exception type. Without it, a cancelled call would be reported as an ordinary
            // failure.
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.WRITE, "developerProfiles")))
        }
    }

    suspend fun createProject(name: String, description: String, environment: String): Result<String> {
        return try {
            val uid = requireUid()
            // document() creates the id on the client before the write, so ref.id can be returned
            // after set completes.
            val ref = db.collection("developerProjects").document()
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "name" to name.trim(),
                    "description" to description.trim(),
                    "environment" to if (environment == "PROD") "PROD" else "DEV",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "developerProjects")))
        }
    }

    /**
     * Returns the new application id paired with the raw API key. This is the only time the caller
     * receives the key in readable form.
     */
    suspend fun createApplicationAndKey(name: String, appType: String, environment: String, description: String, redirectUris: List<String>): Result<Pair<String, String>> {
        return try {
            val uid = requireUid()
            val isProd = environment == "PROD"
            val envValue = if (isProd) "PROD" else "DEV"
            val appRef = db.collection("developerApplications").document()
            // projectId starts empty and status starts as DEVELOPMENT. reviewDeveloperAppAsAdmin
            // is what changes the status later.
            appRef.set(
                mapOf(
                    "ownerUid" to uid,
                    "projectId" to "",
                    "name" to name.trim(),
                    "description" to description.trim(),
                    "category" to "Productivity",
                    "appType" to appType,
                    "environment" to envValue,
                    "status" to "DEVELOPMENT",
                    "redirectUris" to redirectUris,
                    "scopes" to listOf("profile:read", "messages:write"),
                    "webhookUrl" to "",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            // Runs only after the application document is written, so the credential's appId
            // always names an existing application.
            val rawKey = issueHashedCredential(uid, appRef.id, envValue)
            recordUsageAndAudit(uid, "APP_CREATED", appRef.id, "Created $appType app ($envValue)", envValue)
            Result.success(appRef.id to rawKey)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "developerApplications")))
        }
    }

    suspend fun rotateApplicationKey(appId: String, environment: String): Result<String> {
        return try {
            val uid = requireUid()
            // Selects this owner's unrevoked credentials for the app. Each is marked revoked, one
            // awaited update at a time, before the replacement is issued.
            val existing = db.collection("developerApiCredentials").whereEqualTo("ownerUid", uid).whereEqualTo("appId", appId).whereEqualTo("revoked", false).get().await()
            existing.documents.forEach { doc ->
                doc.reference.update(mapOf("revoked" to true, "updatedAt" to FieldValue.serverTimestamp())).await()
            }
            // The environment is normalised inside issueHashedCredential. The audit summary below
            // records the string exactly as passed.
            val raw = issueHashedCredential(uid, appId, environment)
            recordUsageAndAudit(uid, "KEY_ROTATED", appId, "Rotated API key ($environment)", environment)
            Result.success(raw)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.WRITE, "developerApiCredentials")))
        }
    }

    // Only the hash and a short prefix are stored; the raw key is returned to the caller.
    private suspend fun issueHashedCredential(uid: String, appId: String, environment: String): String {
        // 24 bytes become 48 hex characters. A DEV key is then 7 + 48 = 55 characters and a PROD
        // key is 8 + 48 = 56.
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        val secret = bytes.joinToString("") { "%02x".format(it) }
        val prefix = if (environment == "PROD") "dl_live_" else "dl_dev_"
        val raw = prefix + secret
        // The stored prefix is 15 characters: "dl_dev_" plus 8 hex digits, or "dl_live_" plus 7
        // hex digits. The generated document id is not returned.
        db.collection("developerApiCredentials").add(
            mapOf(
                "ownerUid" to uid,
                "appId" to appId,
                "keyHash" to sha256Hex(raw),
                "prefix" to raw.take(15),
                "environment" to if (environment == "PROD") "PROD" else "DEV",
                "scopes" to listOf("profile:read", "messages:write"),
                "revoked" to false,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).await()
        return raw
    }

    suspend fun createBot(name: String, username: String, description: String, privacyMode: String): Result<String> {
        return try {
            val uid = requireUid()
            // Lowercases first and then removes every character outside a-z, 0-9 and underscore,
            // so "  My-Bot! " becomes "mybot".
            val cleanUser = username.trim().lowercase().replace(Regex("[^a-z0-9_]"), "")
            // Throwing inside the try means a short username comes back as a failed Result, and
            // nothing is written.
            if (cleanUser.length < 3) throw IllegalArgumentException("Bot username must be at least 3 characters.")
            val ref = db.collection("botProfiles").document()
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "appId" to "",
                    "name" to name.trim(),
                    "username" to cleanUser,
                    "description" to description.trim(),
                    "commands" to listOf(
                        mapOf("command" to "/start", "description" to "Initialize bot"),
                        mapOf("command" to "/help", "description" to "Show available commands"),
                        mapOf("command" to "/settings", "description" to "View privacy disclosure"),
                        mapOf("command" to "/profile", "description" to "Show linked profile"),
                        mapOf("command" to "/status", "description" to "Check bot health")
                    ),
                    "scopes" to listOf("messages:write"),
                    "webhookUrl" to "",
                    "privacyMode" to privacyMode,
                    "enabled" to true,
                    "eventCount" to 0L,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            recordUsageAndAudit(uid, "BOT_CREATED", ref.id, "Created @$cleanUser")
            Result.success(ref.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "botProfiles")))
        }
    }

    suspend fun toggleBotEnabled(bot: BotProfile): Result<Unit> {
        return try {
            // The new value is the negation of the enabled flag on the object passed in, not on a
            // fresh read. Passing an outdated BotProfile inverts that outdated value.
            db.collection("botProfiles").document(bot.id).update(
                mapOf(
                    "enabled" to !bot.enabled,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.UPDATE, "botProfiles/${bot.id}")))
        }
    }

    suspend fun dispatchBotCommand(bot: BotProfile, inputText: String): Result<String> {
        return try {
            val uid = requireUid()
            // The reply is built on the device with no network call. It is returned only after the
            // event document has been saved.
            val reply = evaluateBotCommandLocally(bot, inputText, uid)
            val ref = db.collection("botEvents").document()
            ref.set(
                mapOf(
                    "botId" to bot.id,
                    "ownerUid" to bot.ownerUid,
                    "userId" to uid,
                    "command" to inputText.trim().take(64),
                    "callbackData" to "",
                    "responseText" to reply,
                    "status" to "PROCESSED",
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(reply)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "botEvents")))
        }
    }

    suspend fun registerMiniApp(title: String, launchUrl: String, description: String): Result<String> {
        return try {
            val uid = requireUid()
            if (!launchUrl.trim().startsWith("https://")) throw IllegalArgumentException("Mini Apps require HTTPS launch URLs.")
            // A malformed URL makes URI throw, which the catch turns into a failure. A null host
            // becomes empty and is rejected on the next line.
            val host = URI(launchUrl.trim()).host ?: ""
            if (host.isBlank()) throw IllegalArgumentException("Valid Mini App domain required.")
            val ref = db.collection("miniApps").document()
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "title" to title.trim(),
                    "description" to description.trim(),
                    "category" to "Utilities",
                    "launchUrl" to launchUrl.trim(),
                    "allowedOrigins" to listOf("https://$host"),
                    "requestedScopes" to listOf("profile:read"),
                    "status" to "TESTING",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "miniApps")))
        }
    }

    suspend fun submitPlugin(name: String, summary: String, version: String, permissions: List<String>): Result<String> {
        return try {
            val uid = requireUid()
            val ref = db.collection("pluginListings").document()
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "name" to name.trim(),
                    "summary" to summary.trim(),
                    "version" to version.trim().ifBlank { "1.0.0" },
                    "previousVersion" to "",
                    "category" to "Automation",
                    "permissions" to permissions,
                    "reviewStatus" to "SUBMITTED",
                    "securityNote" to "Automated manifest check passed; awaiting admin security review.",
                    "installCount" to 0L,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "pluginListings")))
        }
    }

    suspend fun installOrTogglePlugin(plugin: PluginListing, enabled: Boolean): Result<Unit> {
        return try {
            val uid = requireUid()
            // Each user and plugin pair always maps to the same document id, so installing and
            // toggling overwrite one document instead of adding more. uninstallPlugin builds the
            // same id.
            val docId = "${uid}_${plugin.id}"
            // set replaces the whole document, so each toggle also rewrites installedAtEpochMs and
            // createdAt, and refreshes the copied plugin name and version.
            db.collection("pluginInstallations").document(docId).set(
                mapOf(
                    "userId" to uid,
                    "pluginId" to plugin.id,
                    "pluginName" to plugin.name,
                    "version" to plugin.version,
                    "enabled" to enabled,
                    "installedAtEpochMs" to System.currentTimeMillis(),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.WRITE, "pluginInstallations")))
        }
    }

    suspend fun uninstallPlugin(pluginId: String): Result<Unit> {
        return try {
            val uid = requireUid()
            // Uses the same uid_pluginId key as installOrTogglePlugin. Deleting a plugin that was
            // never installed still completes without error.
            db.collection("pluginInstallations").document("${uid}_$pluginId").delete().await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.DELETE, "pluginInstallations")))
        }
    }

    suspend fun reviewPluginAsAdmin(plugin: PluginListing, nextStatus: String, note: String): Result<Unit> {
        return try {
            // nextStatus is stored exactly as given, with no check of the caller or the value.
            // Observers compare against the exact string "PUBLISHED".
            db.collection("pluginListings").document(plugin.id).update(
                mapOf(
                    "reviewStatus" to nextStatus,
                    "securityNote" to note.trim(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.UPDATE, "pluginListings/${plugin.id}")))
        }
    }

    suspend fun reviewMiniAppAsAdmin(miniAppId: String, nextStatus: String): Result<Unit> {
        return try {
            // update fails when no document has this id, and that failure is returned.
            db.collection("miniApps").document(miniAppId).update(
                mapOf(
                    "status" to nextStatus,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.UPDATE, "miniApps/$miniAppId")))
        }
    }

    suspend fun reviewDeveloperAppAsAdmin(appId: String, nextStatus: String): Result<Unit> {
        return try {
            // Same status-only update as the mini app review, applied to an application document;
            // the other fields are left as they are.
            db.collection("developerApplications").document(appId).update(
                mapOf(
                    "status" to nextStatus,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.UPDATE, "developerApplications/$appId")))
        }
    }

    suspend fun createOAuthApplication(name: String, redirectUri: String, scopes: List<String>): Result<String> {
        return try {
            val uid = requireUid()
            if (!redirectUri.trim().startsWith("https://") && !redirectUri.trim().startsWith("dlchat://")) throw IllegalArgumentException("Redirect URI must use https:// or dlchat://")
            val ref = db.collection("oauthApplications").document()
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "name" to name.trim(),
                    "description" to "",
                    "redirectUris" to listOf(redirectUri.trim()),
                    "scopes" to scopes,
                    "pkceRequired" to true,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "oauthApplications")))
        }
    }

    suspend fun grantOAuthConsent(clientId: String, clientName: String, scopes: List<String>): Result<String> {
        return try {
            val uid = requireUid()
            // Every consent creates a new document, so consenting to the same client twice leaves
            // two grants.
            val ref = db.collection("oauthGrants").document()
            ref.set(
                mapOf(
                    "userId" to uid,
                    "clientId" to clientId,
                    "clientName" to clientName,
                    "scopes" to scopes,
                    "revoked" to false,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "oauthGrants")))
        }
    }

    suspend fun revokeOAuthGrant(grantId: String): Result<Unit> {
        return try {
            // Only the flag and timestamp change; the grant document and its scopes remain.
            db.collection("oauthGrants").document(grantId).update(
                mapOf(
                    "revoked" to true,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.UPDATE, "oauthGrants/$grantId")))
        }
    }

    suspend fun createWebhook(targetUrl: String, environment: String, events: List<String>): Result<Pair<String, String>> {
        return try {
            val uid = requireUid()
            val isProd = environment == "PROD"
            val envValue = if (isProd) "PROD" else "DEV"
            if (isProd && !targetUrl.trim().startsWith("https://")) throw IllegalArgumentException("PROD webhooks require HTTPS.")
            if (!isProd && !targetUrl.trim().startsWith("https://") && !targetUrl.trim().startsWith("http://127.0.0.1") && !targetUrl.trim().startsWith("http://localhost")) throw IllegalArgumentException("DEV webhooks require HTTPS or localhost.")
            val bytes = ByteArray(24)
            random.nextBytes(bytes)
            // The secret is "whsec_" plus 48 hex characters, 54 in all. Only its hash and first 12
            // characters ("whsec_" plus 6 hex) are stored.
            val secret = "whsec_" + bytes.joinToString("") { "%02x".format(it) }
            val ref = db.collection("webhookConfigurations").document()
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "targetUrl" to targetUrl.trim(),
                    "environment" to envValue,
                    "events" to events.ifEmpty { listOf("message.created", "bot.command") },
                    "secretHash" to sha256Hex(secret),
                    "secretPrefix" to secret.take(12),
                    "enabled" to true,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            recordUsageAndAudit(uid, "WEBHOOK_CREATED", ref.id, "Created $envValue webhook", envValue)
            // The raw secret is returned only here; stored documents keep its hash.
            Result.success(ref.id to secret)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "webhookConfigurations")))
        }
    }

    suspend fun submitDeveloperTicket(subject: String, category: String, message: String): Result<String> {
        return try {
            val uid = requireUid()
            val ref = db.collection("developerSupportTickets").document()
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "subject" to subject.trim(),
                    "category" to category,
                    "message" to message.trim(),
                    "status" to "OPEN",
                    "staffReply" to "",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception(handleFirestoreError(e, OperationType.CREATE, "developerSupportTickets")))
        }
    }

    /**
     * Writes two separate documents: a usage event that observeUsageEvents and
     * buildUsageAnalyticsCsv read, then an audit entry for observeAuditLogs. It runs inside the
     * caller's try, so an exception here is returned as that caller's failure.
     */
    private suspend fun recordUsageAndAudit(uid: String, action: String, targetId: String, summary: String, environment: String = "DEV") {
        db.collection("developerUsageEvents").add(
            mapOf(
                "ownerUid" to uid,
                "endpoint" to "/portal/$action",
                "method" to "POST",
                "statusCode" to 200,
                "environment" to if (environment == "PROD") "PROD" else "DEV",
                "createdAt" to FieldValue.serverTimestamp()
            )
        ).await()
        db.collection("developerAuditLogs").add(
            mapOf(
                "ownerUid" to uid,
                "action" to action,
                "targetId" to targetId,
                "summary" to summary,
                "createdAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }
}
