/*
 * Entry points that Settings opens for the business suite and the bot console. Each one reads the
 * ecosystem coordinator's streams and hands its actions to the existing screen or sheet.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.viewmodel.DlChatViewModel

/**
 * Collects fourteen of the coordinator's state flows and passes their current values, plus
 * thirteen bound action references and onBack, straight into BusinessSuiteScreen. The host keeps
 * no state of its own, so any change to a flow recomposes the host and the screen with the new
 * snapshot.
 */
@Composable
fun BusinessSuiteHost(viewModel: DlChatViewModel, onBack: () -> Unit) {
    // Every flow and action below comes from this one coordinator instance, so a write made
    // through an action shows up on the screen only when the coordinator publishes it to the
    // matching flow.
    val eco = viewModel.ecosystem
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED and starts
    // from the flow's current value, so the screen is never composed before it has a value.
    val myBusinesses by eco.myBusinessAccountsState.collectAsStateWithLifecycle()
    val directory by eco.businessDirectoryState.collectAsStateWithLifecycle()
    val catalog by eco.catalogProductsState.collectAsStateWithLifecycle()
    val storeOrders by eco.storeOrdersState.collectAsStateWithLifecycle()
    val placedOrders by eco.placedOrdersState.collectAsStateWithLifecycle()
    val crmCustomers by eco.crmCustomersState.collectAsStateWithLifecycle()
    val automations by eco.automationsState.collectAsStateWithLifecycle()
    val campaigns by eco.campaignsState.collectAsStateWithLifecycle()
    val bookings by eco.bookingsState.collectAsStateWithLifecycle()
    val verifications by eco.businessVerificationsState.collectAsStateWithLifecycle()
    val organizations by eco.organizationsState.collectAsStateWithLifecycle()
    val teamMembers by eco.myBusinessMembersState.collectAsStateWithLifecycle()
    val creatorProfile by eco.creatorProfileState.collectAsStateWithLifecycle()
    val notifications by eco.notificationsCenterState.collectAsStateWithLifecycle()

    // The eco:: references are bound to the coordinator, so the screen calls into it directly; no
    // wrapping, threading or error handling is done here.
    BusinessSuiteScreen(
        myBusinesses = myBusinesses,
        allDirectoryBusinesses = directory,
        catalogProducts = catalog,
        storeOrders = storeOrders,
        placedOrders = placedOrders,
        crmCustomers = crmCustomers,
        automations = automations,
        campaigns = campaigns,
        bookings = bookings,
        verifications = verifications,
        organizations = organizations,
        teamMembers = teamMembers,
        profile = creatorProfile,
        notifications = notifications,
        onBack = onBack,
        onSaveBusinessAccount = eco::saveBusinessAccount,
        onAddProduct = eco::addProduct,
        onPlaceOrder = eco::placeOrder,
        onUpdateOrderStatus = eco::updateOrderStatus,
        onUpsertCrmCustomer = eco::upsertCrmCustomer,
        onCreateAutomation = eco::createAutomation,
        onScheduleBooking = eco::scheduleBooking,
        onCreateCampaign = eco::createCampaign,
        onSubmitVerification = eco::submitVerification,
        onAddTeamMember = eco::addTeamMember,
        onCreateOrganization = eco::createOrganization,
        onUpsertCreatorProfile = eco::upsertCreatorProfile,
        onMarkNotificationRead = eco::markNotificationRead
    )
}

/**
 * Follows the same pattern for the bot sheet: three flows go in and one command action comes out,
 * and dismissal is left entirely to the caller's onDismiss.
 */
@Composable
fun BotConsoleHost(viewModel: DlChatViewModel, onDismiss: () -> Unit) {
    val eco = viewModel.ecosystem
    val bots by eco.directoryBotsState.collectAsStateWithLifecycle()
    val events by eco.botEventsState.collectAsStateWithLifecycle()
    val reply by eco.lastBotReply.collectAsStateWithLifecycle()
    BotInteractionSheet(
        bots = bots,
        recentEvents = events,
        reply = reply,
        onDispatchCommand = eco::dispatchBotCommand,
        onDismiss = onDismiss
    )
}
