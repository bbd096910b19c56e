/*
 * Runs the sign-in, shell and feature jobs end to end through the launched app, checking the
 * screen and the stored documents. Multi-user jobs sign in one Google user and switch to another
 * through switchTo, which returns the uid that is then signed in. They switch back as each side of
 * an exchange must act. Each user is made from a unique name, so a test's users do not match users
 * other tests leave behind. As in the settings tests, saves are awaited by polling with until.
 */
package com.example.jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.AppUnderTest
import com.example.AppUnderTest.Companion.unique
import com.example.MainActivity
import com.example.core.LocaleHelper
import com.example.core.QrCodeUtils
import com.example.data.repository.PreferencesRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1-4, 18, 20-22 and 40, each run from MainActivity on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp")
class ShellJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = AppUnderTest(rule)

    @After
    fun closeApp() = app.close()

    private fun google(name: String): Pair<String, String> = unique(name.lowercase()).let { "$it@mail.example" to "$name $it" }

    private fun switchTo(who: Pair<String, String>) = app.signIn(who)

    @Test
    fun job1_phoneSignInWithTheLoggedSmsCode() {
        app.launch()
        // Sending with an empty number and then with "12" must both show the +94 validation error.
        app.tap("login_send_otp_button")
        app.waitForText("Enter a valid phone number for Sri Lanka (+94).")
        app.type("login_phone_input", "12")
        app.tap("login_send_otp_button")
        app.waitForText("Enter a valid phone number for Sri Lanka (+94).")

        val local = AppUnderTest.newLocalNumber()
        app.type("login_phone_input", local)
        // The screen echoes the number in +94 form as soon as it is typed, before any code is
        // sent.
        app.waitForText("Number: +94$local")
        app.tap("login_send_otp_button")
        val code = AppUnderTest.loggedCode("+94$local")
        // Types whatever logged code is not the real one, 222222 when the real one is 111111 and
        // 111111 otherwise, to get the mismatch message.
        app.type("login_otp_input", if (code == "111111") "222222" else "111111")
        app.tap("login_verify_button")
        app.waitForText("That 6-digit code doesn't match. Check the SMS and try again.")
        app.type("login_otp_input", code)
        app.tap("login_verify_button")

        val uid = app.awaitShell()
        assertEquals("+94$local", app.doc("phoneAuthProfiles/$uid")!!["phoneE164"])
        // A successful phone sign-in creates both the phone profile and a user document whose
        // userId is the uid.
        assertEquals(uid, app.doc("users/$uid")!!["userId"])
    }

    @Test
    fun job2_googleSignInAndSilentAutoSignInOnTheNextStart() {
        val (email, name) = google("Grace")
        app.launch()
        val uid = app.signInWithGoogle(email, name)
        assertEquals(name, app.doc("users/$uid")!!["displayName"])

        // Only the auth session is dropped; the restart must still reach the shell as the same uid
        // without any sign-in step.
        app.auth.signOut()
        app.restart()
        assertEquals(uid, app.awaitShell())
    }

    @Test
    fun job3_registerAProfile() {
        val handle = unique("ada_")
        app.launch()
        app.tap("go_to_register_button")
        app.type("register_username_input", handle)
        // Submitting with a handle but no display name must be refused before any account is made.
        app.tap("register_submit_button")
        app.waitForText("Enter a display name.")

        AppUnderTest.useGoogleAccount(unique("ada") + "@mail.example", "Ada")
        app.type("register_display_name_input", "Ada Lovelace")
        app.type("register_bio_input", "Engines and notes")
        app.tap("register_color_indigo")
        app.tap("register_submit_button")
        val user = app.doc("users/${app.awaitShell()}")!!
        // The indigo swatch is stored as #6C5CE7, so all four entered values are checked in one
        // comparison.
        assertEquals(listOf(handle, "Ada Lovelace", "Engines and notes", "#6C5CE7"), listOf(user["username"], user["displayName"], user["bio"], user["avatarColor"]))

        app.signOut()
        AppUnderTest.useGoogleAccount(unique("other") + "@mail.example", "Other")
        app.tap("auth_tab_register")
        app.type("register_display_name_input", "Someone Else")
        app.type("register_username_input", handle)
        app.tap("register_submit_button")
        // A second user registering the first user's handle must be rejected.
        app.waitForText("That username is taken.")
    }

    @Test
    fun job4_chooseTheLanguageOnTheSignInScreen() {
        app.launch()
        app.tap("language_option_ta")
        // The Google button's label changes at once to the chosen language.
        app.until(5_000) { rule.onAllNodes(hasTestTag("login_google_button") and hasText("Google மூலம் உள்நுழைக")).fetchSemanticsNodes().isNotEmpty() }
        app.tap("language_option_si")
        val prefs = PreferencesRepository(app.app)
        app.until(5_000) { runBlocking { prefs.appearanceFlow.first().appLanguage } == "si" }
        app.restart()
        app.waitFor("login_screen")
        app.scenario.onActivity { activity ->
            val stored = runBlocking { prefs.appearanceFlow.first().appLanguage }
            // After restart the stored language, passed through LocaleHelper, must give a context
            // whose first locale is si.
            assertEquals("si", LocaleHelper.localizedContext(activity, stored).resources.configuration.locales[0].language)
        }
        app.tap("language_option_en")
    }

    @Test
    fun job18_contactsRequestAcceptFavouriteBlockAndProfile() {
        val ada = google("Ada")
        val bob = google("Bob")
        app.launch()
        val adaUid = app.signInWithGoogle(ada.first, ada.second)
        val bobUid = switchTo(bob)
        app.openTab("contacts")
        app.type("contacts_search_input", ada.second)
        app.tap("request_contact_button_$adaUid")
        app.until(5_000) { app.docs("contact_requests").any { it["senderId"] == bobUid && it["receiverId"] == adaUid } }
        // The sender's own pending request offers him no accept or decline.
        app.tap("contacts_filter_requests")
        app.waitForText("Sent · Pending")
        assertTrue(rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Sent · Pending"))).fetchSemanticsNodes().isEmpty())

        switchTo(ada)
        app.openTab("contacts")
        app.tap("contacts_filter_requests")
        app.waitForText(bob.second)
        // On the receiver's side the first clickable next to Bob's name accepts the request, which
        // creates Ada's contact entry for Bob.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(bob.second)))[0].performClick()
        app.until(5_000) { app.doc("users/$adaUid/contacts/$bobUid") != null }
        assertEquals("ACCEPTED", app.docs("contact_requests").first { it["senderId"] == bobUid }["status"])

        app.tap("contacts_filter_directory")
        app.tap("favorite_contact_button_$bobUid")
        app.until(5_000) { app.doc("users/$adaUid/contacts/$bobUid")!!["favorite"] == true }
        app.tap("contact_row_$bobUid")
        app.waitForText("Safety number", substring = true)
        app.tapText("Block")
        app.until(5_000) { app.doc("users/$adaUid/contacts/$bobUid")!!["blocked"] == true }
        app.tap("contacts_filter_blocked")
        app.waitFor("contact_row_$bobUid")
    }

    @Test
    fun job20_voiceCallAcceptedEndedAndListed() {
        val ada = google("Ada")
        val bob = google("Bob")
        app.launch()
        val bobUid = app.signInWithGoogle(bob.first, bob.second)
        val adaUid = switchTo(ada)
        // Only the two people are in the directory, so Bob is among the quick-dial cards.
        app.docs("users").filter { it["id"] !in setOf(adaUid, bobUid) }
            .forEach { app.db.collection("users").document(it["id"] as String).update(mapOf("discoverable" to false)) }
        app.openTab("calls")
        app.waitForText(bob.second)
        rule.onNodeWithContentDescription("Voice call").performClick()
        app.waitForText("Ringing…")
        val callId = app.docs("calls").single { it["callerId"] == adaUid }["id"] as String
        // The caller comes first in participantUids, followed by the callee.
        assertEquals(listOf(adaUid, bobUid), app.doc("calls/$callId")!!["participantUids"])

        switchTo(bob)
        app.waitForText("Incoming")
        app.tap("accept_call_button")
        app.until(5_000) { app.doc("calls/$callId")!!["status"] == "ACTIVE" }
        app.tap("end_call_button")
        app.until(5_000) { app.doc("calls/$callId")!!["status"] == "ENDED" }
        app.openTab("calls")
        app.waitForText("Ended")
    }

    @Test
    fun job21_storyCreatedViewedReactedAndTheAuthorSeesTheViewer() {
        val ada = google("Ada")
        val bob = google("Bob")
        app.launch()
        val adaUid = app.signInWithGoogle(ada.first, ada.second)
        app.openTab("stories")
        app.tap("create_story_fab")
        app.typeInto("Caption", "Launch day")
        app.tapText("Post")
        app.until(5_000) { app.docs("stories").any { it["authorId"] == adaUid } }
        val storyId = app.docs("stories").first { it["authorId"] == adaUid }["id"] as String

        val bobUid = switchTo(bob)
        app.openTab("stories")
        app.tapText(ada.second, substring = true)
        app.tapText("🔥")
        // Reactions are stored as a map from viewer uid to emoji, so Bob's reaction is looked up
        // under his uid.
        rule.waitUntil(5_000) { (app.doc("stories/$storyId")!!["reactions"] as Map<*, *>?)?.get(bobUid) == "🔥" }
        assertTrue(bobUid in app.doc("stories/$storyId")!!["viewedBy"] as List<*>)

        switchTo(ada)
        app.openTab("stories")
        app.tapText(ada.second, substring = true)
        rule.onNodeWithContentDescription("Viewers").performClick()
        // Ada sees one viewer, Bob, on her own story.
        app.waitForText("Viewers (1)")
        app.waitForText(bob.second)
    }

    @Test
    fun job22_askTheAssistantAndSeeTheStreamedAnswer() {
        app.launch()
        app.signInByPhone()
        app.openTab("ai")
        app.type("ai_prompt_input", "What is a safety number?")
        app.tap("ai_send_button")
        // The assistant's streamed answer starts by repeating the prompt, which the test waits
        // for.
        app.waitForText("You asked: What is a safety number?")
    }

    @Test
    fun job40_statusBannerShowsAFailureAndClearsAndTheOfflineBanner() {
        // A pairing link made for a different uid that expires a minute from now, opened through a
        // view intent when the app starts.
        val link = QrCodeUtils.buildPairingUri("someone-else", "session", "token", "nonce", System.currentTimeMillis() + 60_000)
        app.launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse(link), app.app, MainActivity::class.java))
        // No network when the shell opens: it shows the offline banner.
        shadowOf(app.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.signInByPhone()
        app.waitForText("This pairing code belongs to another account.")
        app.waitFor("offline_banner")
        app.waitForText("You are offline.")
        // The failure banner must clear by itself within 15 seconds, while the offline banner is
        // checked separately above.
        rule.waitUntil(15_000) { !app.shows("This pairing code belongs to another account.") }
    }
}
