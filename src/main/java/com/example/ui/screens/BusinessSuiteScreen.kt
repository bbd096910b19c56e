/*
 * Renders a tabbed Compose dashboard for business accounts, catalog, orders, CRM, bookings,
 * analytics, creator and organization settings, and verification alerts. It keeps no business data
 * of its own: every list comes in as a parameter and every change goes out through a callback, so
 * the caller owns saving and refreshing. BusinessSuiteScreen treats the first entry of
 * myBusinesses as the user's primary account and passes it to each tab's card. A chip row sets the
 * selected tab, and a single LazyColumn then emits only that tab's items. The form cards keep
 * their field text in remembered state, parse it when a button is pressed, and hand the results to
 * their callback.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessAccount
import com.example.data.model.BusinessAutomation
import com.example.data.model.BusinessBooking
import com.example.data.model.BusinessCampaign
import com.example.data.model.BusinessCustomer
import com.example.data.model.BusinessMember
import com.example.data.model.BusinessOrder
import com.example.data.model.BusinessProduct
import com.example.data.model.BusinessSubscriptionTier
import com.example.data.model.BusinessVerificationRecord
import com.example.data.model.CreatorProfile
import com.example.data.model.DlAccountType
import com.example.data.model.NotificationCenterItem
import com.example.data.model.OrganizationWorkspace
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

/**
 * Top-level screen that routes one shared set of lists and callbacks to the card for the selected
 * tab. Most cards receive the nullable primary account and change their behaviour when it is null.
 * For example, the editor switches to create mode and the catalog form hides its inputs.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun BusinessSuiteScreen(
    myBusinesses: List<BusinessAccount>,
    allDirectoryBusinesses: List<BusinessAccount>,
    catalogProducts: List<BusinessProduct>,
    storeOrders: List<BusinessOrder>,
    placedOrders: List<BusinessOrder>,
    crmCustomers: List<BusinessCustomer>,
    automations: List<BusinessAutomation>,
    campaigns: List<BusinessCampaign>,
    bookings: List<BusinessBooking>,
    verifications: List<BusinessVerificationRecord>,
    organizations: List<OrganizationWorkspace>,
    teamMembers: List<BusinessMember>,
    profile: CreatorProfile?,
    notifications: List<NotificationCenterItem>,
    onBack: () -> Unit,
    onSaveBusinessAccount: (
        existingId: String?,
        accountType: String,
        name: String,
        username: String,
        category: String,
        description: String,
        operatingHours: String,
        awayMessage: String
    ) -> Unit,
    onAddProduct: (businessId: String, name: String, description: String, priceCents: Long, stock: Int, type: String) -> Unit,
    onPlaceOrder: (product: BusinessProduct, qty: Int, shippingAddress: String) -> Unit,
    onUpdateOrderStatus: (orderId: String, newStatus: String) -> Unit,
    onUpsertCrmCustomer: (businessId: String, name: String, tag: String, note: String) -> Unit,
    onCreateAutomation: (businessId: String, trigger: String, response: String) -> Unit,
    onScheduleBooking: (business: BusinessAccount, title: String, desc: String, priceCents: Long, startMs: Long) -> Unit,
    onCreateCampaign: (String, String, String, String, Int) -> Unit,
    onSubmitVerification: (account: BusinessAccount, type: String, docRef: String, reasoning: String) -> Unit,
    onAddTeamMember: (businessId: String, emailOrPhone: String, role: String, permissions: String, jobTitle: String) -> Unit,
    onCreateOrganization: (name: String, objectivePillars: String) -> Unit,
    onUpsertCreatorProfile: (headline: String, topics: String, isCreator: Boolean) -> Unit,
    onMarkNotificationRead: (id: String) -> Unit
) {
    // Intercepts the system back gesture while this screen is in composition and sends it to the
    // same onBack that the top bar arrow uses, so both exits run identical caller logic.
    BackHandler(onBack = onBack)

    val tokens = LocalDlTokens.current
    // Held with plain remember rather than rememberSaveable, so the chosen tab is lost on a
    // configuration change such as rotation, or when the screen leaves composition, and it starts
    // again at OVERVIEW.
    var selectedTab by remember { mutableStateOf(BusinessSuiteTab.OVERVIEW) }

    // The order of myBusinesses decides which account is primary. With an empty list this is null,
    // which drives the create or placeholder behaviour in every tab below.
    val myPrimaryAccount = myBusinesses.firstOrNull()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("business_suite_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // App Top Bar
        val topBarSubtitle = myPrimaryAccount?.let {
            "${it.name} · ${DlAccountType.fromRaw(it.accountType).label} · ${BusinessSubscriptionTier.fromRaw(it.subscriptionTier).label}"
        } ?: "Accounts, Catalog, CRM, Bookings & Creator Studio"

        // The subtitle is name · account type label · tier label, resolved through the fromRaw
        // helpers on the stored raw strings. Without a primary account it falls back to a fixed
        // summary of the suite's sections.
        DlTopBar(
            title = "Business & Creator Suite",
            subtitle = topBarSubtitle,
            onBack = onBack
        )

        // Tab chips
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = DlSpacing.base, vertical = DlSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip per enum entry, in declaration order. The test tag uses the lowercased
            // constant name, so OVERVIEW becomes "business_tab_overview", and renaming a constant
            // changes its tag.
            BusinessSuiteTab.values().forEach { tab ->
                FilterChip(
                    selected = selectedTab == tab,
                    onClick = { selectedTab = tab },
                    label = { Text(tab.label) },
                    modifier = Modifier.testTag("business_tab_${tab.name.lowercase()}")
                )
            }
        }

        DlHairlineDivider()

        // Item keys are entity ids. Compose's lazy layout rejects duplicate keys at runtime, so
        // each list shown here must have unique ids, which is why the orders list is de-duplicated
        // before display.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(DlSpacing.base)
        ) {
            // Only the branch for the current tab adds items, so switching tabs replaces the whole
            // list content. Cards that use unkeyed remember lose their typed text when their tab
            // is left and later shown again.
            when (selectedTab) {
                BusinessSuiteTab.OVERVIEW -> {
                    item {
                        BusinessAccountEditorCard(
                            account = myPrimaryAccount,
                            onSave = onSaveBusinessAccount
                        )
                    }
                    item {
                        DlSectionHeader(title = "Verified Directory (${allDirectoryBusinesses.size})")
                    }
                    // Only the first 10 directory entries are drawn, while the header above counts
                    // the full list. With 25 businesses the header reads 25 but 10 rows appear.
                    items(allDirectoryBusinesses.take(10), key = { it.id }) { biz ->
                        BusinessAccountItem(biz = biz, tokens = tokens)
                    }
                }

                BusinessSuiteTab.CATALOG -> {
                    item {
                        BusinessCatalogManagerCard(
                            account = myPrimaryAccount,
                            onSaveProduct = onAddProduct
                        )
                    }
                    item {
                        DlSectionHeader(title = "Catalog Products (${catalogProducts.size})")
                    }
                    // Each product row gets onPlaceOrder directly, so ordering from the catalog
                    // goes straight to the caller without passing through this screen's state.
                    items(catalogProducts, key = { it.id }) { product ->
                        ProductRow(
                            product = product,
                            tokens = tokens,
                            onPlaceOrder = onPlaceOrder
                        )
                    }

                    item {
                        DlSectionHeader(title = "Store Orders (${storeOrders.size}) · Placed (${placedOrders.size})")
                    }
                    // Placed orders that are not already listed among the store orders
                    val mergedOrders = storeOrders + placedOrders.filterNot { po -> storeOrders.any { it.id == po.id } }
                    // The merged list shows store orders first, then placed orders whose id is not
                    // already among them. With store orders [A, B] and placed orders [B, C], the
                    // result is [A, B, C], and B appears once. The membership check scans
                    // storeOrders for every placed order. Duplicates inside storeOrders alone are
                    // not removed.
                    items(mergedOrders, key = { it.id }) { order ->
                        BusinessOrderItem(
                            order = order,
                            tokens = tokens,
                            canManage = myPrimaryAccount != null,
                            onUpdateStatus = onUpdateOrderStatus
                        )
                    }
                }

                BusinessSuiteTab.CRM -> {
                    item {
                        BusinessCrmAndAutomationCard(
                            account = myPrimaryAccount,
                            automations = automations,
                            onUpsertCrm = onUpsertCrmCustomer,
                            onCreateAuto = onCreateAutomation
                        )
                    }
                    item {
                        DlSectionHeader(title = "Isolated Business CRM (${crmCustomers.size})")
                    }
                    items(crmCustomers, key = { it.id }) { customer ->
                        BusinessCustomerItem(
                            customer = customer,
                            tokens = tokens
                        )
                    }
                }

                BusinessSuiteTab.BOOKINGS -> {
                    item {
                        // With no business of its own, the user's bookings tab uses the first
                        // directory business instead. If both lists are empty, myBusiness is null.
                        val firstBiz = myPrimaryAccount ?: allDirectoryBusinesses.firstOrNull()
                        BusinessBookingsTabContent(
                            account = firstBiz,
                            bookings = bookings,
                            onScheduleBooking = { biz, client, service, startMs, endMs ->
                                biz?.let { onScheduleBooking(it, client, service, startMs, endMs) }
                            }
                        )
                    }
                }

                BusinessSuiteTab.ANALYTICS -> {
                    item {
                        BusinessCampaignsAndAnalyticsTab(
                            account = myPrimaryAccount,
                            orders = storeOrders,
                            bookings = bookings,
                            campaigns = campaigns,
                            recipientCount = crmCustomers.size.coerceAtLeast(1),
                            onCreateCampaign = onCreateCampaign
                        )
                    }
                }

                BusinessSuiteTab.CREATOR_ORG -> {
                    item {
                        BusinessCreatorAndOrgTab(
                            account = myPrimaryAccount,
                            profile = profile,
                            organizations = organizations,
                            teamMembers = teamMembers,
                            onUpsertCreatorProfile = onUpsertCreatorProfile,
                            onCreateOrganization = onCreateOrganization,
                            onAddTeamMember = onAddTeamMember
                        )
                    }
                }

                BusinessSuiteTab.VERIFY_ALERTS -> {
                    item {
                        BusinessVerifyAndAlertsTab(
                            account = myPrimaryAccount,
                            verifications = verifications,
                            notifications = notifications,
                            onSubmitVerification = { biz, website, email, ref ->
                                biz?.let { onSubmitVerification(it, website, email, ref) }
                            },
                            onMarkNotificationRead = onMarkNotificationRead
                        )
                    }
                }
            }
        }
    }
}

/**
 * Create-or-edit form for the primary account. All field values are sent together on save. A null
 * existing id in the callback marks a new account.
 */
@Composable
private fun BusinessAccountEditorCard(
    account: BusinessAccount?,
    onSave: (String?, String, String, String, String, String, String, String) -> Unit
) {
    val tokens = LocalDlTokens.current
    // Each field's state is keyed on the account id, so the fields reload from the new account
    // when the primary account changes. Other upstream changes to the same account do not
    // overwrite the user's local edits. With no account, the type defaults to "BUSINESS" and the
    // fields show preset starter text.
    var type by remember(account?.id) { mutableStateOf(account?.accountType ?: "BUSINESS") }
    var name by remember(account?.id) { mutableStateOf(account?.name ?: "") }
    var handle by remember(account?.id) { mutableStateOf(account?.username ?: "") }
    var category by remember(account?.id) { mutableStateOf(account?.category ?: "Retail & Services") }
    var desc by remember(account?.id) { mutableStateOf(account?.description ?: "") }
    var hours by remember(account?.id) { mutableStateOf(account?.operatingHours ?: "Mon–Fri 09:00–18:00") }
    var greeting by remember(account?.id) { mutableStateOf(account?.awayMessage ?: "") }

    DlFocalCard {
        Text(
            text = if (account == null) "Create Business / Creator / Org Account" else "Manage Account Settings",
            color = tokens.textPrimary,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))

        // Types
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The stored type is compared with each enum constant's name. If the account's raw
            // accountType matches no constant name, no chip is highlighted until one is tapped.
            // After that, the constant name is what gets saved.
            DlAccountType.values().forEach { type_ ->
                FilterChip(
                    selected = type == type_.name,
                    onClick = { type = type_.name },
                    label = { Text(type_.label) },
                    modifier = Modifier.testTag("account_type_${type_.name.lowercase()}")
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        DlTextField(value = name, onValueChange = { name = it }, label = "Display Name", modifier = Modifier.testTag("business_name_input"))
        Spacer(modifier = Modifier.height(6.dp))
        DlTextField(value = handle, onValueChange = { handle = it }, label = "Public Handle (lowercase)", modifier = Modifier.testTag("business_handle_input"))
        Spacer(modifier = Modifier.height(6.dp))
        DlTextField(value = category, onValueChange = { category = it }, label = "Category")
        Spacer(modifier = Modifier.height(6.dp))
        DlTextField(value = hours, onValueChange = { hours = it }, label = "Operating Hours")
        Spacer(modifier = Modifier.height(6.dp))
        DlTextField(value = greeting, onValueChange = { greeting = it }, label = "Away / Auto-Greeting")
        Spacer(modifier = Modifier.height(6.dp))
        DlTextField(value = desc, onValueChange = { desc = it }, label = "Description", singleLine = false, minLines = 2)

        Spacer(modifier = Modifier.height(10.dp))
        // The arguments follow the callback's order of description, hours and greeting, not the
        // on-screen order of hours, greeting and description. No field is validated, so blank
        // names and handles are passed through unchanged.
        DlPrimaryButton(
            text = if (account == null) "Create Business Account" else "Save Business Changes",
            onClick = { onSave(account?.id, type, name, handle, category, desc, hours, greeting) },
            modifier = Modifier.fillMaxWidth().testTag("save_business_account_button")
        )
    }
}

/**
 * Product entry form for the primary account. It turns the typed price and stock text into numbers
 * before calling onSaveProduct.
 */
@Composable
private fun BusinessCatalogManagerCard(
    account: BusinessAccount?,
    onSaveProduct: (String, String, String, Long, Int, String) -> Unit
) {
    val tokens = LocalDlTokens.current
    // These states use remember without a key, so the typed values persist even when the primary
    // account changes, as long as this card stays in composition.
    var name by remember { mutableStateOf("") }
    var priceUsd by remember { mutableStateOf("19.99") }
    var stock by remember { mutableStateOf("25") }
    var type by remember { mutableStateOf("PHYSICAL") }
    var desc by remember { mutableStateOf("") }

    DlFocalCard {
        Text(
            text = "Add Product or Service",
            color = tokens.textPrimary,
            style = MaterialTheme.typography.titleMedium
        )
        // Without an account, only a hint is shown and no product can be published. In the else
        // branch, account is smart-cast to non-null, which is what allows account.id inside the
        // button's click lambda.
        if (account == null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text("Create your Business Account on the first tab before publishing catalog items.", color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
        } else {
            Spacer(modifier = Modifier.height(8.dp))
            DlTextField(value = name, onValueChange = { name = it }, label = "Product Name", modifier = Modifier.testTag("catalog_product_name_input"))
            Spacer(modifier = Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DlTextField(
                    value = priceUsd,
                    onValueChange = { priceUsd = it },
                    label = "Price (USD)",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                DlTextField(
                    value = stock,
                    onValueChange = { stock = it },
                    label = "Stock Qty",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("PHYSICAL", "DIGITAL", "SERVICE").forEach { t ->
                    FilterChip(
                        selected = type == t,
                        onClick = { type = t },
                        label = { Text(t) }
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            DlTextField(value = desc, onValueChange = { desc = it }, label = "Description")
            Spacer(modifier = Modifier.height(10.dp))
            // Unparsable price text becomes 0 cents and unparsable stock becomes 1, so "abc" and
            // "" publish at price 0 with quantity 1. Only name and description are cleared
            // afterwards. Price, stock and type carry over to the next item, which makes a run of
            // similar products quicker to enter.
            DlPrimaryButton(
                text = "Publish Item",
                onClick = {
                    // Rounded so that prices like 19.99 keep their last cent
                    val cents = Math.round((priceUsd.toDoubleOrNull() ?: 0.0) * 100.0)
                    val qty = stock.toIntOrNull() ?: 1
                    onSaveProduct(account.id, name, desc, cents, qty, type)
                    name = ""
                    desc = ""
                },
                modifier = Modifier.fillMaxWidth().testTag("publish_catalog_product_button")
            )
        }
    }
}

/**
 * Holds two independent forms, a CRM contact entry and a keyword auto-responder, plus a local
 * tester that runs the current rules against a sample message without calling any callback.
 */
@Composable
private fun BusinessCrmAndAutomationCard(
    account: BusinessAccount?,
    automations: List<BusinessAutomation>,
    onUpsertCrm: (String, String, String, String) -> Unit,
    onCreateAuto: (String, String, String) -> Unit
) {
    val tokens = LocalDlTokens.current
    // The CRM form starts with the tag "VIP". Only the name and note are reset after saving, so
    // consecutive contacts share the last tag used.
    var crmName by remember { mutableStateOf("") }
    var crmTag by remember { mutableStateOf("VIP") }
    var crmNote by remember { mutableStateOf("") }

    // In the default response, "$" is followed by a digit, which Kotlin does not treat as a string
    // template, so "$19" stays literal text.
    var trigger by remember { mutableStateOf("pricing") }
    var response by remember { mutableStateOf("Thanks for reaching out! Our catalog starts at $19.") }
    var aiTest by remember { mutableStateOf("") }
    // Null means the tester has not run yet, and no reply line is drawn in that state.
    var aiTestReply by remember { mutableStateOf<String?>(null) }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // CRM Editor
        DlFocalCard {
            Text("Add CRM Customer Record", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(6.dp))
            DlTextField(value = crmName, onValueChange = { crmName = it }, label = "Customer Name", modifier = Modifier.testTag("crm_name_input"))
            Spacer(modifier = Modifier.height(6.dp))
            DlTextField(value = crmTag, onValueChange = { crmTag = it }, label = "Lead Tag (VIP / FOLLOW_UP)")
            Spacer(modifier = Modifier.height(6.dp))
            DlTextField(value = crmNote, onValueChange = { crmNote = it }, label = "Private Team Note")
            Spacer(modifier = Modifier.height(8.dp))
            // With no primary account, the record is filed under the business id "default" rather
            // than being blocked, so contacts can be saved before any account exists.
            DlSecondaryButton(
                text = "Save CRM Contact",
                onClick = {
                    onUpsertCrm(account?.id ?: "default", crmName, crmTag, crmNote)
                    crmName = ""
                    crmNote = ""
                },
                modifier = Modifier.fillMaxWidth().testTag("crm_save_button")
            )
        }

        // Auto-Responder logic
        DlFocalCard {
            Text("Keyword Auto-Responder (${automations.size})", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(6.dp))
            DlTextField(value = trigger, onValueChange = { trigger = it }, label = "Trigger Keyword")
            Spacer(modifier = Modifier.height(6.dp))
            DlTextField(value = response, onValueChange = { response = it }, label = "Response Template")
            Spacer(modifier = Modifier.height(8.dp))
            // Also falls back to "default" without an account. Unlike the CRM form, the trigger
            // and response fields are kept after saving, so pressing the button again sends the
            // same rule again.
            DlPrimaryButton(
                text = "Save Automation Rule",
                onClick = { onCreateAuto(account?.id ?: "default", trigger, response) },
                modifier = Modifier.fillMaxWidth()
            )
            
            // The tester appears only once at least one rule exists in the automations list passed
            // from the caller. Rules typed in the form but not yet reflected in that list are not
            // tested.
            if (automations.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                DlTextField(
                    value = aiTest,
                    onValueChange = { aiTest = it },
                    label = "Test incoming message"
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The first enabled rule in list order whose lowercased keyword occurs anywhere in
                // the lowercased message wins. With the trigger "hours", "What are your HOURS?"
                // matches. Matching is by substring, so the trigger "art" also matches "start".
                // With no match, a non-blank away message is used, and otherwise the fixed notice
                // is shown.
                OutlinedButton(
                    onClick = {
                        val found = automations.firstOrNull { it.enabled && aiTest.lowercase().contains(it.triggerKeyword.lowercase()) }
                        // Falls back to a non-blank away message, then to a fixed notice
                        aiTestReply = found?.responseTemplate ?: account?.awayMessage?.takeIf { it.isNotBlank() } ?: "No matching rule."
                    }
                ) {
                    Text("Execute Virtual Bot Reply")
                }
                // The last reply stays on screen after the message is edited and changes only when
                // the button is pressed again.
                if (aiTestReply != null) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Auto-Reply: $aiTestReply",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
