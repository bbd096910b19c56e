/*
 * Connects two optional repositories to the UI. Each repository stream becomes a StateFlow through
 * safeState, and each user action launches one coroutine in the shared scope. That coroutine calls
 * one repository method and reports success or failure as text through onBanner. Every read and
 * write is made for currentUserId, and five streams switch their source when isStaffAdminFlow
 * changes. When a repository is null, its streams stay at their empty or null initial value and
 * its actions return at once without a banner. Two private MutableStateFlows carry one-off
 * results, a revealed key and the latest bot reply, for the UI to read.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.model.BotEventRecord
import com.example.data.model.BotProfile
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
import com.example.data.model.DeveloperApiCredential
import com.example.data.model.DeveloperApplication
import com.example.data.model.DeveloperAuditLog
import com.example.data.model.DeveloperProfile
import com.example.data.model.DeveloperProject
import com.example.data.model.DeveloperSecurityEvent
import com.example.data.model.DeveloperSupportTicket
import com.example.data.model.DeveloperUsageEvent
import com.example.data.model.MiniAppListing
import com.example.data.model.NotificationCenterItem
import com.example.data.model.OAuthApplication
import com.example.data.model.OAuthGrant
import com.example.data.model.OrganizationWorkspace
import com.example.data.model.PluginInstallation
import com.example.data.model.PluginListing
import com.example.data.model.WebhookConfiguration
import com.example.data.model.WebhookDeliveryEvent
import com.example.data.repository.BusinessEcosystemRepository
import com.example.data.repository.DeveloperEcosystemRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for flatMapLatest. The scope runs every shared stream and every launched
 * action, so cancelling it stops them all. Properties are initialised top to bottom, so a state
 * derived from another must be declared below its source.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DlChatEcosystemCoordinator(
    private val scope: CoroutineScope,
    internal val currentUserId: String,
    private val isStaffAdminFlow: StateFlow<Boolean>,
    businessRepository: BusinessEcosystemRepository?,
    developerRepository: DeveloperEcosystemRepository?,
    reportError: (String) -> Unit,
) {
    internal val businessRepo = businessRepository
    internal val developerRepo = developerRepository
    internal val onBanner = reportError

    /** Falls back to [initial] when the upstream stream fails, then shares it while subscribed. */
    private fun <T> Flow<T>.safeState(tag: String, initial: T): StateFlow<T> =
        catch { error ->
            Log.w("DlChatEcosystem", "$tag stream failed", error)
            // catch sees only upstream failures. After it emits the fallback the flow completes,
            // so the state keeps showing initial and the source is not retried while sharing stays
            // active. WhileSubscribed(5_000L) keeps the upstream collected for five seconds after
            // the last subscriber leaves, so short gaps do not restart the repository query.
            emit(initial)
        }.stateIn(scope, SharingStarted.WhileSubscribed(5_000L), initial)

    // ── Business ecosystem ───────────────────────────────────────────────────
    val businessDirectoryState: StateFlow<List<BusinessAccount>> = (businessRepo?.observeBusinessDirectory() ?: flowOf(emptyList()))
        .safeState("BusinessDirectory", emptyList())
    /**
     * Derived from the directory state above, not from a separate repository call. Collecting it
     * keeps the directory collected too. Example: a directory of three accounts, two with ownerId
     * equal to currentUserId, yields a list of those two.
     */
    val myBusinessAccountsState: StateFlow<List<BusinessAccount>> = businessDirectoryState.map { directory ->
        directory.filter { it.ownerUid == currentUserId }
    }.safeState("MyBusinesses", emptyList())
    /**
     * Keyed by currentUserId, so the list belongs to the signed-in user. Without a business
     * repository it is a single empty emission that never changes.
     */
    val myBusinessMembersState: StateFlow<List<BusinessMember>> = (businessRepo?.observeMyBusinessMembers(currentUserId) ?: flowOf(emptyList()))
        .safeState("BusinessMembers", emptyList())
    /**
     * Takes no user id, so this is the whole catalog rather than the user's own products.
     */
    val catalogProductsState: StateFlow<List<BusinessProduct>> = (businessRepo?.observeCatalogProducts() ?: flowOf(emptyList()))
        .safeState("CatalogProducts", emptyList())
    /**
     * Store orders and placed orders are separate repository queries keyed by the same user id. An
     * order can refresh one list without touching the other.
     */
    val storeOrdersState: StateFlow<List<BusinessOrder>> = (businessRepo?.observeMyStoreOrders(currentUserId) ?: flowOf(emptyList()))
        .safeState("StoreOrders", emptyList())
    /**
     * placeOrder passes currentUserId with each new order, and this stream is keyed by the same
     * id.
     */
    val placedOrdersState: StateFlow<List<BusinessOrder>> = (businessRepo?.observeMyPlacedOrders(currentUserId) ?: flowOf(emptyList()))
        .safeState("PlacedOrders", emptyList())
    val crmCustomersState: StateFlow<List<BusinessCustomer>> = (businessRepo?.observeCrmCustomers(currentUserId) ?: flowOf(emptyList()))
        .safeState("CrmCustomers", emptyList())
    val automationsState: StateFlow<List<BusinessAutomation>> = (businessRepo?.observeAutomations(currentUserId) ?: flowOf(emptyList()))
        .safeState("Automations", emptyList())
    val campaignsState: StateFlow<List<BusinessCampaign>> = (businessRepo?.observeCampaigns(currentUserId) ?: flowOf(emptyList()))
        .safeState("Campaigns", emptyList())
    val bookingsState: StateFlow<List<BusinessBooking>> = (businessRepo?.observeBookings(currentUserId) ?: flowOf(emptyList()))
        .safeState("Bookings", emptyList())
    /**
     * flatMapLatest drops the old inner stream whenever the staff flag changes. Example: false to
     * true cancels the per-user query and starts the all-verifications query. The
     * null-repository branch runs first, so staff status does not matter without a repository.
     */
    val businessVerificationsState: StateFlow<List<BusinessVerificationRecord>> = isStaffAdminFlow.flatMapLatest { isStaff ->
        if (businessRepo == null) flowOf(emptyList<BusinessVerificationRecord>())
        else if (isStaff) businessRepo.observeVerifications(currentUserId, true)
        else businessRepo.observeVerifications(currentUserId, false)
    }.safeState("BusinessVerifications", emptyList())
    /**
     * Organizations created by createOrganization are keyed by the same currentUserId.
     */
    val organizationsState: StateFlow<List<OrganizationWorkspace>> = (businessRepo?.observeOrganizations(currentUserId) ?: flowOf(emptyList()))
        .safeState("Organizations", emptyList())
    /**
     * The fallback is null, so the UI sees the same value with no repository, with no profile yet,
     * and after a stream failure.
     */
    val creatorProfileState: StateFlow<CreatorProfile?> = (businessRepo?.observeCreatorProfile(currentUserId) ?: flowOf(null))
        .safeState("CreatorProfile", null)
    val notificationsCenterState: StateFlow<List<NotificationCenterItem>> = (businessRepo?.observeNotifications(currentUserId) ?: flowOf(emptyList()))
        .safeState("NotificationsCenter", emptyList())

    // ── Developer + ecosystem ────────────────────────────────────────────────
    val developerProfileState: StateFlow<DeveloperProfile?> = (developerRepo?.observeDeveloperProfile(currentUserId) ?: flowOf(null))
        .safeState("DeveloperProfile", null)
    /**
     * Like every developer stream, it is an empty list and never refreshes when developerRepo is
     * null.
     */
    val devProjectsState: StateFlow<List<DeveloperProject>> = (developerRepo?.observeProjects(currentUserId) ?: flowOf(emptyList()))
        .safeState("DevProjects", emptyList())
    val devAppsState: StateFlow<List<DeveloperApplication>> = (developerRepo?.observeMyApps(currentUserId) ?: flowOf(emptyList()))
        .safeState("DevApps", emptyList())
    /**
     * For non-staff this uses the same observeMyApps call as devAppsState, so the two hold the
     * same data through separate subscriptions. Staff get the admin-wide list instead.
     */
    val allAppsForAdminState: StateFlow<List<DeveloperApplication>> = isStaffAdminFlow.flatMapLatest { isStaff ->
        if (developerRepo == null) flowOf(emptyList<DeveloperApplication>())
        else if (isStaff) developerRepo.observeAllAppsForAdmin()
        else developerRepo.observeMyApps(currentUserId)
    }.safeState("AllAppsForAdmin", emptyList())
    /**
     * Lists stored credentials. The raw key from create or rotate reaches the UI only through
     * revealedCredential.
     */
    val apiCredentialsState: StateFlow<List<DeveloperApiCredential>> = (developerRepo?.observeApiCredentials(currentUserId) ?: flowOf(emptyList()))
        .safeState("ApiCredentials", emptyList())
    val usageEventsState: StateFlow<List<DeveloperUsageEvent>> = (developerRepo?.observeUsageEvents(currentUserId) ?: flowOf(emptyList()))
        .safeState("UsageEvents", emptyList())
    val auditLogsState: StateFlow<List<DeveloperAuditLog>> = (developerRepo?.observeAuditLogs(currentUserId) ?: flowOf(emptyList()))
        .safeState("DevAuditLogs", emptyList())
    /**
     * myBotsState holds the user's own bots and is the source of BotProfile values passed to
     * toggleBotEnabled and dispatchBotCommand.
     */
    val myBotsState: StateFlow<List<BotProfile>> = (developerRepo?.observeMyBots(currentUserId) ?: flowOf(emptyList()))
        .safeState("MyBots", emptyList())
    /**
     * Takes no user id; it lists the active directory bots for everyone.
     */
    val directoryBotsState: StateFlow<List<BotProfile>> = (developerRepo?.observeActiveDirectoryBots() ?: flowOf(emptyList()))
        .safeState("DirectoryBots", emptyList())
    val botEventsState: StateFlow<List<BotEventRecord>> = (developerRepo?.observeBotEvents(currentUserId) ?: flowOf(emptyList()))
        .safeState("BotEvents", emptyList())
    /**
     * Staff see the admin mini-app list, everyone else sees published listings. The result depends
     * on the staff flag at the time of each emission.
     */
    val miniAppsState: StateFlow<List<MiniAppListing>> = isStaffAdminFlow.flatMapLatest { isStaff ->
        if (developerRepo == null) flowOf(emptyList<MiniAppListing>())
        else if (isStaff) developerRepo.observeMiniApps(currentUserId, true)
        else developerRepo.observePublishedMiniApps()
    }.safeState("MiniApps", emptyList())
    /**
     * Always the published listing, whatever the staff flag, unlike miniAppsState above.
     */
    val publishedMiniAppsState: StateFlow<List<MiniAppListing>> = (developerRepo?.observePublishedMiniApps() ?: flowOf(emptyList()))
        .safeState("PublishedMiniApps", emptyList())
    /**
     * Staff see the admin plugin list, others the marketplace, switched by flatMapLatest as the
     * flag changes.
     */
    val marketplacePluginsState: StateFlow<List<PluginListing>> = isStaffAdminFlow.flatMapLatest { isStaff ->
        if (developerRepo == null) flowOf(emptyList<PluginListing>())
        else if (isStaff) developerRepo.observePlugins(currentUserId, true)
        else developerRepo.observePlugins(currentUserId, false)
    }.safeState("MarketplacePlugins", emptyList())
    /**
     * Plugins sent through submitPlugin are keyed by the same user id.
     */
    val mySubmittedPluginsState: StateFlow<List<PluginListing>> = (developerRepo?.observeMySubmittedPlugins(currentUserId) ?: flowOf(emptyList()))
        .safeState("MySubmittedPlugins", emptyList())
    /**
     * Reflects installOrTogglePlugin and uninstallPlugin, which pass the same user id.
     */
    val pluginInstallationsState: StateFlow<List<PluginInstallation>> = (developerRepo?.observePluginInstallations(currentUserId) ?: flowOf(emptyList()))
        .safeState("PluginInstallations", emptyList())
    val oauthAppsState: StateFlow<List<OAuthApplication>> = (developerRepo?.observeOAuthApps(currentUserId) ?: flowOf(emptyList()))
        .safeState("OAuthApps", emptyList())
    /**
     * Grants created by grantOAuthConsent and removed by revokeOAuthGrant are keyed by the same
     * user id.
     */
    val oauthGrantsState: StateFlow<List<OAuthGrant>> = (developerRepo?.observeOAuthGrants(currentUserId) ?: flowOf(emptyList()))
        .safeState("OAuthGrants", emptyList())
    val webhooksState: StateFlow<List<WebhookConfiguration>> = (developerRepo?.observeWebhooks(currentUserId) ?: flowOf(emptyList()))
        .safeState("Webhooks", emptyList())
    /**
     * Delivery events are observed per user, not per webhook; any grouping is left to the UI.
     */
    val webhookDeliveriesState: StateFlow<List<WebhookDeliveryEvent>> = (developerRepo?.observeWebhookDeliveries(currentUserId) ?: flowOf(emptyList()))
        .safeState("WebhookDeliveries", emptyList())
    /**
     * Staff get every developer ticket, others only their own, so a staff user also sees tickets
     * from other users here.
     */
    val devTicketsState: StateFlow<List<DeveloperSupportTicket>> = isStaffAdminFlow.flatMapLatest { isStaff ->
        if (developerRepo == null) flowOf(emptyList<DeveloperSupportTicket>())
        else if (isStaff) developerRepo.observeDeveloperTickets(currentUserId, true)
        else developerRepo.observeDeveloperTickets(currentUserId, false)
    }.safeState("DevTickets", emptyList())
    /**
     * Observed per user like the other developer streams; no action in this class writes to it
     * directly.
     */
    val securityEventsState: StateFlow<List<DeveloperSecurityEvent>> = (developerRepo?.observeSecurityEvents(currentUserId) ?: flowOf(emptyList()))
        .safeState("DevSecurityEvents", emptyList())

    /**
     * First element is a display label, second is the key text. Only createApplicationAndKey and
     * rotateApplicationKey set it, and a later success overwrites an uncleared earlier key.
     */
    internal val _revealedCredential = MutableStateFlow<Pair<String, String>?>(null)
    val revealedCredential: StateFlow<Pair<String, String>?> = _revealedCredential.asStateFlow()

    /**
     * Holds the trimmed command and the bot's reply. Only the latest dispatch is kept, and nothing
     * in this class resets it to null.
     */
    private val _lastBotReply = MutableStateFlow<Pair<String, String>?>(null)
    val lastBotReply: StateFlow<Pair<String, String>?> = _lastBotReply.asStateFlow()

    /**
     * The only way revealedCredential returns to null. Until this is called, any new collector
     * still receives the last key.
     */
    fun clearRevealedCredential() {
        _revealedCredential.value = null
    }

    /**
     * One entry point for create and update. existingId chooses which case applies, and ownerId is
     * always currentUserId, never taken from the caller.
     */
    fun saveBusinessAccount(
        existingId: String?,
        accountType: String,
        name: String,
        username: String,
        category: String,
        description: String,
        hours: String,
        awayMessage: String,
    ) {
        // The guard runs before launching, so with no repository the call is dropped and no banner
        // appears.
        val repo = businessRepo ?: return
        scope.launch {
            // runCatching turns any thrown error into a failure result, so one failed save does
            // not cancel the shared scope.
            runCatching {
                repo.saveBusinessAccount(
                    existingId = existingId,
                    accountType = accountType,
                    name = name,
                    username = username,
                    category = category,
                    description = description,
                    hours = hours,
                    awayMessage = awayMessage,
                ).getOrThrow()
            }.onSuccess {
                // Example: existingId null shows "Business workspace created"; an id such as "b1"
                // shows "Business profile updated". A null error message prints as the text null
                // in the failure banner.
                onBanner(if (existingId == null) "Business workspace created" else "Business profile updated")
            }.onFailure { error ->
                onBanner("Business profile failed: ${error.message}")
            }
        }
    }

    /**
     * priceCents and stockQty reach the repository unchanged; no range check or rounding happens
     * here.
     */
    fun addProduct(
        businessId: String,
        name: String,
        description: String,
        priceCents: Long,
        stockQty: Int,
        productType: String,
    ) {
        // Each call launches its own coroutine, so two quick adds run concurrently. Their banners
        // arrive in whatever order the repository calls finish.
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                repo.addProduct(
                    businessId = businessId,
                    name = name,
                    description = description,
                    priceCents = priceCents,
                    stockQty = stockQty,
                    productType = productType,
                ).getOrThrow()
            }.onSuccess {
                onBanner("Product catalog updated")
            }.onFailure { error ->
                onBanner("Could not add product: ${error.message}")
            }
        }
    }

    /**
     * The whole product object is passed together with currentUserId. The banner uses product.name
     * as captured when the call was made.
     */
    fun placeOrder(
        product: BusinessProduct,
        quantity: Int,
        deliveryMethod: String,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                // The new order reaches the lists only through the observed streams; this
                // coroutine does not update them.
                repo.placeOrder(product, quantity, deliveryMethod).getOrThrow()
            }.onSuccess {
                onBanner("Order placed with ${product.name}")
            }.onFailure { error ->
                onBanner("Order failed: ${error.message}")
            }
        }
    }

    /**
     * nextStatus is passed unchanged and echoed in the banner. Example: "shipped" yields "Order
     * moved to shipped".
     */
    fun updateOrderStatus(orderId: String, nextStatus: String) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching { repo.updateOrderStatus(orderId, nextStatus).getOrThrow() }
                .onSuccess { onBanner("Order moved to $nextStatus") }
                .onFailure { error -> onBanner("Order update failed: ${error.message}") }
        }
    }

    /**
     * Same call for new and existing CRM contacts; the repository decides from its arguments which
     * applies.
     */
    fun upsertCrmCustomer(
        businessId: String,
        displayName: String,
        tag: String,
        internalNote: String,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                repo.upsertCrmCustomer(businessId, displayName, tag, internalNote).getOrThrow()
            }.onSuccess {
                onBanner("CRM contact saved")
            }.onFailure { error ->
                onBanner("CRM contact failed: ${error.message}")
            }
        }
    }

    /**
     * keyword and responseTemplate are passed as given; no trimming happens here.
     */
    fun createAutomation(
        businessId: String,
        keyword: String,
        responseTemplate: String,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                repo.createAutomation(businessId, keyword, responseTemplate).getOrThrow()
            }.onSuccess {
                onBanner("Automation rule activated")
            }.onFailure { error ->
                onBanner("Automation failed: ${error.message}")
            }
        }
    }

    /**
     * The customer id is always currentUserId, while customerName comes from the caller. The slot
     * bounds in epoch milliseconds are forwarded as given, with no check here that start precedes
     * end.
     */
    fun scheduleBooking(
        business: BusinessAccount,
        customerName: String,
        serviceName: String,
        slotStartEpochMs: Long,
        slotEndEpochMs: Long,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                repo.scheduleBooking(
                    business = business,
                    customerName = customerName,
                    existingBookings = bookingsState.value,
                    serviceName = serviceName,
                    slotStartEpochMs = slotStartEpochMs,
                    slotEndEpochMs = slotEndEpochMs,
                ).getOrThrow()
            }.onSuccess {
                onBanner("Booking slot reserved")
            }.onFailure { error ->
                onBanner("Booking failed: ${error.message}")
            }
        }
    }

    /**
     * recipientCount comes from the caller rather than being counted from CRM customers in this
     * class.
     */
    fun createCampaign(
        businessId: String,
        title: String,
        messageBody: String,
        targetTag: String,
        recipientCount: Int,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                repo.createCampaign(businessId, title, messageBody, targetTag, recipientCount).getOrThrow()
            }.onSuccess {
                onBanner("Campaign queued for delivery")
            }.onFailure { error ->
                onBanner("Campaign failed: ${error.message}")
            }
        }
    }

    /**
     * Takes the whole BusinessAccount so the repository gets every field of the business under
     * review.
     */
    fun submitVerification(
        business: BusinessAccount,
        websiteUrl: String,
        contactEmail: String,
        documentNote: String,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                repo.submitVerification(business, websiteUrl, contactEmail, documentNote).getOrThrow()
            }.onSuccess {
                onBanner("Verification submitted for review")
            }.onFailure { error ->
                onBanner("Verification failed: ${error.message}")
            }
        }
    }

    /**
     * The banner wording follows the approved flag: true shows approved, false shows rejected, and
     * either way reviewerNote is passed through.
     */
    fun reviewVerificationAsAdmin(
        verification: BusinessVerificationRecord,
        approved: Boolean,
        reviewerNote: String,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching { repo.reviewVerificationAsAdmin(verification, approved, reviewerNote).getOrThrow() }
                .onSuccess { onBanner(if (approved) "Verification approved" else "Verification rejected") }
                .onFailure { error -> onBanner("Review failed: ${error.message}") }
        }
    }

    /**
     * targetUserId names the member being added, while this class's currentUserId is not passed to
     * the repository.
     */
    fun addTeamMember(
        businessId: String,
        targetUserId: String,
        displayName: String,
        role: String,
        department: String,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                repo.addTeamMember(businessId, targetUserId, displayName, role, department).getOrThrow()
            }.onSuccess {
                onBanner("Team member invited")
            }.onFailure { error ->
                onBanner("Team update failed: ${error.message}")
            }
        }
    }

    /**
     * departmentsCsv is passed as a single string; this method does not split it.
     */
    fun createOrganization(name: String, departmentsCsv: String) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching { repo.createOrganization(name, departmentsCsv).getOrThrow() }
                .onSuccess { onBanner("Organization workspace created") }
                .onFailure { error -> onBanner("Organization failed: ${error.message}") }
        }
    }

    /**
     * Keyed by currentUserId, so each user has at most the one profile that creatorProfileState
     * observes.
     */
    fun upsertCreatorProfile(
        creatorName: String,
        niche: String,
        membershipEnabled: Boolean,
    ) {
        val repo = businessRepo ?: return
        scope.launch {
            runCatching {
                repo.upsertCreatorProfile(creatorName, niche, membershipEnabled).getOrThrow()
            }.onSuccess {
                onBanner("Creator monetization profile saved")
            }.onFailure { error ->
                onBanner("Creator profile failed: ${error.message}")
            }
        }
    }

    /**
     * This action shows no banner; the notification list updates only through
     * notificationsCenterState.
     */
    fun markNotificationRead(notifId: String) {
        val repo = businessRepo ?: return
        scope.launch {
            repo.markNotificationRead(notifId)
        }
    }

    // ── Developer & ecosystem actions ───────────────────────────────────────────

    fun registerOrUpdateDeveloper(
        displayName: String,
        orgName: String,
        website: String,
        supportEmail: String,
    ) {
        // One repository call serves both first registration and later edits.
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.registerOrUpdateDeveloper(displayName, orgName, website, supportEmail).getOrThrow() }
                .onSuccess { onBanner("Developer profile saved") }
                .onFailure { error -> onBanner("Developer profile failed: ${error.message}") }
        }
    }

    /**
     * environment is a free string passed unchanged to the repository.
     */
    fun createProject(name: String, description: String, environment: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.createProject(name, description, environment).getOrThrow() }
                .onSuccess { onBanner("Project workspace created") }
                .onFailure { error -> onBanner("Project failed: ${error.message}") }
        }
    }

    /**
     * The repository result is destructured and only its second component, the key, is kept for
     * display.
     */
    fun createApplicationAndKey(
        name: String,
        appType: String,
        environment: String,
        description: String,
        redirectUri: String,
    ) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching {
                repo.createApplicationAndKey(name, appType, environment, description, redirectUri.split(",").map { it.trim() }.filter { it.isNotEmpty() }).getOrThrow()
            }.onSuccess { (_, key) ->
                _revealedCredential.value = "API key (copy now)" to key
                // The key is published before the banner, so the UI can show it as soon as the
                // message appears.
                onBanner("Application created — key revealed once")
            }.onFailure { error -> onBanner("Application failed: ${error.message}") }
        }
    }

    /**
     * A fresh key replaces whatever revealedCredential held, including one from an application
     * that was never cleared.
     */
    fun rotateApplicationKey(appId: String, environment: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.rotateApplicationKey(appId, environment).getOrThrow() }
                .onSuccess { key ->
                    _revealedCredential.value = "Rotated SDK key" to key
                    onBanner("SDK key rotated")
                }
                .onFailure { error -> onBanner("Key rotation failed: ${error.message}") }
        }
    }

    /**
     * The bot shows up in myBotsState through its stream, not through any state set here.
     */
    fun createBot(name: String, username: String, description: String, privacyMode: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.createBot(name, username, description, privacyMode).getOrThrow() }
                .onSuccess { onBanner("Bot created — token stored securely") }
                .onFailure { error -> onBanner("Bot creation failed: ${error.message}") }
        }
    }

    /**
     * The new value is the negation of the snapshot passed in. Two taps before the list refreshes
     * therefore both send the same value.
     */
    fun toggleBotEnabled(bot: BotProfile) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.toggleBotEnabled(bot).getOrThrow() }
                .onSuccess {
                    // Example: a snapshot with enabled false requests true and shows "Bot
                    // enabled".
                    onBanner(if (!bot.enabled) "Bot enabled" else "Bot disabled")
                }
                .onFailure { error -> onBanner("Bot update failed: ${error.message}") }
        }
    }

    /**
     * The bot object and currentUserId go with the command, so the repository knows both sender
     * and target.
     */
    fun dispatchBotCommand(bot: BotProfile, inputText: String) {
        val repo = developerRepo ?: return
        scope.launch {
            // Trimming happens inside the coroutine, and the same trimmed text is stored with the
            // reply. Example: "  /start " becomes "/start".
            val command = inputText.trim()
            runCatching { repo.dispatchBotCommand(bot, command).getOrThrow() }
                .onSuccess { reply ->
                    _lastBotReply.value = command to reply
                    // Set only on success, so a failed dispatch leaves the previous reply in
                    // place.
                    onBanner("Bot reply ready")
                }
                .onFailure { error -> onBanner("Bot dispatch failed: ${error.message}") }
        }
    }

    /**
     * Submitted listings reach miniAppsState and publishedMiniAppsState only as the repository
     * changes their status.
     */
    fun registerMiniApp(title: String, launchUrl: String, description: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.registerMiniApp(title, launchUrl, description).getOrThrow() }
                .onSuccess { onBanner("Mini app submitted for review") }
                .onFailure { error -> onBanner("Mini app failed: ${error.message}") }
        }
    }

    /**
     * The permissions list is forwarded as given, including duplicates or an empty list.
     */
    fun submitPlugin(name: String, summary: String, version: String, permissions: List<String>) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.submitPlugin(name, summary, version, permissions).getOrThrow() }
                .onSuccess { onBanner("Plugin submitted for marketplace review") }
                .onFailure { error -> onBanner("Plugin submit failed: ${error.message}") }
        }
    }

    /**
     * One call covers a first install and later enable or disable; the banner follows the enabled
     * flag passed in.
     */
    fun installOrTogglePlugin(plugin: PluginListing, enabled: Boolean) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.installOrTogglePlugin(plugin, enabled).getOrThrow() }
                .onSuccess {
                    onBanner(if (enabled) "Plugin enabled" else "Plugin disabled")
                }
                .onFailure { error -> onBanner("Plugin install failed: ${error.message}") }
        }
    }

    /**
     * Only the plugin id and currentUserId are sent, not the full listing.
     */
    fun uninstallPlugin(pluginId: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.uninstallPlugin(pluginId).getOrThrow() }
                .onSuccess { onBanner("Plugin uninstalled (config retained in audit log)") }
                .onFailure { error -> onBanner("Uninstall failed: ${error.message}") }
        }
    }

    /**
     * currentUserId is sent alongside the status and note, and nextStatus is echoed in the banner.
     */
    fun reviewPluginAsAdmin(
        plugin: PluginListing,
        nextStatus: String,
        note: String,
    ) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.reviewPluginAsAdmin(plugin, nextStatus, note).getOrThrow() }
                .onSuccess { onBanner("Plugin marked $nextStatus") }
                .onFailure { error -> onBanner("Plugin review failed: ${error.message}") }
        }
    }

    /**
     * Same pattern as the plugin review, with the acting user's id passed to the repository.
     */
    fun reviewMiniAppAsAdmin(miniAppId: String, nextStatus: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.reviewMiniAppAsAdmin(miniAppId, nextStatus).getOrThrow() }
                .onSuccess { onBanner("Mini app marked $nextStatus") }
                .onFailure { error -> onBanner("Mini app review failed: ${error.message}") }
        }
    }

    /**
     * Applications reviewed here appear in allAppsForAdminState for staff.
     */
    fun reviewDeveloperAppAsAdmin(appId: String, nextStatus: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.reviewDeveloperAppAsAdmin(appId, nextStatus).getOrThrow() }
                .onSuccess { onBanner("Developer app marked $nextStatus") }
                .onFailure { error -> onBanner("App review failed: ${error.message}") }
        }
    }

    /**
     * Scopes are forwarded as a list; no scope names are checked here.
     */
    fun createOAuthApplication(name: String, redirectUri: String, scopes: List<String>) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.createOAuthApplication(name, redirectUri, scopes).getOrThrow() }
                .onSuccess { onBanner("OAuth client created") }
                .onFailure { error -> onBanner("OAuth app failed: ${error.message}") }
        }
    }

    /**
     * The consent is recorded for currentUserId, and the new grant appears in oauthGrantsState.
     */
    fun grantOAuthConsent(clientId: String, clientName: String, scopes: List<String>) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.grantOAuthConsent(clientId, clientName, scopes).getOrThrow() }
                .onSuccess { onBanner("OAuth consent granted") }
                .onFailure { error -> onBanner("OAuth consent failed: ${error.message}") }
        }
    }

    /**
     * Revoking needs both ids, so the repository can match the grant to its owner.
     */
    fun revokeOAuthGrant(grantId: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.revokeOAuthGrant(grantId).getOrThrow() }
                .onSuccess { onBanner("OAuth grant revoked") }
                .onFailure { error -> onBanner("Revoke failed: ${error.message}") }
        }
    }

    /**
     * events is forwarded as given; deliveries appear later in webhookDeliveriesState.
     */
    fun createWebhook(targetUrl: String, environment: String, events: List<String>) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.createWebhook(targetUrl, environment, events).getOrThrow() }
                .onSuccess { onBanner("Webhook endpoint registered") }
                .onFailure { error -> onBanner("Webhook failed: ${error.message}") }
        }
    }

    /**
     * The ticket is filed for currentUserId, and devTicketsState shows it to this user and to
     * staff.
     */
    fun submitDeveloperTicket(subject: String, category: String, message: String) {
        val repo = developerRepo ?: return
        scope.launch {
            runCatching { repo.submitDeveloperTicket(subject, category, message).getOrThrow() }
                .onSuccess { onBanner("Developer support ticket submitted") }
                .onFailure { error -> onBanner("Ticket failed: ${error.message}") }
        }
    }
}
