package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.AntiSpamEngine
import com.example.data.repository.AuthRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager

/**
 * The app as a person uses it: MainActivity started under Robolectric, driven through a compose
 * rule (createEmptyComposeRule()), signed in through the auth stand-in by phone (the code read from
 * the stand-in's log) or by Google (the account the Google identity stand-in answers with).
 * The stand-ins keep their accounts and documents for the whole process, so tests use fresh
 * numbers, e-mails and names rather than a reset; a test starts signed out. Give the test class a
 * tall screen, @Config(qualifiers = "w320dp-h1400dp"), so long forms fit (keep the width: wider
 * screens make a dialog holding a text field re-measure forever under Robolectric).
 */
class AppUnderTest(val rule: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
        private set

    /** The Firestore replacement the app writes to (the database id the app reads from resources). */
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    fun launch(signedOut: Boolean = true, intent: Intent? = null): AppUnderTest {
        // Android 14+'s own credential service has no accounts under Robolectric; without it Credential
        // Manager uses the provider the manifest names, the Google identity stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        if (signedOut) runBlocking { AuthRepository(db, auth).signOut(app) }
        // The outgoing-message rate window lives until the process dies; each test starts as a new app
        // process would, so sends made by earlier tests don't count against it.
        (AntiSpamEngine::class.java.getDeclaredField("recentMessageTimestamps").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        scenario = if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        return this
    }

    /** Closes the activity (call it after each test, e.g. from an @After method). */
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    /** Closes the activity and starts it again, as a person reopening the app. */
    fun restart(): AppUnderTest {
        scenario.close()
        return launch(signedOut = false)
    }

    fun waitFor(tag: String, timeoutMs: Long = 10_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    fun waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 10_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [check], idling the main looper between checks so results the app posts back to it get through. */
    fun until(timeoutMs: Long = 15_000, check: () -> Boolean) = rule.waitUntil(timeoutMs) { rule.waitForIdle(); check() }

    /** Waits until no status banner (snackbar) shows; it lies over the bottom of the screen. */
    fun noBanner() = until(20_000) { rule.onAllNodes(hasAnyAncestor(hasTestTag("status_banner"))).fetchSemanticsNodes().isEmpty() }

    fun shows(text: String, substring: Boolean = true) =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    fun tap(tag: String) {
        waitFor(tag)
        runCatching { rule.onNodeWithTag(tag).performScrollTo() }
        rule.onNodeWithTag(tag).performClick()
        rule.waitForIdle()
    }

    fun tapText(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        runCatching { rule.onNodeWithText(text, substring = substring).performScrollTo() }
        rule.onNodeWithText(text, substring = substring).performClick()
        rule.waitForIdle()
    }

    fun type(tag: String, text: String) {
        waitFor(tag)
        runCatching { rule.onNodeWithTag(tag).performScrollTo() }
        rule.onNodeWithTag(tag).performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(text)
        rule.waitForIdle()
    }

    /** Types into the text field labelled [label] (for fields without a test tag). */
    fun typeInto(label: String, text: String) {
        waitForText(label)
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        rule.waitForIdle()
    }

    fun openTab(name: String) = tap("tab_$name")

    /** Signs in by phone from the sign-in screen and waits for the shell; returns the uid. */
    fun signInByPhone(localNumber: String = newLocalNumber()): String {
        waitFor("login_screen")
        if (rule.onAllNodes(hasTestTag("login_edit_phone_button")).fetchSemanticsNodes().isNotEmpty()) tap("login_edit_phone_button")
        type("login_phone_input", localNumber)
        tap("login_send_otp_button")
        type("login_otp_input", loggedCode("+94$localNumber"))
        tap("login_verify_button")
        return awaitShell()
    }

    /** Signs in with the Google button as the given account and waits for the shell; returns the uid. */
    fun signInWithGoogle(email: String, name: String = email.substringBefore('@')): String {
        useGoogleAccount(email, name)
        tap("login_google_button")
        return awaitShell()
    }

    /** Signs the current account out (as the app's sign-out does) and waits for the sign-in screen. */
    fun signOut() {
        runBlocking { AuthRepository(db, auth).signOut(app) }
        waitFor("login_screen")
    }

    /** Signs [who] (e-mail to name) in with Google, signing the current account out first when [switching]; returns the uid. */
    fun signIn(who: Pair<String, String>, switching: Boolean = true): String {
        if (switching) signOut()
        return signInWithGoogle(who.first, who.second)
    }

    fun awaitShell(): String {
        waitFor("tab_chats", 20_000)
        return auth.currentUser!!.uid
    }

    /** The fields of the document at [path] in the Firestore replacement, null when it is missing. */
    fun doc(path: String): Map<String, Any?>? =
        db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result.data

    /** The documents of [collection] (a collection path), each with its id under "id". */
    fun docs(collection: String): List<Map<String, Any?>> =
        db.collection(collection).get().result.documents.map { it.data.orEmpty() + ("id" to it.id) }

    companion object {
        fun newLocalNumber(): String = "77" + Random.nextInt(1_000_000, 9_999_999)

        fun unique(prefix: String): String = prefix + Random.nextInt(100_000, 999_999)

        /** A fresh Google account for [name]: its e-mail to its display name. */
        fun user(name: String): Pair<String, String> = unique(name.lowercase()) + "@mail.example" to unique(name)

        fun useGoogleAccount(email: String, name: String) {
            System.setProperty("dl.stub.googleEmail", email)
            System.setProperty("dl.stub.googleName", name)
        }

        /** The six-digit code the auth stand-in logged for [e164]'s latest request. */
        fun loggedCode(e164: String): String {
            val line = ShadowLog.getLogsForTag("FirebaseAuthStub").last { e164 in it.msg }.msg
            return Regex("""\b\d{6}\b""").find(line)!!.value
        }
    }
}
