/*
 * Drives chats, direct and group conversations, message actions, polls and quizzes, media and
 * voice notes, drafts, folders, search, saved notes, the hidden-chat vault, channels and invite
 * links through MainActivity under Robolectric. RecordingMicShadow replaces MediaRecorder so a
 * recording leaves a non-empty file for the voice note. Each test makes users with
 * AppUnderTest.user, switches between them with signIn, and checks both the screen and the
 * documents stored under chats and users. Banners cover the bottom of the screen, so banner waits
 * for each to show and go before the next tap.
 */
package com.example.jobs

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.AppUnderTest
import com.example.core.QrCodeUtils
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The device's microphone for the voice-note job: a started recording writes sound bytes to its file. */
@Implements(MediaRecorder::class)
class RecordingMicShadow : ShadowMediaRecorder() {
    /**
     * The path the app last gave as output; null until setOutputFile is called, in which case
     * start writes nothing.
     */
    private var output: String? = null

    @Implementation
    override fun setOutputFile(path: String?) {
        // Keeps the base shadow's own handling and only remembers the path as well.
        super.setOutputFile(path)
        output = path
    }

    @Implementation
    override fun start() {
        super.start()
        // Writes 4096 bytes of data to the output file when recording starts, so the sent voice
        // note has content to upload.
        output?.let { File(it).writeBytes(ByteArray(4096) { i -> (i % 251).toByte() }) }
    }
}

/**
 * Jobs 7-10 and 14-17 (chats list, new conversations, conversation, message actions, links, vault, notes,
 * channels), each run from MainActivity. 320dp wide: wider Robolectric windows never go idle once a dialog
 * holds a text field (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp", shadows = [RecordingMicShadow::class])
class ChatsJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = AppUnderTest(rule)

    @After
    fun closeApp() = app.close()

    /**
     * Runs before each test, so ML Kit is ready before any chat screen that uses it is opened.
     */
    @org.junit.Before
    fun mlKit() {
        // The app's merged manifest would start ML Kit through its provider; Robolectric merges no library manifests.
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(app.app)
    }

    private fun user(name: String) = AppUnderTest.user(name)
    private fun signIn(who: Pair<String, String>, switching: Boolean = true) = app.signIn(who, switching)

    private fun fill(label: String, value: String) {
        app.waitForText(label)
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(value)
        rule.waitForIdle()
    }

    /** Taps the first message bubble showing [text] and then the action tagged [action]. */
    private fun messageAction(text: String, action: String) {
        // substring = false waits for a node whose whole text is [text], so a reply preview
        // quoting it does not count.
        app.waitForText(text, substring = false)
        rule.onAllNodesWithText(text)[0].performClick()
        app.tap(action)
    }

    /** Waits for the status banner [text] and for it to go, as it covers the bottom of the screen. */
    private fun banner(text: String) {
        app.waitForText(text)
        // Waits up to fifteen seconds for the banner to disappear.
        rule.waitUntil(15_000) { !app.shows(text) }
    }

    private fun send(text: String) {
        app.type("conv_input", text)
        app.tap("conv_send_button")
    }

    /**
     * Creates a group titled [title] with [member] and waits until the conversation's input shows.
     */
    private fun newGroup(title: String, member: String) {
        app.tap("chats_new_chat_fab")
        app.tapText("Group")
        app.type("new_chat_title_input", title)
        app.type("new_chat_search_input", member.dropLast(1))
        app.tapText(member)
        app.tap("new_chat_create_group_button")
        banner("Group created.")
        app.waitFor("conv_input")
    }

    /**
     * Finds the first group chat listing [uid] among its members; each test makes at most one such
     * group at a time when calling it.
     */
    private fun chatWith(uid: String) = app.docs("chats").first { it["type"] == "GROUP" && uid in (it["memberUids"] as List<*>) }

    private fun messages(chatId: String) = app.docs("chats/$chatId/messages")

    private fun back() = rule.onNode(androidx.compose.ui.test.hasContentDescription("Back")).performClick().also { rule.waitForIdle() }

    @Test
    fun jobs8to10_encryptedDirectChat_replyEditDeleteReactVote() {
        val alice = user("Alice")
        val bob = user("Bob")
        app.launch()
        val bobUid = signIn(bob, switching = false)
        val aliceUid = signIn(alice)

        app.tap("chats_new_chat_fab")
        app.type("new_chat_search_input", bob.second.dropLast(1))
        app.tapText(bob.second)
        send("Hello Bob")
        app.waitForText("Hello Bob", substring = false)
        // A direct chat id joins the two uids in sorted order, so both sides get the same id: uids
        // b1 and a2 give dm_a2_b1.
        val chatId = "dm_" + listOf(aliceUid, bobUid).sorted().joinToString("_")
        app.tap("conv_send_button")
        banner("Message cannot be empty.")
        // The empty send must store nothing, so exactly one message exists.
        assertEquals(1, messages(chatId).size)
        app.tap("conv_attach_button")
        app.tapText("Poll")
        app.type("poll_question_input", "Lunch?")
        app.type("poll_option_input_0", "Pizza")
        app.type("poll_option_input_1", "Soup")
        app.tap("poll_post_button")
        app.waitForText("Pizza", substring = true)

        val hello = messages(chatId).first { it["type"] == "TEXT" }
        assertEquals(true, hello["encrypted"])
        // The stored message holds a placeholder text and the ciphertext, not the plain words.
        assertEquals("[Encrypted message]", hello["text"])
        assertNotNull(hello["ciphertextBase64"])

        signIn(bob)
        app.tapText(alice.second)
        messageAction("Hello Bob", "msg_act_reply")
        // Choosing reply shows the quoted bar, so the next send is stored as a reply to Hello Bob.
        app.waitForText("Replying to")
        send("Hi Alice")
        app.waitForText("Hi Alice", substring = false)

        signIn(alice)
        app.tapText(bob.second)
        app.waitForText("Hi Alice", substring = false)
        messageAction("Hello Bob", "msg_act_edit")
        app.type("msg_edit_input", "Hello again Bob")
        app.tap("msg_edit_save_button")
        app.waitForText("edited")
        messageAction("Hello again Bob", "msg_act_edit_history")
        app.waitForText("Edit history")
        app.tapText("Close")
        // Without Bob's public key an edit is refused, not stored as plain text.
        val bobKey = app.doc("users/$bobUid")!!["publicKeyBase64"]
        // Blanks Bob's public key directly in the store to test the refusal; the key saved just
        // above is put back afterwards.
        app.db.collection("users").document(bobUid).update(mapOf("publicKeyBase64" to ""))
        // The edited message now shows this text, so the action menu is opened on it by that
        // label.
        messageAction("Cannot decrypt this message with your current key.", "msg_act_edit")
        app.type("msg_edit_input", "Plain words")
        app.tap("msg_edit_save_button")
        banner("Could not edit the message.")
        // The refused edit left the stored message as the encrypted placeholder.
        assertEquals("[Encrypted message]", messages(chatId).first { it["id"] == hello["id"] }["text"])
        app.db.collection("users").document(bobUid).update(mapOf("publicKeyBase64" to bobKey))
        messageAction("Hi Alice", "msg_react_🔥")
        messageAction("Hi Alice", "msg_act_star")
        banner("Star updated.")
        messageAction("Hi Alice", "msg_act_pin")
        banner("Message pinned.")
        app.waitForText("Pinned message")
        messageAction("Hi Alice", "msg_act_forward")
        // Index 1 takes the second node showing Bob's name, which is the row in the forward
        // picker.
        rule.onAllNodesWithText(bob.second)[1].performClick()
        app.waitForText("Forwarded: ${bob.second}", substring = true)
        // Tapping the first poll option casts a vote, shown as a count of one beside it.
        app.tapText("Pizza", substring = true)
        app.waitForText("Pizza · 1", substring = true)
        messageAction("Hello again Bob", "msg_act_delete")
        app.waitForText("This message was deleted")

        val stored = messages(chatId)
        val reply = stored.first { it["replyToId"] != null }
        assertEquals(hello["id"], reply["replyToId"])
        assertEquals(mapOf(aliceUid to "🔥"), reply["reactions"])
        // The reply's preview is taken from the stored text of the message it quotes, which is the
        // placeholder.
        assertEquals("[Encrypted message]", reply["replyToPreview"])
        assertEquals(listOf(aliceUid), reply["starredBy"])
        assertEquals(reply["id"], app.doc("chats/$chatId")!!["pinnedMessageId"])
        assertEquals(bob.second, stored.single { it["forwardedFrom"] != null }["forwardedFrom"])
        // Votes map each voter's uid to the chosen option's index as a string; "0" is the first
        // option.
        assertEquals(mapOf(aliceUid to "0"), stored.first { it["type"] == "POLL" }["pollVotes"])
        val edited = stored.first { it["id"] == hello["id"] }
        assertEquals(true, edited["deletedForEveryone"])
        // Deleting for everyone keeps the edited flag, so both are true on the same message.
        assertEquals(true, edited["edited"])
    }

    @Test
    fun jobs7to9_groupQuizPhotoVoiceDraftFoldersAndSearch() {
        val alice = user("Ann")
        val bob = user("Ben")
        app.launch()
        val bobUid = signIn(bob, switching = false)
        signIn(alice)

        app.tap("chats_new_chat_fab")
        app.tapText("Group")
        app.tap("new_chat_create_group_button")
        // A group with no title is refused before anything is created.
        banner("Title cannot be empty.")

        newGroup("Hikers", bob.second)
        val chatId = chatWith(bobUid)["id"] as String
        app.tap("conv_send_button")
        banner("Message cannot be empty.")
        send("Free gift at bit.ly/x1")
        banner("Message blocked for containing high-risk phishing patterns.")
        // The blocked text must not be stored anywhere in the chat.
        assertTrue(messages(chatId).none { "bit.ly" in it["text"].toString() })

        app.tap("conv_attach_button")
        app.tapText("Quiz")
        fill("Question", "Capital of France?")
        fill("Option 1", "Paris")
        fill("Option 2", "Rome")
        app.tapText("Post quiz")
        banner("Quiz posted.")

        val png = File(app.app.cacheDir, "summit.png")
        // Writes a small blank PNG into the app's cache, so the picker result below points at a
        // real image file.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png)
        app.tap("conv_attach_button")
        app.tapText("Photo")
        app.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Answers the next activity started for a result, the photo picker, with the PNG's
            // file URI.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // Recording goes through RecordingMicShadow, so the file it writes is sent as a voice
        // note.
        app.tap("conv_record_button")
        app.tap("conv_send_voice_button")
        // Waits until quiz, image and voice-note messages are all stored in the chat.
        app.until(10_000) { messages(chatId).map { it["type"] }.containsAll(listOf("QUIZ", "IMAGE", "VOICE_NOTE")) }

        app.type("conv_input", "See you at 6")
        back()
        // Leaving with unsent text keeps it as a draft, shown in the chat list and put back in the
        // input when the chat is reopened.
        app.waitForText("Draft: See you at 6")
        app.tapText("Hikers")
        assertTrue(app.shows("See you at 6", substring = false))
        back()

        // Folders: a custom folder of one chat, then deleted.
        app.tap("chats_new_folder_button")
        app.type("folder_name_input", "Trips")
        // Index 1 skips the chat list row and picks the chat's entry in the folder dialog.
        rule.onAllNodesWithText("Hikers")[1].performClick()
        app.tap("folder_create_button")
        app.tapText("Trips")
        app.waitForText("Hikers")
        // The folder is stored under the signed-in user and lists only this chat's id.
        assertEquals(listOf(chatId), app.docs("users/${app.auth.currentUser!!.uid}/folders").single()["includeChatIds"])
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Delete folder")).performClick()
        app.until(10_000) { app.docs("users/${app.auth.currentUser!!.uid}/folders").isEmpty() }

        // Search, AI search and someone typing on another device.
        app.type("chats_search_input", "Hik")
        app.waitForText("Hikers")
        app.tap("chats_ai_search_button")
        app.waitFor("chats_ai_search_result")
        // Writes the other user into typingUids directly, as if typing on another device, and
        // waits for the indicator.
        app.db.collection("chats").document(chatId).update(mapOf("typingUids" to listOf(bobUid)))
        app.waitForText("${bob.second} is typing…")

        signIn(bob)
        app.tapText("Hikers")
        app.tapText("Paris", substring = true)
        app.waitForText("Correct!")
        // Bob's answer is stored as option index "0", the Paris option he tapped.
        assertEquals(mapOf(bobUid to "0"), messages(chatId).first { it["type"] == "QUIZ" }["pollVotes"])

        // With the first slot blank, the second slot marked correct stays the correct answer.
        app.tap("conv_attach_button")
        // Taps the last node reading Quiz, the attachment option, in case more than one is on
        // screen.
        rule.onAllNodesWithText("Quiz").onLast().performClick()
        fill("Question", "Capital of Italy?")
        fill("Option 2", "Rome")
        fill("Option 3", "Oslo")
        rule.onAllNodes(isSelectable() and hasAnySibling(hasSetTextAction() and hasText("Option 2", substring = true)))[1].performClick()
        app.tapText("Post quiz")
        banner("Quiz posted.")
        // The blank first slot is dropped, so Rome, in the second slot, is stored as the correct
        // answer at index 0.
        assertEquals(0L, messages(chatId).single { it["pollQuestion"] == "Capital of Italy?" }["quizCorrectIndex"])
    }

    @Test
    fun jobs15to17_channelCreatedFoundJoined_savedNotes_vault() {
        val alice = user("Cleo")
        val bob = user("Dan")
        val channel = AppUnderTest.unique("Harbor")
        app.launch()
        val bobUid = signIn(bob, switching = false)
        val aliceUid = signIn(alice)

        app.tap("chats_channels_button")
        app.tap("create_channel_fab")
        // The channel form's two fields are filled by position: the first gets the name, the
        // second the handle in lower case.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(channel)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(channel.lowercase())
        app.tapText("Create")
        banner("Channel created.")
        app.waitFor("conv_input")
        send("Boats leave at noon")
        messageAction("Boats leave at noon", "msg_act_save")
        // Saving a message copies its text into the user's saved_messages.
        app.until(10_000) { app.docs("users/$aliceUid/saved_messages").any { it["text"] == "Boats leave at noon" } }
        back()

        app.tap("chats_saved_notes_button")
        app.waitForText("Boats leave at noon")
        app.type("saved_note_input", "Buy rope")
        app.tap("saved_note_save_button")
        app.waitForText("Buy rope")
        val note = app.docs("users/$aliceUid/saved_messages").first { it["text"] == "Buy rope" }
        // Each note's delete button is tagged with its stored id.
        app.tap("saved_note_delete_${note["id"]}")
        banner("Note deleted.")
        assertFalse(app.docs("users/$aliceUid/saved_messages").any { it["text"] == "Buy rope" })
        back()

        // The vault: a chat hidden (on this account's settings) shows only there, behind a PIN.
        newGroup("Secret plans", bob.second)
        send("Meet at the old mill")
        app.waitForText("Meet at the old mill", substring = false)
        back()
        val secretId = chatWith(bobUid)["id"] as String
        // Writes the hidden setting straight into the owner's privateChatSettings for this chat,
        // keyed by its id.
        app.db.collection("users").document(aliceUid).collection("privateChatSettings").document(secretId)
            .set(mapOf("ownerUid" to aliceUid, "chatId" to secretId, "hidden" to true, "locked" to false))
        app.waitForText("Some chats are hidden in the vault.")
        assertFalse(app.shows("Secret plans"))
        // AI search from the list leaves the hidden chat out.
        app.type("chats_search_input", "mill")
        app.tap("chats_ai_search_button")
        // The hidden chat's message matches "mill", yet AI search reports nothing found.
        app.waitForText("Nothing matched \"mill\".")
        // Clears the search so the vault shows all hidden chats.
        app.type("chats_search_input", "")
        app.tap("chats_vault_button")
        fill("New PIN", "4321")
        fill("Confirm PIN", "4321")
        // Setting a new PIN opens the vault, where the hidden chat is listed.
        app.tapText("Save")
        app.waitForText("Secret plans")
        // Picks the clickable Unhide control, as other nodes may carry the same text.
        rule.onNode(androidx.compose.ui.test.hasClickAction() and hasText("Unhide")).performClick()
        // Unhiding rewrites the setting, so no chat stays hidden for this user.
        app.until(10_000) { app.docs("users/$aliceUid/privateChatSettings").none { it["hidden"] == true } }

        signIn(bob)
        app.type("chats_search_input", channel.dropLast(1))
        app.waitForText("Public channels")
        app.tapText(channel)
        app.waitForText("Boats leave at noon")
        app.tap("conv_join_button")
        // Looks up the channel's id by title each time, then waits until Bob is among its members.
        app.until(10_000) { bobUid in (app.doc("chats/${app.docs("chats").first { it["title"] == channel }["id"]}")!!["memberUids"] as List<*>) }
        val stored = app.docs("chats").first { it["title"] == channel }
        // Opening the channel counts at least one view.
        assertTrue((stored["channelViewsCount"] as Number).toLong() >= 1)
        assertEquals(true, stored["publicVisible"])
    }

    @Test
    fun jobs8and14_groupInviteByQrScanner_channelInviteByLink() {
        val alice = user("Eve")
        val bob = user("Finn")
        val carol = user("Gus")
        val channel = AppUnderTest.unique("Tides")
        app.launch()
        val bobUid = signIn(bob, switching = false)
        signIn(alice)
        newGroup("Climbers", bob.second)
        val group = chatWith(bobUid)
        back()
        app.tap("chats_new_chat_fab")
        app.tapText("Channel")
        app.type("new_chat_title_input", channel)
        app.type("new_chat_handle_input", channel.lowercase())
        app.tap("new_chat_create_channel_button")
        banner("Channel created.")
        val stored = app.docs("chats").first { it["title"] == channel }
        // A new channel is public, lets only admins post and stores the handle as typed.
        assertEquals(listOf(true, true, channel.lowercase()), listOf(stored["publicVisible"], stored["adminOnlyPosting"], stored["channelHandle"]))

        // A group's invite scanned asks to join; a public channel's invite link joins at once.
        val carolUid = signIn(carol)
        app.tap("chats_qr_button")
        // A URI the app does not recognise is refused with a banner, and no request is made.
        app.type("manual_qr_uri_input", "dlchat://nothing")
        app.tap("submit_manual_qr_button")
        banner("QR code not recognised.")
        app.tap("chats_qr_button")
        app.type("manual_qr_uri_input", QrCodeUtils.buildInviteUri(group["inviteCode"] as String, group["id"] as String))
        app.tap("submit_manual_qr_button")
        // Scanning a group's invite only adds Carol to the group's join requests.
        app.until(10_000) { carolUid in (app.doc("chats/${group["id"]}")!!["joinRequestUids"] as List<*>) }

        // Closing the activity first lets the next launch start a new one with the invite link
        // intent.
        app.scenario.close()
        val link = QrCodeUtils.buildInviteUri(stored["inviteCode"] as String, stored["id"] as String)
        // Relaunches signed in as Carol with a view intent carrying the channel's link, aimed at
        // MainActivity.
        app.launch(signedOut = false, intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(app.app, "com.example.MainActivity"))
        app.awaitShell()
        // A public channel's link adds Carol as a member right away, and as an ordinary member she
        // sees the admin-only notice.
        app.until(15_000) { carolUid in (app.doc("chats/${stored["id"]}")!!["memberUids"] as List<*>) }
        app.waitForText("Only admins can post in this channel.")
    }
}
