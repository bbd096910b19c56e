/*
 * Runs each settings and account job end to end through the launched app and checks the outcome
 * both on screen and in the stored documents the app writes. Every test starts through
 * openSettings or its own launch and sign-in. It then drives the UI with the helpers declared
 * below and polls the store with until, because saves finish asynchronously. The helpers share one
 * AppUnderTest, which wraps the empty Compose rule and is closed after each test. That keeps each
 * test's app, sign-in and clipboard separate from the next.
 */
package com.example.jobs

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import com.example.AppUnderTest
import com.example.core.MultiAccountManager
import com.example.core.ParsedDlQrPayload
import com.example.core.QrCodeUtils
import com.example.data.repository.PreferencesRepository
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 4, 6 and 23-31 (settings and account), each run from MainActivity on the stand-ins. The
 * screen is 320dp wide: wider Robolectric windows never go idle once a dialog holds a text field
 * (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp")
class SettingsJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Built from the rule so that its taps, waits and text lookups act on whatever activity the
     * test launches; the rule itself starts no activity.
     */
    private val app = AppUnderTest(rule)

    @After
    fun closeApp() = app.close()

    /**
     * Launches the app, signs in a new phone user and lands on the settings tab. It returns that
     * user's uid so tests can read the matching users/uid documents.
     */
    private fun openSettings(): String {
        app.launch()
        val uid = app.signInByPhone()
        app.openTab("settings")
        app.waitFor("settings_screen")
        return uid
    }

    /**
     * Polls check until it returns true or the timeout runs out, 10 seconds unless the caller
     * passes one, as job25 does with 20_000 for the Google sign-in.
     */
    private fun until(timeoutMs: Long = 10_000, check: () -> Boolean) = app.until(timeoutMs, check)

    /** Waits for the status banner to go, so a tap is not caught by it, then taps like a person. */
    private fun tap(tag: String) { quiet(); app.tap(tag) }
    private fun tapText(text: String) { quiet(); app.tapText(text) }
    /**
     * Waits until no status banner is shown. Every tap helper calls it first, so a later
     * waitForText for a banner message sees the new banner rather than one left over from the
     * previous save.
     */
    private fun quiet() = app.noBanner()
    /**
     * Presses the top-bar control whose content description is Back, then waits for the navigation
     * to settle.
     */
    private fun back() { quiet(); rule.onNodeWithContentDescription("Back").performClick(); rule.waitForIdle() }

    /** Types into the text field whose label is [label] (fields without a tag). */
    private fun typeInto(label: String, text: String) {
        // Exact match, so a label such as "New PIN" is not confused with longer text that merely
        // contains it.
        app.waitForText(label, substring = false)
        rule.onNodeWithText(label).performTextInput(text)
        rule.waitForIdle()
    }

    /** Answers the document picker the app just opened with [uri]. */
    private fun pickDocument(uri: Uri) {
        // Idles first so the click that opens the picker has already started its activity;
        // otherwise nextStartedActivityForResult would have nothing to return.
        rule.waitForIdle()
        app.scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // Replies to the picker's own request with RESULT_OK and the given uri as data, as a
            // user choosing that document would.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
    }

    @Test
    fun job23_profileEditShowsOnTheOtherUsersContactsAndAppearanceIsStoredAndApplied() {
        val uid = openSettings()
        val name = AppUnderTest.unique("Ada ")
        app.type("settings_name_input", name)
        app.type("settings_bio_input", "Counting engines")
        tap("settings_avatar_color_#FF4D6D")
        tap("settings_status_preset_In a meeting")
        tap("settings_save_profile_button")
        // The banner must go before the next step. Toggling read receipts below shows the same
        // "Profile saved." text, and waiting for it would otherwise pass on the stale banner.
        app.waitForText("Profile saved.")
        until { !app.shows("Profile saved.") }
        val user = app.doc("users/$uid")!!
        assertEquals(name, user["displayName"])
        assertEquals("Counting engines", user["bio"])
        assertEquals("#FF4D6D", user["avatarColor"])
        assertEquals("In a meeting", user["statusMessage"])

        tap("settings_read_receipts")
        app.waitForText("Profile saved.")
        // Read receipts live on the user document, while theme, bubble style and lock options go
        // to users/uid/settings/preferences. That is why the two groups are checked in different
        // documents.
        until { app.doc("users/$uid")!!["readReceipts"] == false }

        tap("settings_theme_LIGHT")
        app.waitForText("Settings saved.")
        until { app.doc("users/$uid/settings/preferences")!!["themeMode"] == "LIGHT" }
        tap("settings_bubble_CLASSIC")
        app.waitForText("Settings saved.")
        until { app.doc("users/$uid/settings/preferences")!!["bubbleStyle"] == "CLASSIC" }
        tap("settings_compact_density")
        // Job 4 after sign-in: the language chosen in settings is kept for the next start.
        tap("language_option_si")
        val prefs = PreferencesRepository(app.app)
        // Both the language and compact density must be stored before the UI check, since the two
        // taps are saved independently.
        until { runBlocking { prefs.appearanceFlow.first() }.let { it.appLanguage == "si" && it.compactDensity } }
        // Waits until the calls tab label is shown in the chosen language, proving the new locale
        // was applied to the running UI and not only stored.
        until { rule.onAllNodes(hasTestTag("tab_calls") and hasText("ඇමතුම්")).fetchSemanticsNodes().isNotEmpty() }
        val stored = runBlocking { prefs.appearanceFlow.first() }
        assertEquals("LIGHT", stored.themeMode)
        assertEquals("CLASSIC", stored.bubbleStyle)
        // Applied: the restarted app keeps the stored look.
        app.restart()
        app.openTab("settings")
        app.waitFor("settings_theme_LIGHT")
        rule.onNodeWithTag("settings_theme_LIGHT").assertIsSelected()
        rule.onNodeWithTag("language_option_si").assertExists()

        // Another user finds the new name among people to contact.
        tap("settings_sign_out_button")
        app.waitFor("login_screen")
        app.signInByPhone()
        app.openTab("contacts")
        app.type("contacts_search_input", name)
        app.waitForText(name, timeoutMs = 15_000)
    }

    @Test
    fun job6_pinLocksTheAppAfterTheBackgroundTimeoutAndOnlyTheRightPinUnlocks() {
        val uid = openSettings()
        tap("settings_pin_button")
        // The first attempt uses mismatched PINs to check the error, then Cancel closes the dialog
        // so the button can open a fresh one.
        typeInto("New PIN", "2468")
        typeInto("Confirm PIN", "1357")
        tapText("Save")
        app.waitForText("PINs do not match.")
        tapText("Cancel")
        tap("settings_pin_button")
        typeInto("New PIN", "2468")
        typeInto("Confirm PIN", "2468")
        tapText("Save")
        app.waitForText("PIN set", substring = false)

        tap("settings_app_lock")
        app.waitForText("Settings saved.")
        until { app.doc("users/$uid/settings/preferences")!!["appLockEnabled"] == true }
        tap("settings_autolock_0")
        app.waitForText("Settings saved.")
        // Firestore returns whole numbers as Long, so the 0 seconds chosen by settings_autolock_0
        // is compared as 0L.
        until { app.doc("users/$uid/settings/preferences")!!["autoLockSeconds"] == 0L }
        tap("settings_block_screenshots")
        app.waitForText("Settings saved.")
        until { app.doc("users/$uid/settings/preferences")!!["screenshotProtectionEnabled"] == true }
        rule.waitForIdle()
        // FLAG_SECURE is masked out of the window flags. Turning on screenshot blocking must set
        // it on the live activity window.
        app.scenario.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }

        // Dropping to CREATED and back to RESUMED stands for leaving and reopening the app. With a
        // 0-second auto-lock the lock overlay must appear at once.
        app.scenario.moveToState(Lifecycle.State.CREATED)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitFor("app_lock_overlay")
        app.type("app_lock_pin_input", "1111")
        tap("app_lock_unlock_button")
        app.waitForText("Wrong PIN.")
        // After a wrong PIN the overlay stays up, so its title is still shown.
        assertTrue(app.shows("App locked"))
        app.type("app_lock_pin_input", "2468")
        tap("app_lock_unlock_button")
        until { rule.onAllNodes(hasTestTag("app_lock_overlay")).fetchSemanticsNodes().isEmpty() }
        app.waitFor("settings_screen")
    }

    @Test
    fun job24_deviceLinkedByManualTokenIsListedRenamedAndRevoked() {
        val uid = openSettings()
        tap("generate_pairing_qr_button")
        tapText("Link device")
        app.waitFor("active_pairing_qr_card")
        quiet()
        // Copy puts the pairing payload on the clipboard. Reading it back gives the session id and
        // raw token without scanning the QR image.
        rule.onNodeWithText("Copy").performScrollTo().performClick()
        val clip = app.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        val pairing = QrCodeUtils.parseQrContent(clip) as ParsedDlQrPayload.PairingQr

        tap("manual_pairing_button")
        typeInto("Session ID", pairing.sessionId)
        // A wrong token for the right session must fail the signature check before the real token
        // is tried.
        typeInto("Pairing token", "not-the-token")
        tap("manual_pairing_confirm_button")
        app.waitForText("Pairing token signature mismatch.")
        tap("manual_pairing_button")
        typeInto("Session ID", pairing.sessionId)
        typeInto("Pairing token", pairing.rawToken)
        tap("manual_pairing_confirm_button")
        app.waitForText("Device paired.")
        until { app.docs("users/$uid/devices").any { it["deviceName"] == "DL Workstation" } }
        // The linked device is found by its default name, and its id is then used in the tags of
        // its row and of the rename button.
        val deviceId = app.docs("users/$uid/devices").first { it["deviceName"] == "DL Workstation" }["id"] as String
        app.waitFor("linked_device_item_$deviceId")

        tap("rename_device_$deviceId")
        // The rename field starts filled with the current name, so it is cleared before typing or
        // the new name would be appended.
        rule.onNodeWithText("Device name").performTextClearance()
        typeInto("Device name", "Lab laptop")
        tap("rename_device_confirm_button")
        until { app.doc("users/$uid/devices/$deviceId")!!["deviceName"] == "Lab laptop" }
        app.waitForText("Lab laptop")

        tapText("Revoke")
        app.waitForText("Device revoked.")
        until { app.doc("users/$uid/devices/$deviceId")!!["revoked"] == true }
    }

    @Test
    fun job25_26_secondAccountAddedSwitchedToAndRemoved_andPlansShowTheStoredTier() {
        val first = openSettings()
        tap("settings_plans_button")
        // The plans screen shows the tier stored on the user document, which for a new user is
        // FREE, as the assertion below checks.
        app.waitForText("Your plan: Free")
        Espresso.pressBack()
        rule.waitForIdle()
        assertEquals("FREE", app.doc("users/$first")!!["premiumTier"])

        val email = AppUnderTest.unique("second") + "@mail.example"
        // Sets the account the next Google sign-in will use, so adding an account signs in as this
        // second user.
        AppUnderTest.useGoogleAccount(email, "Second Self")
        tap("settings_switch_account_button")
        tap("switch_or_add_account_button")
        // Adding an account goes through a Google sign-in, which can take longer than the default
        // 10 seconds.
        until(20_000) { app.auth.currentUser?.email == email }
        val second = app.awaitShell()
        assertNotEquals(first, second)
        // Both uids must be remembered on the device before the switcher can list them as two
        // rows.
        until { MultiAccountManager.listAccounts(app.app).map { it.uid }.containsAll(listOf(first, second)) }

        app.openTab("settings")
        tap("settings_switch_account_button")
        app.waitForText("Second Self")
        // Rows are most recent first, so the last row is the first account.
        val removeButtons = rule.onAllNodes(hasText("Remove account"))
        // Taking the last node of all "Remove account" matches picks the row of the first account.
        removeButtons[removeButtons.fetchSemanticsNodes().size - 1].performClick()
        until { MultiAccountManager.listAccounts(app.app).none { it.uid == first } }
        app.waitForText("Account removed from this device.")
    }

    @Test
    fun job27_phoneNumberLinkedWithTheLoggedCodeAndWhatsAppOptIn() {
        app.launch()
        // A Google user starts with no phone number, which is what the linking flow needs.
        val uid = app.signInWithGoogle(AppUnderTest.unique("phoneless") + "@mail.example", "No Phone")
        app.openTab("settings")
        app.waitForText("No phone number", substring = false)
        tap("settings_link_phone_button")
        // "12" is too short to be a number, so confirming it must show the +94 validation error
        // and leave the code field hidden.
        app.type("settings_phone_input", "12")
        tap("settings_phone_confirm_button")
        app.waitForText("Enter a valid phone number for Sri Lanka (+94).")
        val local = AppUnderTest.newLocalNumber()
        app.type("settings_phone_input", local)
        tap("settings_phone_confirm_button")
        app.waitFor("settings_phone_code_input")
        val code = AppUnderTest.loggedCode("+94$local")
        // Always sends a code other than the logged one. If the logged code is 111111 it types
        // 222222, otherwise 111111, so the wrong-code branch is hit every time.
        app.type("settings_phone_code_input", if (code == "111111") "222222" else "111111")
        tap("settings_phone_confirm_button")
        app.waitFor("settings_phone_error")
        app.type("settings_phone_code_input", code)
        tap("settings_phone_confirm_button")
        app.waitForText("Phone number linked and verified.")
        // After verification the number is stored in E.164 form on phoneAuthProfiles and also
        // becomes the signed-in user's phone number.
        assertEquals("+94$local", app.doc("phoneAuthProfiles/$uid")!!["phoneE164"])
        assertEquals("+94$local", app.auth.currentUser!!.phoneNumber)
        app.waitForText("+94$local", substring = false)

        tap("settings_whatsapp_optin")
        until { app.doc("phoneAuthProfiles/$uid")!!["whatsappOptIn"] == true }
    }

    @Test
    fun job28_backupExportedAndRestoredWithItsPassphrase_keysRotated_cacheCleared() {
        val uid = openSettings()
        // A saved note is seeded directly in the store so the backup has known content to export
        // and later restore.
        app.db.collection("users").document(uid).collection("saved_messages").document("n1")
            .set(mapOf("ownerUid" to uid, "text" to "Gate code 4711", "sourceChatName" to "Notes", "noteCategory" to "SAVED"))
        val resolver = shadowOf(app.app.contentResolver)
        val file = Uri.parse("content://com.example.test/backup.dlbkp")
        val written = ByteArrayOutputStream()
        // The written bytes are captured in memory when the app opens this uri for writing, which
        // the picker answer below hands it.
        resolver.registerOutputStream(file, written)

        tap("settings_export_backup_button")
        app.type("settings_backup_passphrase_input", "correct horse")
        tap("settings_backup_confirm_button")
        pickDocument(file)
        app.waitForText("Encrypted backup saved.")
        assertTrue(written.size() > 0)
        // Encryption check: the exported bytes must not contain the note's plaintext.
        assertFalse(written.toString(Charsets.UTF_8).contains("Gate code"))
        until { app.docs("users/$uid/backups").size == 1 }
        app.waitForText("dlchat_backup.dlbkp")

        // The supplier makes a new stream for each open. The failed wrong-passphrase restore and
        // the later correct one therefore each read the whole backup from the start.
        resolver.registerInputStreamSupplier(file) { ByteArrayInputStream(written.toByteArray()) }
        tap("settings_restore_backup_button")
        app.type("settings_backup_passphrase_input", "wrong horse")
        tap("settings_backup_confirm_button")
        pickDocument(file)
        app.waitForText("Wrong passphrase or damaged backup.")
        tap("settings_restore_backup_button")
        app.type("settings_backup_passphrase_input", "correct horse")
        tap("settings_backup_confirm_button")
        pickDocument(file)
        app.waitForText("Restored 1 notes.")
        // The restored note keeps its text but is marked with the RESTORED category, which
        // separates it from the seeded SAVED original.
        assertTrue(app.docs("users/$uid/saved_messages").any { it["text"] == "Gate code 4711" && it["noteCategory"] == "RESTORED" })

        val before = app.doc("users/$uid")!!
        tap("settings_rotate_keys_button")
        app.waitForText("Keys rotated")
        // Rotating keys must change the public key fingerprint on the user document, compared
        // against the snapshot taken just before.
        until { app.doc("users/$uid")!!["publicKeyFingerprint"] != before["publicKeyFingerprint"] }

        // Puts a 2048-byte file under cacheDir/dl_images, creating the folder, so clearing the
        // cache has a file that must disappear.
        val cached = java.io.File(app.app.cacheDir, "dl_images/old.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        tap("settings_clear_cache_button")
        until { !cached.exists() }
        app.waitForText("Cache cleared.")
    }

    @Test
    fun job29_signOutReturnsToSignIn_andDeleteAccountRemovesTheUser() {
        val local = AppUnderTest.newLocalNumber()
        app.launch()
        val uid = app.signInByPhone(local)
        app.openTab("settings")
        tap("settings_sign_out_button")
        app.waitFor("login_screen")
        assertNull(app.auth.currentUser)

        // Signing in again with the same local number must resolve to the same uid, so the delete
        // below removes the account that was signed out.
        assertEquals(uid, app.signInByPhone(local))
        app.openTab("settings")
        tap("settings_delete_account_button")
        tap("settings_delete_confirm_button")
        app.waitFor("login_screen", 15_000)
        assertNull(app.doc("users/$uid"))
        assertNull(app.auth.currentUser)
    }

    @Test
    fun job30_31_warningAcknowledgedAppealSubmittedAndAddedTo_andPoliciesOpened() {
        val uid = openSettings()
        // One hour after now, in milliseconds, so the restriction and its dm expiry are still in
        // force while the test runs.
        val later = System.currentTimeMillis() + 3_600_000
        // The warning and restriction ids, w-uid and r-uid, reappear as suffixes of the
        // acknowledge and appeal button tags.
        app.db.collection("userWarnings").document("w-$uid")
            .set(mapOf("userId" to uid, "title" to "Spam links", "description" to "Repeated promotional links", "acknowledged" to false))
        app.db.collection("userRestrictions").document("r-$uid").set(
            mapOf("userId" to uid, "status" to "MESSAGING_RESTRICTED", "features" to listOf("dm"), "expiresAtEpochMs" to later,
                "reason" to "Mass messaging", "enforcedByUid" to "staff-1", "active" to true, "appealEligible" to true)
        )
        app.db.collection("userEnforcements").document(uid).set(
            mapOf("userId" to uid, "accountStatus" to "MESSAGING_RESTRICTED", "featureExpiries" to mapOf("dm" to later), "lastEnforcedBy" to "staff-1")
        )

        tap("settings_account_status_button")
        app.waitFor("account_status_screen")
        app.waitForText("Spam links")
        tap("acknowledge_w-$uid")
        until { app.doc("userWarnings/w-$uid")!!["acknowledged"] == true }
        app.waitForText("Acknowledged", substring = false)

        tap("appeal_r-$uid")
        app.type("appeal_reason_input", "These were replies to my own group.")
        tap("submit_appeal_confirm_button")
        // The appeal copies the restriction id and the enforcing uid from the restriction it was
        // raised against, as the two assertions check.
        until { app.docs("appeals").any { it["userId"] == uid } }
        val appeal = app.docs("appeals").first { it["userId"] == uid }
        assertEquals("r-$uid", appeal["restrictionId"])
        assertEquals("staff-1", appeal["originalEnforcerUid"])
        tapText("Provide more info")
        typeInto("Additional information", "Group invite link attached.")
        tapText("Submit")
        // Extra information is added to the same appeal document rather than creating a new
        // appeal.
        until { app.doc("appeals/${appeal["id"]}")!!["additionalInfo"] == "Group invite link attached." }

        // Community policies can be opened both from the account status screen and from settings.
        // Back returns to settings each time.
        tapText("View community policies")
        app.waitFor("community_policies_screen")
        back()
        tap("settings_policies_button")
        app.waitFor("community_policies_screen")
        back()
        tap("settings_draft_policies_button")
        app.waitForText("DRAFT", substring = false)
        tapText("Close")
    }
}
