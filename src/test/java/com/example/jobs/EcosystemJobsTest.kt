/*
 * Drives three end-to-end flows through the running app under Robolectric, on a tall screen so
 * long forms fit. Each test launches through AppUnderTest, signs in and opens a feature from a
 * settings entry. It then acts on tagged controls and checks both the text on screen and the
 * stored documents that app.docs and app.doc return. Job 35 switches accounts mid-test by signing
 * out and back in with a saved number, so ownership fields can be checked from the buyer's side
 * too. Job 38 leaves Compose and searches the view tree for the WebView, then calls its JavaScript
 * bridge directly.
 */
package com.example.jobs

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.AppUnderTest
import com.example.data.repository.DeveloperEcosystemRepository
import com.example.ui.screens.DlMiniAppBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 35-38 (business suite, developer portal, bot console, mini apps), each run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class EcosystemJobsTest {
    /**
     * The empty rule starts no activity itself: AppUnderTest launches MainActivity inside each
     * test and drives it through this rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Property initialisers run in declaration order, so rule must stay above this line or
     * AppUnderTest would receive an uninitialised rule.
     */
    private val app = AppUnderTest(rule)

    @After
    fun closeApp() = app.close()

    private fun noBanner() = app.noBanner()

    /**
     * Every feature in this class is reached the same way: open the settings tab, check the
     * banner, then tap settings_<entry>_button. For example, "business_suite" taps
     * settings_business_suite_button.
     */
    private fun openFromSettings(entry: String) {
        app.openTab("settings")
        noBanner()
        app.tap("settings_${entry}_button")
    }

    /**
     * Joins every Text piece of the single node with this tag into one string, with no separator.
     * This is how values the test cannot know in advance, such as a freshly generated key, are
     * read back.
     */
    private fun textOf(tag: String): String =
        rule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }

    private fun typeInField(label: String, text: String) {
        // Matches an editable node by the text it shows rather than by a tag, for fields that have
        // no tag of their own.
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        rule.waitForIdle()
    }

    /**
     * Waits up to ten seconds through app.until, then asserts the condition once more, so a
     * condition that is still false fails with the message given in what.
     */
    private fun await(what: String, condition: () -> Boolean) =
        app.until(10_000) { condition() }.also { assertTrue(what, condition()) }

    @Test
    fun job35_businessAccountCatalogOrderCrmBookingCampaignAndCsv() {
        // Kept so the owner can sign back in to the same account after the buyer's turn.
        val ownerNumber = AppUnderTest.newLocalNumber()
        val handle = AppUnderTest.unique("bakery")
        app.launch()
        val owner = app.signInByPhone(ownerNumber)
        openFromSettings("business_suite")
        app.type("business_name_input", "Ada Bakery")
        app.type("business_handle_input", handle)
        app.tap("save_business_account_button")
        app.waitForText("@$handle · Retail & Services")
        // single also asserts that exactly one business document has this handle.
        val business = app.docs("businessAccounts").single { it["username"] == handle }
        assertEquals(owner, business["ownerUid"])

        app.tap("business_tab_catalog")
        val product = AppUnderTest.unique("Sourdough ")
        app.type("catalog_product_name_input", product)
        app.tap("publish_catalog_product_button")
        app.waitForText(product)
        val productId = app.docs("businessProducts").single { it["name"] == product }["id"] as String
        // The test types no price, so this checks the price the product is stored with when none
        // is entered: 1999 cents.
        assertEquals(1999L, (app.doc("businessProducts/$productId")!!["priceCents"] as Number).toLong())

        // Another user orders the product from the catalog.
        app.signOut()
        // With no number given, a second account is created, so the order below has a customer who
        // is not the owner.
        val buyer = app.signInByPhone()
        openFromSettings("business_suite")
        app.tap("business_tab_catalog")
        app.tap("order_product_$productId")
        app.waitForText("$product × 1")
        val order = app.docs("businessOrders").single { it["productName"] == product }
        assertEquals(buyer, order["customerUid"])
        assertEquals(owner, order["ownerUid"])

        // The owner moves it to its next status.
        app.signOut()
        // Signing in with the saved number must give back the owner's uid, or the status change
        // below would be made by the wrong account.
        assertEquals(owner, app.signInByPhone(ownerNumber))
        openFromSettings("business_suite")
        app.tap("business_tab_catalog")
        app.waitForText("Move to Confirmed")
        // One step moves the order from its first status to CONFIRMED, and the button's label then
        // offers the following status.
        app.tap("order_next_status_${order["id"]}")
        app.waitForText("Move to Processing")
        assertEquals("CONFIRMED", app.doc("businessOrders/${order["id"]}")!!["status"])

        app.tap("business_tab_crm")
        app.type("crm_name_input", "Grace Customer")
        app.tap("crm_save_button")
        app.waitForText("Grace Customer", substring = false)
        // No tag is entered, so the saved customer must carry "VIP" as its only tag.
        assertEquals(listOf("VIP"), app.docs("businessCustomers").single { it["ownerUid"] == owner }["tags"])

        app.tap("business_tab_bookings")
        app.type("booking_customer_input", "Linus")
        app.tap("schedule_booking_button")
        app.waitForText("Client: Linus")
        // Only a customer name is typed, so the booking's service name is the one the form starts
        // with.
        val booking = app.docs("businessBookings").single { it["ownerUid"] == owner }
        assertEquals("Strategy Consultation", booking["serviceName"])

        app.tap("business_tab_analytics")
        app.type("campaign_title_input", "Spring sale")
        // Goes through typeInField because this field is found by its label, not by a tag.
        typeInField("Announcement Message", "Fresh loaves all week")
        app.tap("send_campaign_button")
        app.waitForText("Campaigns: 1")
        val campaign = app.docs("businessCampaigns").single { it["ownerUid"] == owner }
        assertEquals("Spring sale", campaign["title"])
        assertEquals("SENT", campaign["status"])

        app.tap("export_business_csv_button")
        app.waitForText("Copied CSV")
        // The export lands on the system clipboard, so the CSV is read from the first item of the
        // primary clip.
        val csv = app.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Only orders and bookings are exported, one row each, with a trailing newline per row.
        // The order shows its confirmed status and 1999 cents, and the booking shows REQUESTED and
        // 0 cents. The customer and the campaign do not appear.
        assertEquals(
            "record_type,id,subject,status,amount_cents\nORDER,${order["id"]},$product,CONFIRMED,1999\n" +
                "BOOKING,${booking["id"]},Strategy Consultation,REQUESTED,0\n",
            csv
        )
    }

    @Test
    fun job36_37_developerAppKeyRotationOAuthWebhookAndBotConsole() {
        app.launch()
        val uid = app.signInByPhone()
        openFromSettings("developer_portal")
        app.type("dev_name_input", "Ada Dev")
        app.type("dev_email_input", "ada@dev.example")
        app.tap("dev_register_button")
        app.waitForText("Plan Free")
        assertEquals("FREE", app.doc("developerProfiles/$uid")!!["planTier"])

        // An app's key is shown once, stored only as a hash and a prefix, then rotated.
        app.tap("dev_tab_apps_keys")
        app.type("dev_app_name_input", "Ledger")
        app.tap("dev_create_app_button")
        app.waitFor("dev_revealed_key")
        // The plain key exists only on screen, so it is read from the revealed-key node.
        val key = textOf("dev_revealed_key")
        assertTrue(key.startsWith("dl_dev_"))
        val appId = app.docs("developerApplications").single { it["ownerUid"] == uid }["id"] as String
        val firstCredential = app.docs("developerApiCredentials").single { it["appId"] == appId }
        // The stored hash must equal the SHA-256 hex of the key shown, and no field of the
        // credential may hold the key itself.
        assertEquals(DeveloperEcosystemRepository.sha256Hex(key), firstCredential["keyHash"])
        assertFalse(firstCredential.values.contains(key))
        app.tap("dev_hide_key_button")
        // Polls instead of asserting at once, because the key may still be drawn for a frame after
        // the hide tap.
        await("key hidden") { !app.shows(key) }

        app.tap("rotate_key_$appId")
        app.waitForText("Rotated SDK key")
        val rotated = textOf("dev_revealed_key")
        assertNotEquals(key, rotated)
        val credentials = app.docs("developerApiCredentials").filter { it["appId"] == appId }
        // Rotation keeps the first credential but marks it revoked. It leaves exactly one
        // unrevoked credential, whose hash matches the newly shown key.
        assertEquals(true, credentials.single { it["id"] == firstCredential["id"] }["revoked"])
        assertEquals(DeveloperEcosystemRepository.sha256Hex(rotated), credentials.single { it["revoked"] == false }["keyHash"])

        // An OAuth client is created; a production webhook without HTTPS is refused.
        app.tap("dev_tab_oauth_webhooks")
        app.type("oauth_name_input", "Ledger Web")
        app.tap("create_oauth_client_button")
        app.waitForText("Redirects: dlchat://oauth/callback")
        assertEquals("Ledger Web", app.docs("oauthApplications").single { it["ownerUid"] == uid }["name"])
        app.tapText("Generate PKCE")
        app.waitForText("S256 Challenge:")
        // Switches the webhook environment to PROD, where the plain-HTTP URL below must be
        // refused.
        app.tapText("PROD")
        app.type("webhook_url_input", "http://hooks.example.com/dl")
        app.tap("create_webhook_button")
        app.waitForText("PROD webhooks require HTTPS.")
        // Refusal saves nothing: no webhook configuration exists for this user.
        assertTrue(app.docs("webhookConfigurations").none { it["ownerUid"] == uid })

        // A bot is created, then answers a command sent from the bot console that settings opens.
        val botUser = AppUnderTest.unique("helper_")
        app.tap("dev_tab_bots")
        app.type("dev_bot_name_input", "Helper")
        app.type("dev_bot_username_input", botUser)
        app.tap("dev_create_bot_button")
        app.waitForText("Helper (@$botUser)")
        // Back returns from the developer portal to settings, where the bot console entry sits.
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        noBanner()
        app.tap("settings_bot_console_button")
        app.tap("bot_chip_$botUser")
        app.type("bot_command_input", "/status")
        app.tap("bot_send_command_button")
        app.waitFor("bot_reply_card")
        app.waitForText("Helper is ONLINE (0 events).")
        // The command is recorded as exactly one bot event for the sender, holding both the
        // command and the reply that was shown.
        val event = app.docs("botEvents").single { it["userId"] == uid }
        assertEquals("/status", event["command"])
        assertEquals("Helper is ONLINE (0 events).", event["responseText"])
    }

    @Test
    fun job38_miniAppRegisteredLaunchedAndItsBridgeAnswersTheProfileCall() {
        // New mini apps wait in TESTING for review; staff see them, so the code's staff account runs it.
        app.launch()
        // Signs in with the staff account so that a mini app still in TESTING is listed for it.
        val uid = app.signInWithGoogle("staff.admin@mail.example", "Staff Admin")
        val name = app.doc("users/$uid")!!["displayName"]
        openFromSettings("developer_portal")
        app.tap("dev_tab_miniapps_plugins")
        val title = AppUnderTest.unique("Weather ")
        app.type("miniapp_title_input", title)
        app.type("miniapp_url_input", "https://weather.example.com/app")
        app.tap("register_miniapp_button")
        app.waitForText(title)
        val miniApp = app.docs("miniApps").single { it["title"] == title }
        // Allowed origins come from the entered URL: its scheme and host, with the path dropped.
        assertEquals(listOf("https://weather.example.com"), miniApp["allowedOrigins"])

        app.tap("launch_miniapp_${miniApp["id"]}")
        app.waitFor("mini_app_consent_card")
        // Assigned inside onActivity, which runs the block on the activity before returning, so
        // the value is set when read below.
        var webView: WebView? = null
        app.scenario.onActivity { webView = findWebView(it.window.decorView) }
        // The page is already loaded while the consent card is shown; consent gates the bridge,
        // not the load.
        assertEquals("https://weather.example.com/app", shadowOf(webView!!).lastLoadedUrl)
        // The bridge is fetched from the WebView's registered interfaces under the name pages use,
        // and is then called from Kotlin as a page script would call it.
        val bridge = shadowOf(webView!!).getJavascriptInterface("DlMiniAppBridge") as DlMiniAppBridge
        // Before consent, the profile call answers with granted false.
        assertEquals(false, JSONObject(bridge.getProfileSummary()).getBoolean("granted"))

        app.tap("mini_app_allow_consent_button")
        // The same bridge object answers again after Allow, now with granted true and the
        // signed-in user's id and display name.
        val profile = JSONObject(bridge.getProfileSummary())
        assertEquals(true, profile.getBoolean("granted"))
        assertEquals(uid, profile.getString("userId"))
        assertEquals(name, profile.getString("displayName"))
    }

    /**
     * Depth-first search in child order: it returns the first WebView found, or null when the tree
     * holds none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
