package com.example.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.ChatRoom
import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlRestrictionDuration
import com.example.data.model.DlStaffRole
import com.example.data.model.UserProfile
import com.example.data.repository.AuthRepository
import com.example.data.repository.BusinessEcosystemRepository
import com.example.data.repository.ChatRepository
import com.example.data.repository.DeveloperEcosystemRepository
import com.example.data.repository.DlAiRepository
import com.example.data.repository.GroupForumRepository
import com.example.data.repository.LinkedDevicesRepository
import com.example.data.repository.PreferencesRepository
import com.example.data.repository.SupportRepository
import com.example.data.repository.TrustSafetyRepository
import com.example.data.repository.UserWorkspaceRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The coordinators' rules, through the real view model and repositories on the Firestore and Auth stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CoordinatorsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Collectors launched here keep streams subscribed the way a screen would; tearDown cancels
     * the scope so none of them outlive the test.
     */
    private val screen = CoroutineScope(Dispatchers.Main)

    @After
    fun tearDown() = screen.cancel()

    /** Signs in through the auth stand-in with a verified Google ID token for [email]. */
    private fun signIn(email: String): FirebaseUser {
        // JWT segments are base64url-encoded without padding.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = JSONObject().put("email", email).put("name", email.substringBefore('@')).put("email_verified", true)
        // Joins the header, claims and signature segment with dots in compact JWT form; the header
        // declares alg none and the signature segment is just the bytes of "test", so the token
        // carries no real signature.
        val token = listOf("""{"alg":"none"}""", claims.toString(), "test").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        // The sign-in Task is awaited in a blocking call, and signing in also makes this user
        // Auth's current user.
        return runBlocking { Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await() }.user!!
    }

    private fun viewModel(user: FirebaseUser) = DlChatViewModel(
        authRepository = AuthRepository(db),
        chatRepository = ChatRepository(db),
        workspaceRepository = UserWorkspaceRepository(db),
        preferencesRepository = PreferencesRepository(context),
        aiRepository = DlAiRepository(),
        currentUserId = user.uid,
        currentUserEmail = user.email,
        isEmailVerified = user.isEmailVerified,
        appContext = context,
        linkedDevicesRepository = LinkedDevicesRepository(db),
        groupForumRepository = GroupForumRepository(db),
        trustSafetyRepository = TrustSafetyRepository(db),
        supportRepository = SupportRepository(db),
        businessEcosystemRepository = BusinessEcosystemRepository(db),
        developerEcosystemRepository = DeveloperEcosystemRepository(db),
    )

    /** Runs the main looper, where viewModelScope works, until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        // Runs at most 300 rounds of idle plus a 10 ms sleep, about three seconds beyond the idle
        // time, before failing; the sleep gives work on other threads time to post back to the
        // looper.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    /**
     * Reads the stored staffRoles record directly, to check what the coordinator wrote rather than
     * what it shows.
     */
    private fun staffRole(uid: String) = runBlocking { db.collection("staffRoles").document(uid).get().await() }

    @Test
    fun restrictionStopsSendAndCallBeforeTheRepository() {
        val member = signIn("restricted.member@mail.example")
        val admin = signIn("staff.admin@mail.example")
        val adminVm = viewModel(admin)
        adminVm.v6.applyEnforcement(
            member.uid, DlAccountStatus.MESSAGING_RESTRICTED, setOf(DlFeatureRestriction.SEND_DM, DlFeatureRestriction.START_CALLS),
            DlRestrictionDuration.H24, 0, "SPAM", "Bulk unsolicited messages", false,
        )
        // The banner appears only when the coordinator's work finishes, so the looper is pumped
        // until it is set.
        waitUntil { adminVm.statusBanner.value != null }
        assertEquals("Updated enforcement: Messaging restricted.", adminVm.statusBanner.value)

        // The admin signed in last, so the member is signed in again before its view model is
        // built.
        signIn("restricted.member@mail.example")
        val vm = viewModel(member)
        // The restriction banner of the shell keeps the member's enforcement state subscribed.
        screen.launch { vm.v6.myEnforcementState.collect {} }
        // Waits for the enforcement state to load, so the checks below are decided against the
        // stored restriction rather than a null state.
        waitUntil { vm.v6.myEnforcementState.value != null }

        val chat = ChatRoom(id = "dm_restricted", type = "DIRECT", memberUids = listOf(member.uid, admin.uid))
        vm.sendTextMessage(chat, text = "hello")
        // Checked with no looper run in between, so the refusal happens synchronously; a 24-hour
        // restriction set moments earlier has just under 24 hours left, shown as 23h 59m.
        assertTrue(vm.statusBanner.value!!, vm.statusBanner.value!!.startsWith("Direct messages is restricted for 23h 59m"))
        vm.startCall(UserProfile(userId = admin.uid, displayName = "Staff Admin"), "VOICE")
        assertTrue(vm.statusBanner.value!!, vm.statusBanner.value!!.startsWith("Voice & video calls is restricted"))
        // Runs anything the two calls queued, so the empty results below show that no write was
        // made, not that one is still pending.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(runBlocking { db.collection("chats").document(chat.id).collection("messages").get().await() }.isEmpty)
        assertTrue(runBlocking { db.collection("calls").whereEqualTo("callerId", member.uid).get().await() }.isEmpty)
        // A feature the enforcement left out stays open.
        assertEquals(null, vm.v6.checkFeatureAllowed(DlFeatureRestriction.POST_STORIES))
    }

    @Test
    fun staffRoleRefusesAMemberAndAdmitsTheBootstrapAdmin() {
        val candidate = signIn("new.moderator@mail.example")
        val member = signIn("plain.member@mail.example")
        val memberVm = viewModel(member)
        // A plain member reads USER straight away, without waiting.
        assertEquals(DlStaffRole.USER, memberVm.v6.staffRoleState.value)
        memberVm.v6.assignStaffRole(candidate.uid, "New Moderator", candidate.email!!, DlStaffRole.MODERATOR)
        waitUntil { memberVm.statusBanner.value != null }
        assertEquals("Admin permission required.", memberVm.statusBanner.value)
        // The refused assignment stored no record for the candidate.
        assertFalse(staffRole(candidate.uid).exists())

        val admin = signIn("staff.admin@mail.example")
        val adminVm = viewModel(admin)
        // The bootstrap e-mail gets SUPER_ADMIN at once, before any role record exists.
        assertEquals(DlStaffRole.SUPER_ADMIN, adminVm.v6.staffRoleState.value)
        adminVm.v6.assignStaffRole(candidate.uid, "New Moderator", candidate.email!!, DlStaffRole.MODERATOR)
        waitUntil { adminVm.statusBanner.value != null }
        assertEquals("Assigned Moderator role.", adminVm.statusBanner.value)
        // The role is stored as the enum's name in the role field.
        assertEquals("MODERATOR", staffRole(candidate.uid).getString("role"))

        // The new moderator's own role now comes from the stored record.
        signIn("new.moderator@mail.example")
        val moderatorVm = viewModel(candidate)
        // Collecting keeps staffRoleState subscribed, so it can update to the MODERATOR role read
        // from the stored record.
        screen.launch { moderatorVm.v6.staffRoleState.collect {} }
        waitUntil { moderatorVm.v6.staffRoleState.value == DlStaffRole.MODERATOR }
    }
}
