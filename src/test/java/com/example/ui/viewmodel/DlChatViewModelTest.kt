package com.example.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.data.model.ChatRoom
import com.example.data.model.ModerationReport
import com.example.data.model.UiState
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
import com.example.data.repository.signInTestAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's streams and banner, through the real repositories on the Firestore and Auth stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DlChatViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit makes a new instance for every test, so each test gets its own database and one test's
     * chats and reports never reach the other.
     */
    private val db = FirebaseFirestore.getInstance("vm-${UUID.randomUUID()}")
    private val screen = CoroutineScope(Dispatchers.Main)

    @After
    fun tearDown() = screen.cancel()

    /** Signs [email] in and builds the view model the way AppNavigation does, for that user. */
    private fun signedInViewModel(email: String): DlChatViewModel {
        // The user is read back from Auth after signing in, so the view model gets that account's
        // uid, e-mail and verified flag.
        signInTestAccount(email)
        val user = FirebaseAuth.getInstance().currentUser!!
        return DlChatViewModel(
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
    }

    /** Runs the main looper, where viewModelScope works, until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        // Runs up to 300 rounds of idle and a 10 ms sleep before the test fails.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    /**
     * Loading, or any state other than Success, gives null, so waits can compare lists without
     * casting.
     */
    private fun <T> UiState<T>.dataOrNull(): T? = (this as? UiState.Success)?.data

    @Test
    fun streamsGoFromLoadingToSuccessAndCallOutcomesReachTheBanner() {
        val vm = signedInViewModel("vm.streams@mail.example")
        // Before anything collects, the chat list is still Loading.
        assertEquals(UiState.Loading, vm.myChatsState.value)
        screen.launch { vm.myChatsState.collect {} }
        screen.launch { vm.activeMessagesState.collect {} }
        waitUntil { vm.myChatsState.value is UiState.Success }
        // A new user in a fresh database has no chats.
        assertEquals(emptyList<ChatRoom>(), vm.myChatsState.value.dataOrNull())

        vm.createGroupOrChannel("GROUP", "Night shift", "Ops", emptyList(), false, null, false)
        waitUntil { vm.statusBanner.value != null }
        assertEquals(context.getString(R.string.vm_group_created), vm.statusBanner.value)
        // The new group becomes the active chat once the stream delivers it.
        waitUntil { vm.activeChat.value?.title == "Night shift" }
        val chat = vm.activeChat.value!!

        // The new group is selected, so a sent message comes back through the active message stream.
        vm.sendTextMessage(chat, text = "  hello team ")
        // The text went in as "  hello team " and comes back trimmed to "hello team".
        waitUntil { vm.activeMessagesState.value.dataOrNull()?.map { it.text } == listOf("hello team") }

        // A failing repository call shows its message in the banner.
        vm.clearBanner()
        vm.deleteMessageForEveryone(chat.id, "no-such-message")
        waitUntil { vm.statusBanner.value != null }
        assertEquals("Message not found.", vm.statusBanner.value)
    }

    @Test
    fun reportsFollowTheStaffRole() {
        val reporter = signedInViewModel("vm.reporter@mail.example")
        screen.launch { reporter.reportsState.collect {} }
        reporter.submitReport("target-one", "USER", "Sends spam links to everyone")
        // Waiting for the sent banner means the first report is stored before the second member
        // files theirs.
        waitUntil { reporter.statusBanner.value == context.getString(R.string.vm_report_sent) }

        val other = signedInViewModel("vm.other.reporter@mail.example")
        screen.launch { other.reportsState.collect {} }
        other.submitReport("target-two", "USER", "Impersonates a moderator")
        // The second member sees one report, their own, even though the first member's report is
        // already stored.
        waitUntil { other.reportsState.value.dataOrNull()?.size == 1 }

        // A member sees only the reports they filed; the code's bootstrap admin sees every report.
        assertEquals(listOf("target-one"), reporter.reportsState.value.dataOrNull()?.map(ModerationReport::targetUid))
        // All three view models share db, so the admin reads both stored reports.
        val admin = signedInViewModel("staff.admin@mail.example")
        screen.launch { admin.reportsState.collect {} }
        waitUntil { admin.reportsState.value.dataOrNull()?.size == 2 }
        assertEquals(setOf("target-one", "target-two"), admin.reportsState.value.dataOrNull()!!.map { it.targetUid }.toSet())
    }
}
