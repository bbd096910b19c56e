/*
 * Runs app flows that make real HTTP calls to LocalServicesServer, whose in-memory state the tests
 * both seed and inspect directly. That state includes contact groups, sent SMS, members, releases
 * and config variables. Helpers close the status banner before each tap, scroll controls into view
 * and clear fields before typing. The OAuth tests play the browser's part: they read the VIEW
 * intent the app started, call the authorize URL themselves and relaunch MainActivity with the
 * callback link. Tests that change shared state, such as system properties or server variables,
 * put it back in finally blocks so later tests see the original values.
 */
package com.example.jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.AppUnderTest
import com.example.MainActivity
import com.example.core.DeathLegionOAuthClient
import com.example.localservices.LocalServicesServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 1 (WhatsApp channel), 5, 19 and 39 from MainActivity, against the local replacement server. */
@RunWith(RobolectricTestRunner::class)
class HttpServicesJobsTest {
    /**
     * The rule starts no activity; AppUnderTest launches MainActivity inside each test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Must be declared after rule, since it is built from it when the test instance is created.
     */
    private val app = AppUnderTest(rule)

    @After
    fun closeApp() = app.close()
    /**
     * LocalServicesServer is a singleton object, so its maps are shared by every test. Tests give
     * their groups and names unique values to keep their records apart.
     */
    private val server = LocalServicesServer

    @Before
    fun startServer() {
        server.start()
    }

    /** Closes the status banner (as a person would) so that it covers no control. */
    private fun closeBanner() {
        // Matches every clickable node inside the banner, such as its close control.
        val inBanner = hasAnyAncestor(hasTestTag("status_banner"))
        // Counts the clickable nodes once, then clicks the first remaining one that many times. It
        // queries again before each click, because a click can remove nodes and shift the indexes.
        rule.onAllNodes(inBanner and hasClickAction()).fetchSemanticsNodes().forEach { _ ->
            rule.onAllNodes(inBanner and hasClickAction())[0].performClick()
        }
        // Fails after ten seconds if any part of the banner is still present.
        rule.waitUntil(10_000) { rule.onAllNodes(inBanner).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Waits for the tag, clears the banner and scrolls the control into view before clicking,
     * because on these long screens the control may be off screen or under the banner.
     */
    private fun scrollTap(tag: String) {
        app.waitFor(tag)
        closeBanner()
        rule.onNodeWithTag(tag).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun scrollTapText(text: String) {
        // Matches the whole text only, so a label such as "Next" does not hit longer texts that
        // contain it.
        app.waitForText(text, substring = false)
        closeBanner()
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun fill(tag: String, text: String) {
        app.waitFor(tag)
        // Clearing first makes fill replace the text rather than append to it. For example, last
        // name "Perera" becomes "Silva", not "PereraSilva".
        rule.onNodeWithTag(tag).performScrollTo().performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(text)
        rule.waitForIdle()
    }

    @Test
    fun job19_textLkContactsAddedEditedFoundDeletedAndSmsRecorded() {
        app.launch()
        app.signInByPhone()
        app.openTab("contacts")
        app.tap("open_textlk_contacts_button")
        val group = AppUnderTest.unique("grp_")
        // A unique group ID that the server has never seen, so the group loads empty.
        fill("textlk_group_id", group)
        scrollTap("textlk_load")
        app.waitForText("This group has no contacts.")

        // "12345" is refused by the app's phone check, and no contact is sent to the server.
        fill("textlk_phone", "12345")
        fill("textlk_first_name", "Ana")
        scrollTap("textlk_save")
        app.waitForText("Enter a valid phone number (for example 94771234567 or 0771234567).")

        // Spaces and the dash are dropped, and the leading 0 is replaced by 94, so this is stored
        // as 94771234567.
        fill("textlk_phone", "077 123-4567")
        fill("textlk_last_name", "Perera")
        scrollTap("textlk_save")
        app.waitForText("Created contact Ana Perera")
        // getValue fails if the group was never created on the server, and single if it holds
        // other than one contact.
        val stored = server.textLkGroups.getValue(group).single()
        assertEquals("94771234567", stored.phone)
        app.waitForText("Ana Perera")

        scrollTap("textlk_edit_${stored.uid}")
        fill("textlk_last_name", "Silva")
        scrollTap("textlk_save")
        app.waitForText("Updated contact Ana Silva.")
        // stored is the object fetched before the edit, so this check holds only when the server
        // updates that contact in place.
        assertEquals("Silva", stored.lastName)

        scrollTap("textlk_view_${stored.uid}")
        app.waitForText(stored.uid, substring = false)
        assertTrue(app.shows("Phone number: 94771234567"))
        app.tap("textlk_inspect_close")

        // A two-digit recipient is refused before sending, so the server records no SMS with this
        // message.
        fill("textlk_sms_recipient", "12")
        fill("textlk_sms_message", "Meeting at five")
        scrollTap("textlk_sms_send")
        app.waitForText("Enter a valid recipient phone number.")
        assertTrue(server.sentSms.none { it.message == "Meeting at five" })

        // Choosing the contact's SMS action fills the recipient with its number, as the recorded
        // SMS shows.
        scrollTap("textlk_sms_${stored.uid}")
        fill("textlk_sender_id", "DLTest")
        // Selects the HTTP endpoint, which the server records as "HTTP" on the sent SMS.
        scrollTap("textlk_use_http")
        scrollTap("textlk_sms_send")
        app.waitForText("SMS sent to 94771234567 (HTTP).")
        val sms = server.sentSms.last()
        assertEquals(listOf("94771234567", "DLTest", "Meeting at five", "HTTP"), listOf(sms.recipient, sms.senderId, sms.message, sms.endpoint))

        scrollTap("textlk_delete_${stored.uid}")
        app.waitForText("Contact ${stored.uid} deleted.")
        assertTrue(server.textLkGroups.getValue(group).isEmpty())
        app.waitForText("This group has no contacts.")
    }

    @Test
    fun job19_textLkGroupIsPaged() {
        val group = AppUnderTest.unique("grp_")
        // Seeds the group straight into the server's map before the app starts, so the app only
        // reads it.
        val contacts = server.textLkGroups.getOrPut(group) { mutableListOf() }
        // PAGE_SIZE + 2 contacts make a second page. Each number is padded to four digits, so
        // index 3 gives 94770000003.
        repeat(LocalServicesServer.TEXT_LK_PAGE_SIZE + 2) { i ->
            contacts.add(LocalServicesServer.TextLkContact("c$group$i", "9477000%04d".format(i), "Member$i", "", LinkedHashMap()))
        }
        app.launch()
        app.signInByPhone()
        app.openTab("contacts")
        app.tap("open_textlk_contacts_button")
        fill("textlk_group_id", group)
        scrollTap("textlk_load")
        app.waitForText("Page 1 of 2")
        assertTrue(app.shows("Member0", substring = false))
        assertFalse(app.shows("Member11", substring = false))
        scrollTapText("Next")
        app.waitForText("Page 2 of 2")
        assertTrue(app.shows("Member11", substring = false))
    }

    /** The browser's part: opens the authorize URL the card launched, signs in as [username] and returns the callback link. */
    private fun authorizeInBrowser(username: String): Uri {
        // Takes the intent the app fired when Connect was tapped, removing it from the queue of
        // started activities.
        val started = shadowOf(app.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Adds the sign-in fields to the authorize URL, which already has a query string. The
        // fixed unit reappears as the linked user's primary unit.
        val signInUrl = started.data.toString() + "&username=" + URLEncoder.encode(username, "UTF-8") + "&unit=Night%20Watch"
        val connection = URL(signInUrl).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return Uri.parse(connection.getHeaderField("Location"))
    }

    /** Opens the dlchat:// link as the browser does: the app is started again with it. */
    private fun openLink(uri: Uri) {
        // Closes the current activity and relaunches with the link, keeping the signed-in session,
        // just as a browser hands a link back to the app.
        app.scenario.close()
        app.launch(signedOut = false, intent = Intent(Intent.ACTION_VIEW, uri, app.app, MainActivity::class.java))
        app.openTab("settings")
    }

    @Test
    fun job5_legionLinkedByCallbackThenRefreshedVerifiedAndDisconnected() {
        app.launch()
        val uid = app.signInByPhone()
        app.openTab("settings")
        val username = AppUnderTest.unique("legionnaire")
        scrollTapText("Connect")
        openLink(authorizeInBrowser(username))
        app.waitForText("Legion identity linked: $username.")
        val user = app.doc("users/$uid")!!
        assertEquals(username, user["legionUsername"])
        assertEquals("Night Watch", user["legionPrimaryUnit"])
        // Server members are keyed by lowercased username.
        val member = server.members.getValue(username.lowercase())
        assertEquals(member.memberNumber, user["legionMemberNumber"])
        app.waitForText(member.memberNumber, substring = false)
        assertTrue(app.shows("Connected", substring = false))

        // The access token is read from the session the client stores, so the refresh can be shown
        // to replace it.
        val firstToken = DeathLegionOAuthClient.getTokenSession(app.app)!!.accessToken
        scrollTapText("Refresh session")
        app.waitForText("Legion session refreshed for $username.")
        assertNotEquals(firstToken, DeathLegionOAuthClient.getTokenSession(app.app)!!.accessToken)

        scrollTapText("Verify token")
        app.waitForText("Token active for $username")

        scrollTapText("Disconnect")
        app.waitForText("Legion identity disconnected.")
        // Disconnecting blanks the stored Legion user id and removes the local token session.
        assertEquals("", app.doc("users/$uid")!!["legionUserId"])
        assertEquals(null, DeathLegionOAuthClient.getTokenSession(app.app))
        app.waitForText("Not linked", substring = false)
    }

    @Test
    fun job5_legionLinkedByPendingCodeAndByPastedToken() {
        app.launch()
        val uid = app.signInByPhone()
        app.openTab("settings")
        val username = AppUnderTest.unique("scout")
        // A build with no token route keeps the code as pending until one is configured.
        val proxy = System.clearProperty(LocalServicesServer.LEGION_TOKEN_PROXY_URL_PROPERTY)
        val secret = System.clearProperty(LocalServicesServer.LEGION_CLIENT_SECRET_PROPERTY)
        try {
            scrollTapText("Connect")
            openLink(authorizeInBrowser(username))
            // With no token route configured, the callback is only stored as a pending code.
            app.waitForText("Authorization code captured for dlchat://oauth/callback.")
        } finally {
            System.setProperty(LocalServicesServer.LEGION_TOKEN_PROXY_URL_PROPERTY, proxy)
            System.setProperty(LocalServicesServer.LEGION_CLIENT_SECRET_PROPERTY, secret)
        }
        // The properties are back at this point, so completing the link exchanges the pending code
        // and then clears it.
        scrollTapText("Complete linking")
        app.waitForText("Legion identity linked: $username.")
        assertEquals(username, app.doc("users/$uid")!!["legionUsername"])
        assertEquals(null, DeathLegionOAuthClient.getPendingAuthCode(app.app))

        val token = DeathLegionOAuthClient.getTokenSession(app.app)!!.accessToken
        scrollTapText("Disconnect")
        app.waitForText("Legion identity disconnected.")
        // A revoked token is refused when pasted; a fresh one links the identity again.
        fill("legion_token_input", token)
        scrollTapText("Use access token")
        app.waitForText("Death Legion UserInfo HTTP 401")
        fill("legion_token_input", tokenFromLegionSite(username))
        scrollTapText("Use access token")
        app.waitForText("Legion identity linked: $username.")
        assertEquals(username, app.doc("users/$uid")!!["legionUsername"])
    }

    /** A token the member got on the service's own site: authorized there and exchanged by the site's client. */
    private fun tokenFromLegionSite(username: String): String {
        // Registers a separate client with its own redirect URI, standing for the service's
        // website rather than the app.
        val site = server.registerClient(AppUnderTest.unique("site"), "https://site.invalid/cb")
        // The username goes straight into the query, and a fixed state value is sent.
        val authorize = URL("${server.baseUrl}/oauth/authorize?response_type=code&client_id=${site.clientId}" +
            "&redirect_uri=https%3A%2F%2Fsite.invalid%2Fcb&state=s&username=$username").openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        // Reading the header makes the request. The code is taken from the redirect's Location,
        // which is not followed.
        val code = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("code")
        // Setting doOutput makes HttpURLConnection send a POST, carrying the code exchange as a
        // JSON body.
        val exchange = URL("${server.baseUrl}/oauth/token").openConnection() as HttpURLConnection
        exchange.doOutput = true
        exchange.outputStream.use {
            it.write(org.json.JSONObject().put("grant_type", "authorization_code").put("code", code).put("client_id", site.clientId)
                .put("client_secret", site.secret).put("redirect_uri", site.redirectUri).toString().toByteArray())
        }
        return org.json.JSONObject(exchange.inputStream.readBytes().decodeToString()).getString("access_token")
    }

    private fun openUpdateCenter() {
        app.openTab("settings")
        scrollTap("settings_update_center_button")
        app.waitFor("update_center_list")
    }

    /**
     * Retries for up to ten seconds until the list can scroll to a node whose text contains the
     * given text, so items that are still loading are waited for.
     */
    private fun scrollUpdatesTo(text: String) = rule.waitUntil(10_000) {
        runCatching { rule.onNodeWithTag("update_center_list").performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /**
     * Gives the active network a single transport, which the app reads to decide whether it is on
     * Wi-Fi.
     */
    private fun onNetwork(transport: Int) {
        val connectivity = app.app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun download() {
        // Waits until the download button exists in the list and has been scrolled into view
        // before clicking it.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("update_center_list").performScrollToNode(hasTestTag("update_download")) }.isSuccess }
        rule.onNodeWithTag("update_download").performClick()
        rule.waitForIdle()
    }

    @Test
    fun job39_updateFoundDownloadedVerifiedAndATamperedPackageRefused() {
        app.launch()
        app.signInByPhone()
        openUpdateCenter()
        // The newest release by version code is the one the update center should offer.
        val latest = server.releases.maxBy { it.versionCode }
        scrollUpdatesTo("Version ${latest.versionName} available")
        // "Download on Wi-Fi only" is on by default: on mobile data the package is not fetched.
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        download()
        app.waitForText("Connect to Wi-Fi to download, or turn off Download on Wi-Fi only.")
        // listFiles returns null when the directory does not exist, so orEmpty makes a missing
        // directory count as no download.
        assertFalse(java.io.File(app.app.cacheDir, "updates").listFiles().orEmpty().any())
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        download()
        app.waitForText("Verified", substring = false)
        // The verified package's checksum is shown in the list, along with the release history.
        scrollUpdatesTo(latest.sha256)
        scrollUpdatesTo("Release history")

        // A version code one above the newest makes this release the one offered after Check now.
        val next = server.publishRelease("99.0.0", latest.versionCode + 1, listOf("Signed build"))
        // The served bytes no longer match the published checksum, so verification must fail.
        server.replacePackageFile(next.versionCode, "not the published package".toByteArray())
        rule.onNodeWithTag("update_center_list").performScrollToNode(hasText("Check now"))
        rule.onNodeWithText("Check now").performClick()
        scrollUpdatesTo("Version 99.0.0 available")
        scrollUpdatesTo("Signed build")
        download()
        app.waitForText("Checksum does not match.")
        // The failed package must not be left in the cache under its versioned file name.
        assertFalse(java.io.File(app.app.cacheDir, "updates/dl-chat-update-99.0.0.apk").exists())
    }

    @Test
    fun job34_whatsAppHealthReadFromTheBackendState_andTheTextLkSectionOpensTheGroup() {
        app.launch()
        app.signInWithGoogle("staff.admin@mail.example", "Staff Admin")
        app.openTab("settings")
        scrollTap("settings_open_admin_button")
        scrollTap("admin_section_WHATSAPP_BUSINESS")
        scrollTap("admin_whatsapp_refresh")
        // The expected phone number is taken from the server's variables, so the status line can
        // be matched exactly.
        val display = server.whatsAppVariables.getValue("WHATSAPP_DISPLAY_PHONE_NUMBER")
        app.waitForText("CONNECTED · $display · enabled: true")
        assertEquals("CONNECTED", app.doc("platformSettings/whatsapp")!!["connectionStatus"])

        val token = server.whatsAppVariables.getValue("WHATSAPP_WEBHOOK_VERIFY_TOKEN")
        // Blanking the verify token makes the health check report DEGRADED and list the token as
        // missing. The finally block puts it back because the server is shared.
        server.whatsAppVariables["WHATSAPP_WEBHOOK_VERIFY_TOKEN"] = ""
        try {
            scrollTap("admin_whatsapp_refresh")
            app.waitForText("DEGRADED · $display")
            app.waitForText("Missing: WHATSAPP_WEBHOOK_VERIFY_TOKEN")
            assertEquals(false, app.doc("platformSettings/whatsapp")!!["webhookConfigured"])
        } finally {
            server.whatsAppVariables["WHATSAPP_WEBHOOK_VERIFY_TOKEN"] = token
        }

        val group = AppUnderTest.unique("grp_")
        // Seeds one contact so that opening the group from the admin section can be shown to load
        // it.
        server.textLkGroups.getOrPut(group) { mutableListOf() }.add(LocalServicesServer.TextLkContact("c$group", "94770000001", "Nila", "", LinkedHashMap()))
        scrollTap("admin_section_TEXT_LK_GATEWAY")
        app.waitForText("Configured: true (backend gateway)")
        scrollTap("admin_textlk_open")
        fill("textlk_group_id", group)
        scrollTap("textlk_load")
        app.waitForText("Nila", substring = false)
    }

    @Test
    fun job1_whatsAppChannelNeedsTheBackendHealthCheck() {
        app.launch()
        // Signed out there is no ID token, so the client refuses the health check itself (401) and the
        // sign-in screen keeps the WhatsApp channel off; SMS stays the way in.
        app.waitFor("login_channel_WHATSAPP_TEMPLATE")
        // Signed out, only the SMS channel can be chosen; the WhatsApp template channel stays
        // disabled.
        rule.onNodeWithTag("login_channel_WHATSAPP_TEMPLATE").assertIsNotEnabled()
        rule.onNodeWithTag("login_channel_FIREBASE_SMS").assertIsEnabled()
    }
}
