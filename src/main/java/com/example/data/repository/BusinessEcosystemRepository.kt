/*
 * Reads and writes the business, commerce, CRM, booking, verification, organization, creator and
 * notification records kept in Firestore collections. Each observe method attaches a snapshot
 * listener to one collection or document and maps every loosely typed field map into a model
 * object, filling in defaults for missing or mistyped fields, then sorts the list newest first.
 * Each suspend write method reads the signed-in uid, writes a field map stamped with server
 * timestamps, and returns a Result; Firestore errors are wrapped through handleFirestoreError,
 * while coroutine cancellation is rethrown. The ownerUid and customerUid fields that the writers
 * store are the keys the observers filter on, which links the two halves. A companion function
 * turns order and booking lists into CSV text.
 */
package com.example.data.repository

import com.example.core.OperationType
import com.example.core.handleFirestoreError
import com.example.data.model.BusinessAccount
import com.example.data.model.BusinessAutomation
import com.example.data.model.BusinessBooking
import com.example.data.model.BusinessCampaign
import com.example.data.model.BusinessCustomer
import com.example.data.model.BusinessMember
import com.example.data.model.BusinessOrder
import com.example.data.model.BusinessProduct
import com.example.data.model.BusinessVerificationRecord
import com.example.data.model.CreatorProfile
import com.example.data.model.NotificationCenterItem
import com.example.data.model.OrganizationWorkspace
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * The database is always injected, while auth defaults to the app-wide Firebase.auth instance.
 * Only the write methods use auth, through uid; the observe methods take the user id as an
 * argument instead.
 */
class BusinessEcosystemRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {
    /**
     * The getter runs again on every access, so each write uses whoever is signed in when it runs.
     * With no user it throws IllegalStateException. Every write reads it inside its try block, so
     * that exception ends up as a Result.failure rather than escaping the caller.
     */
    private val uid: String
        get() = auth.currentUser?.uid ?: throw IllegalStateException("Authentication required.")

    /**
     * Lists every business account with no filter, so all businesses appear. The whole list is
     * rebuilt and re-emitted on every change to any document.
     */
    fun observeBusinessDirectory(): Flow<List<BusinessAccount>> {
        // snapshots() keeps a listener attached while the flow is collected and removes it when
        // collection stops. Under Firestore's default server-timestamp behaviour, a locally
        // pending write reads its serverTimestamp fields as null. A just-saved item therefore
        // carries 0 and sorts last until the server confirms it.
        return db.collection("businessAccounts")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { document ->
                    val data = document.data ?: return@mapNotNull null
                    // updatedAt is the stored Timestamp (null sorts as 0). Missing text fields
                    // fall back to defaults, and verifiedStatus
                    // "NOT_SUBMITTED" and subscriptionTier "FREE" match what saveBusinessAccount
                    // writes for a new account. An id stored inside the data wins over the
                    // document id.
                    BusinessAccount(
                        id = (data["id"] as? String) ?: document.id,
                        ownerUid = (data["ownerUid"] as? String) ?: "",
                        accountType = (data["accountType"] as? String) ?: BusinessEcosystemContract.ACCOUNT_BUSINESS,
                        name = (data["name"] as? String) ?: "",
                        username = (data["username"] as? String) ?: "",
                        category = (data["category"] as? String) ?: "Retail",
                        description = (data["description"] as? String) ?: "",
                        operatingHours = (data["operatingHours"] as? String) ?: "09:00-18:00",
                        awayMessage = (data["awayMessage"] as? String) ?: "",
                        verifiedStatus = (data["verifiedStatus"] as? String) ?: "NOT_SUBMITTED",
                        subscriptionTier = (data["subscriptionTier"] as? String) ?: "FREE",
                        followerCount = (data["followerCount"] as? Number)?.toLong() ?: 0L,
                        updatedAt = data["updatedAt"] as? Timestamp
                    )
                }.sortedByDescending { it.updatedAt?.toDate()?.time ?: 0L }
            }
    }

    /**
     * Members are matched by ownerUid, not businessId, so an owner sees members of all their
     * businesses in one list. addTeamMember stores the adder's uid as ownerUid, so passing the
     * signed-in uid shows the members that user added.
     */
    fun observeMyBusinessMembers(ownerUid: String): Flow<List<BusinessMember>> {
        return db.collection("businessMembers")
            .whereEqualTo("ownerUid", ownerUid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { document ->
                    val data = document.data ?: return@mapNotNull null
                    // A missing active flag counts as true, and a missing role falls back to the
                    // contract's marketing role, so incomplete member documents still show as
                    // active members.
                    BusinessMember(
                        id = (data["id"] as? String) ?: document.id,
                        businessId = (data["businessId"] as? String) ?: "",
                        ownerUid = (data["ownerUid"] as? String) ?: "",
                        userId = (data["userId"] as? String) ?: "",
                        displayName = (data["displayName"] as? String) ?: "Member",
                        role = (data["role"] as? String) ?: BusinessEcosystemContract.ROLE_MARKETING,
                        department = (data["department"] as? String) ?: "General",
                        active = (data["active"] as? Boolean) ?: true,
                        createdAt = data["createdAt"] as? Timestamp
                    )
                }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            }
    }

    fun observeCatalogProducts(businessId: String? = null): Flow<List<BusinessProduct>> {
        // A null or blank businessId, for example "  ", selects the public catalog mode rather
        // than an empty business filter.
        val query = if (businessId != null && businessId.isNotBlank()) {
            // With a business given, products of every status are returned, which is what a
            // store's own management view needs.
            db.collection("businessProducts")
                .whereEqualTo("businessId", businessId)
        } else {
            // Without a business, only products whose status is "ACTIVE" are returned, across all
            // businesses.
            db.collection("businessProducts")
                .whereEqualTo("status", "ACTIVE")
        }
        // Both query modes share one mapping. Price and stock are read as Number, so a stored Long
        // or Double is accepted; a Double such as 12.9 is cut to 12 by toLong and toInt.
        return query.snapshots().map { snapshot ->
            snapshot.documents.mapNotNull { document ->
                val data = document.data ?: return@mapNotNull null
                BusinessProduct(
                    id = (data["id"] as? String) ?: document.id,
                    businessId = (data["businessId"] as? String) ?: "",
                    ownerUid = (data["ownerUid"] as? String) ?: "",
                    name = (data["name"] as? String) ?: "",
                    description = (data["description"] as? String) ?: "",
                    priceCents = (data["priceCents"] as? Number)?.toLong() ?: 0L,
                    currency = (data["currency"] as? String) ?: "USD",
                    stockQty = (data["stockQty"] as? Number)?.toInt() ?: 0,
                    productType = (data["productType"] as? String) ?: BusinessEcosystemContract.TYPE_PRODUCT,
                    category = (data["category"] as? String) ?: "General",
                    status = (data["status"] as? String) ?: "ACTIVE",
                    createdAt = data["createdAt"] as? Timestamp
                )
            }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        }
    }

    /**
     * This is the seller's view. It matches the ownerUid that placeOrder copies from the product,
     * so it shows orders placed by anyone for that owner's products.
     */
    fun observeMyStoreOrders(uid: String): Flow<List<BusinessOrder>> {
        return db.collection("businessOrders")
            .whereEqualTo("ownerUid", uid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { document ->
                    document.toBusinessOrderOrNull()
                }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            }
    }

    /**
     * This is the buyer's view. It matches the customerUid that placeOrder sets to the signed-in
     * user, and it uses the same order mapping as the seller list.
     */
    fun observeMyPlacedOrders(uid: String): Flow<List<BusinessOrder>> {
        return db.collection("businessOrders")
            .whereEqualTo("customerUid", uid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { document ->
                    document.toBusinessOrderOrNull()
                }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            }
    }

    fun observeCrmCustomers(ownerUid: String): Flow<List<BusinessCustomer>> {
        // These are the CRM records the owner created through upsertCrmCustomer, which stores the
        // caller's uid as ownerUid.
        return db.collection("businessCustomers")
            .whereEqualTo("ownerUid", ownerUid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    // updatedAt, the last activity, feeds the sort. The tags cast checks only that the value is a
                    // List, because element types are erased at runtime.
                    BusinessCustomer(
                        id = (data["id"] as? String) ?: doc.id,
                        businessId = (data["businessId"] as? String) ?: "",
                        ownerUid = (data["ownerUid"] as? String) ?: "",
                        customerUid = (data["customerUid"] as? String) ?: "",
                        displayName = (data["displayName"] as? String) ?: "Customer",
                        tags = @Suppress("UNCHECKED_CAST") ((data["tags"] as? List<String>) ?: emptyList()),
                        updatedAt = data["updatedAt"] as? Timestamp,
                        totalOrders = (data["totalOrders"] as? Number)?.toInt() ?: 0,
                        internalNote = (data["internalNote"] as? String) ?: ""
                    )
                }.sortedByDescending { it.updatedAt?.toDate()?.time ?: 0L }
            }
    }

    /**
     * The mapping lives in toBusinessAutomationOrNull, which keeps this flow to a query, a map and
     * a sort.
     */
    fun observeAutomations(ownerUid: String): Flow<List<BusinessAutomation>> {
        return db.collection("businessAutomations")
            .whereEqualTo("ownerUid", ownerUid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    doc.toBusinessAutomationOrNull()
                }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            }
    }

    fun observeCampaigns(ownerUid: String): Flow<List<BusinessCampaign>> {
        return db.collection("businessCampaigns")
            .whereEqualTo("ownerUid", ownerUid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    // The defaults of "ALL" for targetTag and "SENT" for status match the values
                    // createCampaign writes when its inputs are blank.
                    BusinessCampaign(
                        id = (data["id"] as? String) ?: doc.id,
                        businessId = (data["businessId"] as? String) ?: "",
                        ownerUid = (data["ownerUid"] as? String) ?: "",
                        title = (data["title"] as? String) ?: "",
                        messageBody = (data["messageBody"] as? String) ?: "",
                        targetTag = (data["targetTag"] as? String) ?: "ALL",
                        status = (data["status"] as? String) ?: "SENT",
                        recipientCount = (data["recipientCount"] as? Number)?.toInt() ?: 0,
                        createdAt = data["createdAt"] as? Timestamp
                    )
                }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            }
    }

    /**
     * Only the owner's bookings are returned. A list collected here is the kind of input
     * scheduleBooking expects for its overlap check.
     */
    fun observeBookings(ownerUid: String): Flow<List<BusinessBooking>> {
        return db.collection("businessBookings")
            .whereEqualTo("ownerUid", ownerUid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    BusinessBooking(
                        id = (data["id"] as? String) ?: doc.id,
                        businessId = (data["businessId"] as? String) ?: "",
                        ownerUid = (data["ownerUid"] as? String) ?: "",
                        customerUid = (data["customerUid"] as? String) ?: "",
                        customerName = (data["customerName"] as? String) ?: "Customer",
                        serviceName = (data["serviceName"] as? String) ?: "Consultation",
                        slotStartEpochMs = (data["slotStartEpochMs"] as? Number)?.toLong() ?: 0L,
                        slotEndEpochMs = (data["slotEndEpochMs"] as? Number)?.toLong() ?: 0L,
                        status = (data["status"] as? String) ?: "REQUESTED",
                        createdAt = data["createdAt"] as? Timestamp
                    )
                }.sortedByDescending { it.slotStartEpochMs }
            }
    }

    fun observeVerifications(uid: String, asAdmin: Boolean): Flow<List<BusinessVerificationRecord>> {
        // asAdmin only chooses the query shape: true reads the whole collection, false reads the
        // caller's own submissions.
        val query: Query = if (asAdmin) {
            db.collection("businessVerifications")
        } else {
            db.collection("businessVerifications")
                .whereEqualTo("ownerUid", uid)
        }
        return query.snapshots().map { snapshot ->
            snapshot.documents.mapNotNull { doc ->
                val data = doc.data ?: return@mapNotNull null
                // status defaults to "SUBMITTED", the value submitVerification writes, and
                // reviewVerificationAsAdmin later replaces it with APPROVED or REJECTED.
                BusinessVerificationRecord(
                    id = (data["id"] as? String) ?: doc.id,
                    businessId = (data["businessId"] as? String) ?: "",
                    ownerUid = (data["ownerUid"] as? String) ?: "",
                    businessName = (data["businessName"] as? String) ?: "",
                    category = (data["category"] as? String) ?: "Retail",
                    websiteUrl = (data["websiteUrl"] as? String) ?: "",
                    contactEmail = (data["contactEmail"] as? String) ?: "",
                    documentNote = (data["documentNote"] as? String) ?: "",
                    status = (data["status"] as? String) ?: "SUBMITTED",
                    reviewerNote = (data["reviewerNote"] as? String) ?: "",
                    createdAt = data["createdAt"] as? Timestamp
                )
            }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        }
    }

    fun observeOrganizations(uid: String): Flow<List<OrganizationWorkspace>> {
        // whereArrayContains finds organizations whose memberUids list includes this uid.
        // createOrganization seeds that list with the creator, so a new organization appears in
        // its creator's stream.
        return db.collection("organizations")
            .whereArrayContains("memberUids", uid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    OrganizationWorkspace(
                        id = (data["id"] as? String) ?: doc.id,
                        ownerUid = (data["ownerUid"] as? String) ?: "",
                        name = (data["name"] as? String) ?: "",
                        departments = @Suppress("UNCHECKED_CAST") ((data["departments"] as? List<String>) ?: emptyList()),
                        memberUids = @Suppress("UNCHECKED_CAST") ((data["memberUids"] as? List<String>) ?: emptyList()),
                        policyNote = (data["policyNote"] as? String) ?: "",
                        createdAt = data["createdAt"] as? Timestamp
                    )
                }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            }
    }

    fun observeCreatorProfile(uid: String): Flow<CreatorProfile?> {
        // The creator profile document id is the user id, the same key upsertCreatorProfile writes
        // to, so a single document listener is enough.
        return db.collection("creatorProfiles")
            .document(uid)
            .snapshots()
            .map { snap ->
                if (!snap.exists()) return@map null
                val data = snap.data ?: return@map null
                // userId is taken from the argument rather than from the stored data, so it always
                // matches the document being observed.
                CreatorProfile(
                    userId = uid,
                    creatorName = (data["creatorName"] as? String) ?: "Creator",
                    niche = (data["niche"] as? String) ?: "General",
                    subscriberCount = (data["subscriberCount"] as? Number)?.toLong() ?: 0L,
                    totalViews = (data["totalViews"] as? Number)?.toLong() ?: 0L,
                    verified = (data["verified"] as? Boolean) ?: false,
                    membershipEnabled = (data["membershipEnabled"] as? Boolean) ?: false,
                    updatedAt = data["updatedAt"] as? Timestamp
                )
            }
    }

    fun observeNotifications(uid: String): Flow<List<NotificationCenterItem>> {
        // These are notifications addressed to the given user, matching the userId that
        // addNotification stamps with the writer's own uid.
        return db.collection("notificationsCenter")
            .whereEqualTo("userId", uid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    NotificationCenterItem(
                        id = (data["id"] as? String) ?: doc.id,
                        userId = (data["userId"] as? String) ?: "",
                        category = (data["category"] as? String) ?: BusinessEcosystemContract.NOTIF_GENERAL,
                        title = (data["title"] as? String) ?: "",
                        body = (data["body"] as? String) ?: "",
                        read = (data["read"] as? Boolean) ?: false,
                        createdAt = data["createdAt"] as? Timestamp
                    )
                }.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            }
    }

    /**
     * Creates a business account, or edits one when existingId is set, and returns the document
     * id. The name and handle are validated before anything is written.
     */
    suspend fun saveBusinessAccount(
        existingId: String?,
        accountType: String,
        name: String,
        username: String,
        category: String,
        description: String,
        hours: String,
        awayMessage: String
    ): Result<String> {
        return try {
            val ownerUid = uid
            // A null or blank existingId means create. document() generates a fresh id locally
            // without a network call.
            val ref = if (!existingId.isNullOrBlank()) {
                db.collection("businessAccounts").document(existingId)
            } else {
                db.collection("businessAccounts").document()
            }
            val normalizedName = name.trim()
            // The handle is trimmed and lowercased, then anything outside a–z, 0–9 and underscore
            // is removed. For example, " My_Shop-1! " becomes "my_shop1".
            val normalizedHandle = username.trim().lowercase().replace("[^a-z0-9_]".toRegex(), "")
            // Both checks run before any write. A failing require throws IllegalArgumentException,
            // which the catch below wraps like a Firestore error, so a short name or handle comes
            // back as Result.failure.
            require(normalizedName.length >= 2) { "Business name must be at least 2 characters." }
            require(normalizedHandle.length >= 3) { "Handle must be at least 3 characters." }

            if (!existingId.isNullOrBlank()) {
                // An edit rewrites only the user-editable fields plus updatedAt. ownerUid,
                // verifiedStatus, subscriptionTier, followerCount and createdAt stay as stored,
                // and update fails if no document has that id.
                ref.update(
                    mapOf(
                        "accountType" to accountType,
                        "name" to normalizedName,
                        "username" to normalizedHandle,
                        "category" to category.trim(),
                        "description" to description.trim(),
                    "operatingHours" to hours.trim(),
                        "awayMessage" to awayMessage.trim(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // A new account starts unverified, on the free tier, with zero followers. The
                // creator's uid becomes its ownerUid.
                ref.set(
                    mapOf(
                        "ownerUid" to ownerUid,
                        "accountType" to accountType,
                        "name" to normalizedName,
                        "username" to normalizedHandle,
                        "category" to category.trim(),
                        "description" to description.trim(),
                        "operatingHours" to hours.trim(),
                        "awayMessage" to awayMessage.trim(),
                        "verifiedStatus" to "NOT_SUBMITTED",
                        "subscriptionTier" to "FREE",
                        "followerCount" to 0L,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            // For an edit this is existingId itself; for a create it is the generated id.
            Result.success(ref.id)
        } catch (error: CancellationException) {
            // On the JVM, coroutine cancellation uses this exception class. Rethrowing it lets
            // cancellation propagate instead of being turned into a failed Result by the general
            // catch below.
            throw error
        } catch (error: Exception) {
            // Every other failure, including the missing-user and validation exceptions, is passed
            // to handleFirestoreError with the operation kind and collection path, and its result
            // becomes the message of the returned exception.
            Result.failure(Exception(handleFirestoreError(error, OperationType.WRITE, "businessAccounts")))
        }
    }

    /**
     * Adds an active product owned by the caller under the given business. Only the name is
     * required; an empty description is stored as an empty string.
     */
    suspend fun addProduct(
        businessId: String,
        name: String,
        description: String,
        priceCents: Long,
        stockQty: Int,
        productType: String
    ): Result<String> {
        return try {
            val ownerUid = uid
            require(name.trim().isNotEmpty()) { "Product name is required." }
            val ref = db.collection("businessProducts").document()
            // Inputs are bounded before storing: the name is cut to 100 characters and the
            // description to 400, and a price of -500 or a stock of -3 is stored as 0. Currency
            // and category are fixed to "USD" and "General".
            ref.set(
                mapOf(
                    "businessId" to businessId,
                    "ownerUid" to ownerUid,
                    "name" to name.trim().take(100),
                    "description" to description.trim().take(400),
                    "priceCents" to priceCents.coerceAtLeast(0L),
                    "currency" to "USD",
                    "stockQty" to stockQty.coerceAtLeast(0),
                    "productType" to productType,
                    "category" to "General",
                    "status" to "ACTIVE",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "businessProducts")))
        }
    }

    /**
     * Records an order from the signed-in user for one product, pending confirmation and unpaid.
     * The product's price is copied into the order total at this moment.
     */
    suspend fun placeOrder(product: BusinessProduct, quantity: Int, deliveryMethod: String): Result<String> {
        return try {
            val customerUid = uid
            // Zero or negative quantities become 1, so every order covers at least one item.
            val safeQty = quantity.coerceAtLeast(1)
            val ref = db.collection("businessOrders").document()
            // The total is price times quantity, for example 1250 cents × 3 = 3750. ownerUid comes
            // from the product, so the seller's observeMyStoreOrders sees the order, and
            // customerUid comes from the caller for observeMyPlacedOrders.
            ref.set(
                mapOf(
                    "businessId" to product.businessId,
                    "ownerUid" to product.ownerUid,
                    "customerUid" to customerUid,
                    "productName" to product.name,
                    "quantity" to safeQty,
                    "totalCents" to (product.priceCents * safeQty),
                    "status" to "PENDING_CONFIRMATION",
                    "paymentStatus" to "UNPAID",
                    "deliveryMethod" to deliveryMethod,
                    "trackingNote" to "",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "businessOrders")))
        }
    }

    /**
     * Sets any status string on an existing order and never reads uid. Update fails when the order
     * id does not exist, and the failure path includes the order id.
     */
    suspend fun updateOrderStatus(orderId: String, nextStatus: String): Result<Unit> {
        return try {
            db.collection("businessOrders").document(orderId)
                .update(
                    mapOf(
                        "status" to nextStatus,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.UPDATE, "businessOrders/$orderId")))
        }
    }

    /**
     * Each call creates a new document with a generated id, so two calls with the same name give
     * two CRM records. customerUid is left empty, a blank name becomes "Customer", and a blank tag
     * becomes the single tag "LEAD".
     */
    suspend fun upsertCrmCustomer(
        businessId: String,
        displayName: String,
        tag: String,
        internalNote: String
    ): Result<String> {
        return try {
            val ownerUid = uid
            val docRef = db.collection("businessCustomers").document()
            docRef.set(
                mapOf(
                    "businessId" to businessId,
                    "ownerUid" to ownerUid,
                    "customerUid" to "",
                    "displayName" to displayName.trim().ifBlank { "Customer" },
                    "tags" to listOf(tag.trim().ifBlank { "LEAD" }),
                    "internalNote" to internalNote.trim(),
                    "totalOrders" to 0,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(docRef.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "businessCustomers")))
        }
    }

    /**
     * Stores an enabled keyword rule with a zero execution count. The keyword is trimmed and
     * lowercased, so " Hours " is stored as "hours".
     */
    suspend fun createAutomation(
        businessId: String,
        keyword: String,
        responseTemplate: String
    ): Result<String> {
        return try {
            val ownerUid = uid
            val ref = db.collection("businessAutomations").document()
            ref.set(
                mapOf(
                    "businessId" to businessId,
                    "ownerUid" to ownerUid,
                    "triggerKeyword" to keyword.trim().lowercase(),
                    "responseTemplate" to responseTemplate.trim(),
                    "triggerType" to "KEYWORD",
                    "enabled" to true,
                    "executionCount" to 0L,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "businessAutomations")))
        }
    }

    /**
     * Requests a booking for the signed-in customer after checking the slot against
     * existingBookings. The overlap check sees only the list passed in, so callers must supply
     * that business's current bookings.
     */
    suspend fun scheduleBooking(
        business: BusinessAccount,
        customerName: String,
        serviceName: String,
        slotStartEpochMs: Long,
        slotEndEpochMs: Long,
        existingBookings: List<BusinessBooking>
    ): Result<String> {
        return try {
            val customerUid = uid
            // A slot must have positive length; equal start and end are rejected. This failure,
            // like the overlap one, is returned directly rather than through handleFirestoreError.
            if (slotEndEpochMs <= slotStartEpochMs) {
                return Result.failure(IllegalArgumentException("Booking end time must be after start time."))
            }
            // Slots are half-open ranges, and bookings of other businesses or with status
            // "CANCELLED" are ignored. An existing booking [1000, 2000) with a new [2000, 3000)
            // gives 2000 < 2000, which is false, so there is no clash. A new [1500, 2500) gives
            // 1500 < 2000 and 2500 > 1000, so it overlaps.
            val overlap = existingBookings.any { existing ->
                existing.businessId == business.id &&
                    existing.status != "CANCELLED" &&
                    slotStartEpochMs < existing.slotEndEpochMs &&
                    slotEndEpochMs > existing.slotStartEpochMs
            }
            if (overlap) return Result.failure(IllegalStateException("Selected slot overlaps an existing booking."))
            val ref = db.collection("businessBookings").document()
            // ownerUid is the business owner rather than the caller, so the booking appears in the
            // owner's observeBookings. A blank customer or service name falls back to "Customer"
            // or "Consultation".
            ref.set(
                mapOf(
                    "businessId" to business.id,
                    "ownerUid" to business.ownerUid,
                    "customerUid" to customerUid,
                    "customerName" to customerName.trim().ifBlank { "Customer" },
                    "serviceName" to serviceName.trim().ifBlank { "Consultation" },
                    "slotStartEpochMs" to slotStartEpochMs,
                    "slotEndEpochMs" to slotEndEpochMs,
                    "status" to "REQUESTED",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "businessBookings")))
        }
    }

    /**
     * Records a campaign with status "SENT" and the caller-supplied recipientCount stored as
     * given. The method writes only this record and does not check the count against CRM
     * customers.
     */
    suspend fun createCampaign(
        businessId: String,
        title: String,
        messageBody: String,
        targetTag: String,
        recipientCount: Int
    ): Result<String> {
        return try {
            val ownerUid = uid
            val ref = db.collection("businessCampaigns").document()
            ref.set(
                mapOf(
                    "businessId" to businessId,
                    "ownerUid" to ownerUid,
                    "title" to title.trim(),
                    "messageBody" to messageBody.trim(),
                    "targetTag" to targetTag.trim().ifBlank { "ALL" },
                    "status" to "SENT",
                    "recipientCount" to recipientCount,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "businessCampaigns")))
        }
    }

    /**
     * Files a verification request. The business name and category are copied at submission time,
     * so a later rename leaves the request unchanged, and ownerUid is the caller rather than
     * business.ownerUid.
     */
    suspend fun submitVerification(
        business: BusinessAccount,
        websiteUrl: String,
        contactEmail: String,
        documentNote: String
    ): Result<String> {
        return try {
            val ownerUid = uid
            val ref = db.collection("businessVerifications").document()
            ref.set(
                mapOf(
                    "businessId" to business.id,
                    "ownerUid" to ownerUid,
                    "businessName" to business.name,
                    "category" to business.category,
                    "websiteUrl" to websiteUrl.trim(),
                    "contactEmail" to contactEmail.trim(),
                    "documentNote" to documentNote.trim(),
                    "status" to "SUBMITTED",
                    "reviewerNote" to "",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "businessVerifications")))
        }
    }

    /**
     * Approves or rejects a verification request and mirrors the outcome onto the business
     * account. Nothing here checks that the caller is an admin.
     */
    suspend fun reviewVerificationAsAdmin(
        verification: BusinessVerificationRecord,
        approved: Boolean,
        reviewerNote: String
    ): Result<Unit> {
        return try {
            val status = if (approved) "APPROVED" else "REJECTED"
            // The request is updated first, and the account update starts only after this one
            // succeeds.
            db.collection("businessVerifications").document(verification.id)
                .update(
                    mapOf(
                        "status" to status,
                        "reviewerNote" to reviewerNote.trim(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            // A blank businessId skips the account update. If the account update fails, the
            // request keeps its new status while the method still returns a failure.
            if (verification.businessId.isNotBlank()) {
                db.collection("businessAccounts").document(verification.businessId)
                    .update(
                        mapOf(
                            "verifiedStatus" to status,
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.UPDATE, "businessVerifications/${verification.id}")))
        }
    }

    /**
     * Adds or replaces a team member record owned by the caller. The document id is derived from
     * the business and the user, so each user has at most one record per business.
     */
    suspend fun addTeamMember(
        businessId: String,
        targetUserId: String,
        displayName: String,
        role: String,
        department: String
    ): Result<Unit> {
        return try {
            val ownerUid = uid
            // For example, businessId "shop1" and targetUserId " u42 " give "shop1_u42". Only the
            // user id is trimmed here.
            val memberId = "${businessId}_${targetUserId.trim()}"
            val ref = db.collection("businessMembers").document(memberId)
            // set replaces the whole document, so re-adding an existing member overwrites role and
            // department, marks them active again, and resets createdAt.
            ref.set(
                mapOf(
                    "businessId" to businessId,
                    "ownerUid" to ownerUid,
                    "userId" to targetUserId.trim(),
                    "displayName" to displayName.trim(),
                    "role" to role,
                    "department" to department.trim().ifBlank { "General" },
                    "active" to true,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.WRITE, "businessMembers")))
        }
    }

    /**
     * Creates an organization owned by the caller from a name and a comma-separated department
     * list, and returns its id.
     */
    suspend fun createOrganization(name: String, departmentsCsv: String): Result<String> {
        return try {
            val ownerUid = uid
            // "Sales, ,Support," splits into "Sales", " ", "Support" and "", and after trimming
            // and dropping empties becomes [Sales, Support]. An input with no names left, such as
            // "", becomes [Operations].
            val departments = departmentsCsv
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .ifEmpty { listOf("Operations") }
            val ref = db.collection("organizations").document()
            // Seeding memberUids with the owner makes the new organization match
            // observeOrganizations for its creator. The policy note is fixed text.
            ref.set(
                mapOf(
                    "ownerUid" to ownerUid,
                    "name" to name.trim(),
                    "departments" to departments,
                    "memberUids" to listOf(ownerUid),
                    "policyNote" to "Department access policies enforced per role.",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "organizations")))
        }
    }

    /**
     * Creates the caller's creator profile on first use and edits it afterwards, keyed by uid.
     * Reading first lets counters and verification survive an edit.
     */
    suspend fun upsertCreatorProfile(
        creatorName: String,
        niche: String,
        membershipEnabled: Boolean
    ): Result<Unit> {
        return try {
            val ownerUid = uid
            val ref = db.collection("creatorProfiles").document(ownerUid)
            // The existence check costs one read and decides between a full create and a partial
            // update.
            val existing = ref.get().await()
            if (!existing.exists()) {
                // A first save starts counters at zero and the profile unverified.
                ref.set(
                    mapOf(
                        "userId" to ownerUid,
                        "creatorName" to creatorName.trim(),
                        "niche" to niche.trim(),
                        "subscriberCount" to 0L,
                        "totalViews" to 0L,
                        "verified" to false,
                        "membershipEnabled" to membershipEnabled,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // Later saves change only name, niche and the membership flag, leaving
                // subscriberCount, totalViews, verified and createdAt as stored.
                ref.update(
                    mapOf(
                        "creatorName" to creatorName.trim(),
                        "niche" to niche.trim(),
                        "membershipEnabled" to membershipEnabled,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.WRITE, "creatorProfiles")))
        }
    }

    /**
     * Stores an unread notification whose recipient is always the signed-in user. add() generates
     * the document id, and no id is returned.
     */
    suspend fun addNotification(category: String, title: String, body: String): Result<Unit> {
        return try {
            val ownerUid = uid
            db.collection("notificationsCenter").add(
                mapOf(
                    "userId" to ownerUid,
                    "category" to category,
                    "title" to title,
                    "body" to body,
                    "read" to false,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.CREATE, "notificationsCenter")))
        }
    }

    /**
     * Marks one notification read by id without reading uid. Update fails if the id does not
     * exist.
     */
    suspend fun markNotificationRead(notifId: String): Result<Unit> {
        return try {
            db.collection("notificationsCenter").document(notifId)
                .update(
                    mapOf(
                        "read" to true,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception(handleFirestoreError(error, OperationType.UPDATE, "notificationsCenter/$notifId")))
        }
    }

    companion object {
        /**
         * Builds CSV text with orders first and then bookings, one line each, in list order. Empty
         * lists give just the header line.
         */
        fun buildBusinessAnalyticsCsv(orders: List<BusinessOrder>, bookings: List<BusinessBooking>): String {
            val builder = StringBuilder()
            // Every row has these five columns; the header ends with a newline like the rows do.
            builder.append("record_type,id,subject,status,amount_cents\n")
            orders.forEach {
                // Commas in product names become spaces so the row keeps five columns. For
                // example, id "o1", name "Mug, large", status "PAID" and total 1500 give
                // "ORDER,o1,Mug  large,PAID,1500".
                builder.append("ORDER,${it.id},${it.productName.replace(",", " ")},${it.status},${it.totalCents}").append('\n')
            }
            // Bookings carry no price, so their amount column is always 0 and the service name
            // takes the subject column.
            bookings.forEach {
                builder.append("BOOKING,${it.id},${it.serviceName.replace(",", " ")},${it.status},0").append('\n')
            }
            return builder.toString()
        }
    }
}

/**
 * Shared by both order streams. Missing fields default to quantity 1, "PENDING_CONFIRMATION",
 * "UNPAID" and "PICKUP", and a document without data yields null, so mapNotNull drops it.
 */
private fun com.google.firebase.firestore.DocumentSnapshot.toBusinessOrderOrNull(): BusinessOrder? {
    val data = data ?: return null
    return BusinessOrder(
        id = (data["id"] as? String) ?: id,
        businessId = (data["businessId"] as? String) ?: "",
        ownerUid = (data["ownerUid"] as? String) ?: "",
        customerUid = (data["customerUid"] as? String) ?: "",
        productName = (data["productName"] as? String) ?: "Product",
        quantity = (data["quantity"] as? Number)?.toInt() ?: 1,
        totalCents = (data["totalCents"] as? Number)?.toLong() ?: 0L,
        status = (data["status"] as? String) ?: "PENDING_CONFIRMATION",
        paymentStatus = (data["paymentStatus"] as? String) ?: "UNPAID",
        deliveryMethod = (data["deliveryMethod"] as? String) ?: "PICKUP",
        trackingNote = (data["trackingNote"] as? String) ?: "",
        createdAt = data["createdAt"] as? Timestamp
    )
}

/**
 * Maps an automation document, defaulting to an enabled "KEYWORD" trigger with zero executions,
 * which matches what createAutomation writes. A document without data yields null.
 */
private fun com.google.firebase.firestore.DocumentSnapshot.toBusinessAutomationOrNull(): BusinessAutomation? {
    val data = data ?: return null
    return BusinessAutomation(
        id = (data["id"] as? String) ?: id,
        businessId = (data["businessId"] as? String) ?: "",
        ownerUid = (data["ownerUid"] as? String) ?: "",
        triggerKeyword = (data["triggerKeyword"] as? String) ?: "",
        responseTemplate = (data["responseTemplate"] as? String) ?: "",
        triggerType = (data["triggerType"] as? String) ?: "KEYWORD",
        enabled = (data["enabled"] as? Boolean) ?: true,
        executionCount = (data["executionCount"] as? Number)?.toLong() ?: 0L,
        createdAt = data["createdAt"] as? Timestamp
    )
}
