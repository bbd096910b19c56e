/*
 * Wraps Firestore reads and writes for a user's profile, settings, devices, contacts, contact
 * requests, folders, saved notes, backups and moderation reports. The observe functions wrap
 * snapshot listeners as Flows that emit freshly mapped model objects on every server change, for
 * whatever uid the caller passes. Each suspend write gets the signed-in uid from requireUserId,
 * trims and caps its inputs, awaits one or more Firestore writes and returns a Result instead of
 * throwing. All writes share one error path: coroutine cancellation is rethrown, and any other
 * exception goes to handleFirestoreError with an operation type and document path, then comes back
 * as Result.failure.
 */
package com.example.data.repository

import com.example.core.DeathLegionUserInfo
import com.example.core.IdentityKeyMaterial
import com.example.core.OperationType
import com.example.core.handleFirestoreError
import com.example.data.model.BackupRecord
import com.example.data.model.ChatFolder
import com.example.data.model.ContactEntry
import com.example.data.model.ContactRequest
import com.example.data.model.DeviceSession
import com.example.data.model.ModerationReport
import com.example.data.model.SavedMessage
import com.example.data.model.UserProfile
import com.example.data.model.UserSetting
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * The instance holds no cached state, so every call reads the current auth user and goes straight
 * to Firestore. The auth default lets callers pass only the database.
 */
class UserWorkspaceRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {
    /**
     * Every write calls this first. The IllegalStateException it throws when no one is signed in
     * is caught by that write's generic catch, so a signed-out call returns Result.failure rather
     * than crashing.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid ?: throw IllegalStateException("User must be signed in.")
    }

    // --- Reads ---
    fun observeMyProfile(uid: String): Flow<UserProfile?> {
        // A missing user document maps to null, so the flow emits null until the profile exists
        // and again if it is deleted.
        return db.collection("users").document(uid).snapshots()
            .map { it.toObject(UserProfile::class.java) }
    }

    /**
     * The query filters on the discoverable flag that updateProfile writes, so turning that flag
     * off removes the user from this list on the next snapshot.
     */
    fun observeDiscoverableUsers(): Flow<List<UserProfile>> {
        return db.collection("users")
            .whereEqualTo("discoverable", true)
            .snapshots()
            .map { snapshot -> snapshot.documents.mapNotNull { it.toObject(UserProfile::class.java) } }
    }

    /**
     * Settings live in one fixed document, users/{uid}/settings/preferences. That is the same
     * document updateSettings changes, so a saved setting comes back through this flow.
     */
    fun observeSettings(uid: String): Flow<UserSetting?> {
        return db.collection("users").document(uid).collection("settings").document("preferences")
            .snapshots().map { it.toObject(UserSetting::class.java) }
    }

    /**
     * Emits the whole devices subcollection each time. A device marked by revokeDevice stays in
     * the list with its revoked flag set, because that method never deletes it.
     */
    fun observeDevices(uid: String): Flow<List<DeviceSession>> {
        return db.collection("users").document(uid).collection("devices")
            .snapshots().map { snapshot -> snapshot.documents.mapNotNull { it.toObject(DeviceSession::class.java) } }
    }

    /**
     * mapNotNull drops any document whose toObject yields null, so the list holds only mapped
     * contacts.
     */
    fun observeContacts(uid: String): Flow<List<ContactEntry>> {
        return db.collection("users").document(uid).collection("contacts")
            .snapshots().map { snapshot -> snapshot.documents.mapNotNull { it.toObject(ContactEntry::class.java) } }
    }

    /**
     * Builds one listener for requests the user received and one for requests the user sent, then
     * merges them.
     */
    fun observeContactRequests(uid: String): Flow<List<ContactRequest>> {
        val received = db.collection("contact_requests").whereEqualTo("receiverId", uid).snapshots()
            .map { snapshot -> snapshot.documents.mapNotNull { it.toObject(ContactRequest::class.java) } }
        val sent = db.collection("contact_requests").whereEqualTo("senderId", uid).snapshots()
            .map { snapshot -> snapshot.documents.mapNotNull { it.toObject(ContactRequest::class.java) } }
        // combine emits only after both queries have delivered a first snapshot, and it recomputes
        // whenever either changes. distinctBy keeps the first copy of an id, so a document that
        // matches both queries appears once. The received copy wins because r comes first.
        return combine(received, sent) { r, s -> (r + s).distinctBy { it.id }.sortedByDescending { it.updatedAt } }
    }

    /**
     * Folders come back in snapshot order. The sortOrder field written by createFolder is not
     * applied here.
     */
    fun observeFolders(uid: String): Flow<List<ChatFolder>> {
        return db.collection("users").document(uid).collection("folders")
            .snapshots().map { snapshot -> snapshot.documents.mapNotNull { it.toObject(ChatFolder::class.java) } }
    }

    /**
     * Emits every saved note or saved message written by savePersonalNoteOrMessage, for the given
     * uid.
     */
    fun observeSavedMessages(uid: String): Flow<List<SavedMessage>> {
        return db.collection("users").document(uid).collection("saved_messages")
            .snapshots().map { snapshot -> snapshot.documents.mapNotNull { it.toObject(SavedMessage::class.java) } }
    }

    /**
     * Lists the records that recordBackup writes. These documents hold metadata only, not the
     * backup contents.
     */
    fun observeBackups(uid: String): Flow<List<BackupRecord>> {
        return db.collection("users").document(uid).collection("backups")
            .snapshots().map { snapshot -> snapshot.documents.mapNotNull { it.toObject(BackupRecord::class.java) } }
    }

    /**
     * adminMode picks the query. True listens to every report in the collection; false listens
     * only to reports whose reporterId equals uid, the field submitReport sets.
     */
    fun observeReports(uid: String, adminMode: Boolean): Flow<List<ModerationReport>> {
        val query: Query = if (adminMode) {
            db.collection("reports")
        } else {
            db.collection("reports").whereEqualTo("reporterId", uid)
        }
        return query.snapshots()
            .map { snapshot -> snapshot.documents.mapNotNull { it.toObject(ModerationReport::class.java) } }
    }

    // --- Security / Profile Writes ---

    suspend fun updateProfile(
        username: String,
        displayName: String,
        bio: String,
        avatarColor: String,
        photoDataBase64: String?,
        onlineStatus: String,
        showLastSeen: Boolean,
        showOnline: Boolean,
        readReceipts: Boolean,
        discoverable: Boolean,
        twoFactorEnabled: Boolean? = null,
        profilePhotoVisibility: String? = null,
        statusMessage: String? = null
    ): Result<Unit> {
        // path starts at collection level so that a failure before the uid is known, such as a
        // signed-out call, still reports a location. It is narrowed once the uid is resolved.
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid"
            // Usernames keep only lowercase letters, digits and underscores
            val cleanUsername = username.trim().lowercase()
                .replace("[^a-z0-9_]".toRegex(), "_")
                .take(30)
            // The length check runs after cleaning and truncation. For example, " Neo.One "
            // becomes "neo_one" (7 chars) and passes, while "Al" becomes "al" and throws
            // IllegalArgumentException, which the catch below turns into a failure.
            require(cleanUsername.length >= 3) { "Username must be at least 3 characters." }
            // Display name is trimmed and cut to 60 chars. Whitespace-only input becomes empty and
            // fails the next check.
            val cleanDisplay = displayName.trim().take(60)
            require(cleanDisplay.isNotEmpty()) { "Display name cannot be empty." }

            // Firestore update changes only the listed keys and fails if users/{uid} does not
            // exist yet, so this method never creates a profile. Both timestamps are set by the
            // server at write time.
            val data = mutableMapOf<String, Any?>(
                "username" to cleanUsername,
                "displayName" to cleanDisplay,
                "bio" to bio.trim().take(240),
                "avatarColor" to avatarColor.take(16),
                "onlineStatus" to onlineStatus,
                "showLastSeen" to showLastSeen,
                "showOnline" to showOnline,
                "readReceipts" to readReceipts,
                "discoverable" to discoverable,
                "lastSeenAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            
            // A null statusMessage leaves the key out of the update, which keeps whatever status
            // is already stored. A blank string is written and clears it. A null two-factor flag
            // or photo visibility likewise keeps the stored choice.
            statusMessage?.let {
                data["statusMessage"] = it.trim().take(120)
            }
            twoFactorEnabled?.let { data["twoFactorEnabled"] = it }
            profilePhotoVisibility?.let { data["profilePhotoVisibility"] = it }
            
            // The photo key is added only when the string is non-blank and at most 240,000 chars.
            // Null, blank or longer input is silently skipped, so the stored photo stays unchanged
            // rather than being cleared.
            if (!photoDataBase64.isNullOrBlank() && photoDataBase64.length <= 240_000) {
                data["photoDataBase64"] = photoDataBase64
            }
            
            // Everything goes in one update call, so the profile fields are applied together or
            // not at all.
            db.collection("users").document(uid).update(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // On the JVM this type is the one coroutine cancellation throws. Rethrowing it lets a
            // cancelled caller stop, instead of the cancellation being reported as a Firestore
            // failure.
            throw e
        } catch (e: Exception) {
            // Every other exception, including the require and requireUserId failures above, is
            // reported with this method's operation type and the last path set.
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Writes the linked profile fields in two separate awaited steps that are not batched. If the
     * second step fails, the public fields written by the first stay in place while the method
     * returns failure.
     */
    suspend fun linkDeathLegionProfile(info: DeathLegionUserInfo): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid"
            // Each value is capped to a fixed length before it goes into the user document. The
            // server stamps updatedAt.
            db.collection("users").document(uid).update(
                mapOf(
                    "legionUserId" to info.legionUserId.take(128),
                    "legionUsername" to info.username.take(80),
                    "legionMemberNumber" to info.memberNumber.take(64),
                    "legionVerificationStatus" to info.verificationStatus.take(40),
                    "legionPrimaryUnit" to info.primaryUnitName.take(120),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            // The private/info document is read first because update fails on a missing document.
            // When it is absent, only the public fields are written and the call still succeeds.
            val secureRef = db.collection("users").document(uid).collection("private").document("info")
            val snap = secureRef.get().await()
            if (snap.exists()) {
                secureRef.update(
                    mapOf(
                        "legionConnected" to true,
                        "legionMemberNumber" to info.memberNumber.take(64),
                        "legionUnit" to info.primaryUnitName.take(120),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Mirrors linkDeathLegionProfile. The fields are overwritten with empty strings rather than
     * removed, so readers see blank values after an unlink.
     */
    suspend fun unlinkDeathLegionProfile(): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid"
            db.collection("users").document(uid).update(
                mapOf(
                    "legionUserId" to "",
                    "legionUsername" to "",
                    "legionMemberNumber" to "",
                    "legionVerificationStatus" to "",
                    "legionPrimaryUnit" to "",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            val secureRef = db.collection("users").document(uid).collection("private").document("info")
            val snap = secureRef.get().await()
            // As in the link path, private/info is changed only if it already exists, here setting
            // legionConnected to false.
            if (snap.exists()) {
                secureRef.update(
                    mapOf(
                        "legionConnected" to false,
                        "legionMemberNumber" to "",
                        "legionUnit" to "",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Fingerprint and keyVersion are always written together with the server timestamp.
     */
    suspend fun updateIdentityKey(keyMaterial: IdentityKeyMaterial): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid"
            val data = mutableMapOf<String, Any?>(
                "publicKeyFingerprint" to keyMaterial.fingerprint,
                "keyVersion" to keyMaterial.keyVersion,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // A blank publicKeyBase64 leaves the stored public key untouched, so the fingerprint
            // and version can change while the key itself stays the same.
            if (keyMaterial.publicKeyBase64.isNotBlank()) {
                data["publicKeyBase64"] = keyMaterial.publicKeyBase64
            }

            db.collection("users").document(uid).update(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun updateSettings(setting: UserSetting): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            // update needs the preferences document to exist already. If it is missing, the write
            // fails and returns Result.failure; it does not create the document.
            path = "users/$uid/settings/preferences"
            // Two values are clamped before writing. For example, fontScale 2.0 is stored as 1.35
            // and 0.5 as 0.85, while autoLockSeconds -5 becomes 0 and 100000 becomes 86400.
            db.collection("users").document(uid).collection("settings").document("preferences")
                .update(
                    mapOf(
                        "themeMode" to setting.themeMode,
                        "accentColorHex" to setting.accentColorHex,
                        "bubbleStyle" to setting.bubbleStyle,
                        "fontScale" to setting.fontScale.coerceIn(0.85, 1.35),
                        "wallpaperId" to setting.wallpaperId,
                        "notificationsEnabled" to setting.notificationsEnabled,
                        "soundEnabled" to setting.soundEnabled,
                        "dndEnabled" to setting.dndEnabled,
                        "aiEnabled" to setting.aiEnabled,
                        "autoDownloadMedia" to setting.autoDownloadMedia,
                        "appLockEnabled" to setting.appLockEnabled,
                        "autoLockSeconds" to setting.autoLockSeconds.coerceIn(0, 86400),
                        "biometricLockEnabled" to setting.biometricLockEnabled,
                        "screenshotProtectionEnabled" to setting.screenshotProtectionEnabled,
                        "hideNotificationContent" to setting.hideNotificationContent,
                        "autoSyncOfflineQueue" to setting.autoSyncOfflineQueue,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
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
     * Contacts are keyed by the contact's uid under the current user, so calling this twice for
     * the same person updates one document.
     */
    suspend fun upsertContact(
        contactUid: String,
        displayName: String,
        username: String,
        favorite: Boolean,
        blocked: Boolean
    ): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            // Rejects a blank id and also the user's own uid, so a user cannot add themself as a
            // contact.
            require(contactUid.isNotBlank() && contactUid != uid) { "Invalid contact UID." }
            path = "users/$uid/contacts/$contactUid"
            val ref = db.collection("users").document(uid).collection("contacts").document(contactUid)
            // The read decides between update and set. An existing contact keeps its ownerUid,
            // contactUid and createdAt; a new one gets all of them. Blank names fall back to
            // defaults, for example "   " becomes "Operator".
            val snap = ref.get().await()
            if (snap.exists()) {
                ref.update(
                    mapOf(
                        "displayName" to displayName.trim().take(60).ifBlank { "Operator" },
                        "username" to username.trim().take(30).ifBlank { "user" },
                        "favorite" to favorite,
                        "blocked" to blocked,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                ref.set(
                    mapOf(
                        "ownerUid" to uid,
                        "contactUid" to contactUid,
                        "displayName" to displayName.trim().take(60).ifBlank { "Operator" },
                        "username" to username.trim().take(30).ifBlank { "user" },
                        "favorite" to favorite,
                        "blocked" to blocked,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * Deleting an id that has no document raises no error in this method, so the call still
     * returns success.
     */
    suspend fun removeContact(contactUid: String): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid/contacts/$contactUid"
            db.collection("users").document(uid).collection("contacts").document(contactUid).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /**
     * Writes a request document on behalf of the signed-in user, using the two profiles for
     * display names.
     */
    suspend fun sendContactRequest(
        me: UserProfile,
        target: UserProfile,
        message: String = "Let's connect on DL Chat"
    ): Result<Unit> {
        var path = "contact_requests"
        return try {
            val uid = requireUserId()
            require(target.userId.isNotBlank() && target.userId != uid) { "Cannot request yourself." }
            // The id depends only on the two uids, cut to 20 chars each. Sending again to the same
            // target overwrites the same document and resets status to PENDING, while a request
            // from the target back to this user gets a different id. For example, uids "abc" and
            // "xyz" give "req_abc_xyz".
            val requestId = "req_${uid.take(20)}_${target.userId.take(20)}"
            val ref = db.collection("contact_requests").document(requestId)
            // After the id is fixed, path holds the full document path, so errors name the exact
            // request.
            path = ref.path
            ref.set(
                mapOf(
                    "senderId" to uid,
                    "senderName" to me.displayName.trim().take(60).ifBlank { "Operator" },
                    "senderUsername" to me.username.trim().take(30).ifBlank { "operator" },
                    "receiverId" to target.userId,
                    "receiverName" to target.displayName.trim().take(60).ifBlank { target.username },
                    "status" to "PENDING",
                    "message" to message.trim().take(200),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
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
     * The request id is known up front, so path is fixed before any call that might fail.
     */
    suspend fun respondContactRequest(request: ContactRequest, accept: Boolean): Result<Unit> {
        val path = "contact_requests/${request.id}"
        return try {
            val uid = requireUserId()
            val status = if (accept) "ACCEPTED" else "DECLINED"
            // Only status and updatedAt change. The request document stays in place and keeps
            // showing in observeContactRequests for both sides.
            db.collection("contact_requests").document(request.id).update(
                mapOf(
                    "status" to status,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            // A contact is added only when accepting as the receiver, and only in the receiver's
            // own contacts, using the sender details copied onto the request. upsertContact
            // returns a Result that this method passes back, so a failure there reaches the
            // caller.
            if (accept && request.receiverId == uid) {
                return upsertContact(
                    contactUid = request.senderId,
                    displayName = request.senderName,
                    username = request.senderUsername,
                    favorite = false,
                    blocked = false
                )
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun createFolder(
        name: String,
        filterType: String,
        includeChatIds: List<String> = emptyList(),
        excludeChatIds: List<String> = emptyList(),
        iconName: String = "Folder",
        sortOrder: Int = 0
    ): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            val cleanName = name.trim().take(30)
            require(cleanName.isNotEmpty()) { "Folder name required." }
            val ref = db.collection("users").document(uid).collection("folders").document()
            path = ref.path
            // Inputs are capped before writing: sortOrder is clamped to 0..1000, so -3 becomes 0,
            // and each chat id list keeps its first 50 entries.
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "name" to cleanName,
                    "filterType" to filterType,
                    "iconName" to iconName.take(40),
                    "sortOrder" to sortOrder.coerceIn(0, 1000),
                    "includeChatIds" to includeChatIds.take(50),
                    "excludeChatIds" to excludeChatIds.take(50),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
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
     * Removes only the folder document. Chats listed in it are not touched.
     */
    suspend fun deleteFolder(folderId: String): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid/folders/$folderId"
            db.collection("users").document(uid).collection("folders").document(folderId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun savePersonalNoteOrMessage(
        text: String,
        sourceChatName: String,
        sourceMessageId: String? = null,
        noteCategory: String = "SAVED"
    ): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            // The text is trimmed before the 4000-char cap, so whitespace-only input becomes empty
            // and fails the next check.
            val cleanText = text.trim().take(4000)
            require(cleanText.isNotEmpty()) { "Note text cannot be empty." }
            val ref = db.collection("users").document(uid).collection("saved_messages").document()
            path = ref.path
            // filterValues removes the null sourceMessageId when none is given, so the field is
            // left out of the document instead of being stored as null.
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "text" to cleanText,
                    "sourceChatName" to sourceChatName.take(80),
                    "sourceMessageId" to sourceMessageId?.take(128),
                    "noteCategory" to noteCategory.take(30),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteSavedMessage(savedId: String): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid/saved_messages/$savedId"
            db.collection("users").document(uid).collection("saved_messages").document(savedId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /**
     * Records backup metadata only. Negative counts are clamped to zero, and encryptionAlg is a
     * fixed label written as is; nothing here encrypts or checks the file.
     */
    suspend fun recordBackup(fileName: String, itemCount: Int, sizeBytes: Long): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            val ref = db.collection("users").document(uid).collection("backups").document()
            path = ref.path
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "fileName" to fileName.take(160),
                    "itemCount" to itemCount.coerceAtLeast(0),
                    "sizeBytes" to sizeBytes.coerceAtLeast(0L),
                    "encryptionAlg" to "PBKDF2+AES-256-GCM",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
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
     * Marks the device as revoked instead of deleting it. The update fails, and the method returns
     * failure, if the device document does not exist.
     */
    suspend fun revokeDevice(deviceId: String): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid/devices/$deviceId"
            db.collection("users").document(uid).collection("devices").document(deviceId).update(
                mapOf(
                    "revoked" to true,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    // --- Moderation (Reports / Admin) ---
    suspend fun submitReport(targetUid: String, targetType: String, reason: String): Result<Unit> {
        var path = "reports"
        return try {
            val uid = requireUserId()
            val cleanReason = reason.trim().take(500)
            // The reason is trimmed and cut to 500 chars before the length check. For example, "
            // ok " becomes "ok", which has 2 chars and throws.
            require(cleanReason.length >= 3) { "Please provide a brief reason (3+ chars)." }
            // Each report gets a new auto id and starts as OPEN, with reporterId set to the
            // caller. That is the field observeReports filters on outside adminMode.
            val ref = db.collection("reports").document()
            path = ref.path
            ref.set(
                mapOf(
                    "reporterId" to uid,
                    "targetUid" to targetUid.take(128),
                    "targetType" to targetType,
                    "reason" to cleanReason,
                    "status" to "OPEN",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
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
     * The status string is written exactly as passed, with no check against a list of values.
     */
    suspend fun adminUpdateReportStatus(reportId: String, status: String): Result<Unit> {
        val path = "reports/$reportId"
        return try {
            // The returned uid is not used here. The call only makes a signed-out caller fail
            // before the write is attempted.
            requireUserId()
            db.collection("reports").document(reportId).update(
                mapOf(
                    "status" to status,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun adminSetUserSuspended(targetUid: String, suspended: Boolean): Result<Unit> {
        // The path is the target user's document, not the caller's, and only the suspended flag
        // and updatedAt change there.
        val path = "users/$targetUid"
        return try {
            requireUserId()
            // Like every update in this class, this fails if the target user document does not
            // exist.
            db.collection("users").document(targetUid).update(
                mapOf(
                    "suspended" to suspended,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }
}
