/*
 * Drives group administration, invite links, join requests, disappearing messages, JSON export,
 * topics, events, AI tools and message reports through MainActivity's Compose UI under
 * Robolectric. Each test makes users with AppUnderTest.user, switches between them with signIn,
 * and after each UI step polls the chat documents until the expected field changes. newGroup
 * creates a group from the signed-in user and returns its chat id, which later steps use to read
 * chats/id and its subcollections. Status banners cover the bottom of the screen, so the helpers
 * wait for them to go before the next tap.
 */
package com.example.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.AppUnderTest
import com.example.core.QrCodeUtils
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 11-13 and 32 (AI tools in a chat, chat info and administration, topics and events, reports) from MainActivity. */
@RunWith(RobolectricTestRunner::class)
// Not wider than 320dp: wider, a text field in a dialog never lets Compose idle under Robolectric.
@Config(qualifiers = "w320dp-h2000dp")
class ChatInfoJobsTest {
    /**
     * Empty compose rule: AppUnderTest launches MainActivity itself, so the rule is attached to
     * whatever activity launch starts.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = AppUnderTest(rule)

    @After
    fun closeApp() = app.close()

    private fun user(name: String) = AppUnderTest.user(name)
    /**
     * Passes straight to AppUnderTest.signIn and returns its uid; the first call in each test
     * passes switching = false.
     */
    private fun signIn(who: Pair<String, String>, switching: Boolean = true) = app.signIn(who, switching)

    /**
     * Creates a group titled [title] with [member] and returns the id of the first stored chat
     * with that title.
     */
    private fun newGroup(title: String, member: String): String {
        app.tap("chats_new_chat_fab")
        app.tapText("Group")
        app.type("new_chat_title_input", title)
        // The search box holds the name without its last character, so tapping the full name next
        // matches the result row only.
        app.type("new_chat_search_input", member.dropLast(1))
        app.tapText(member)
        app.tap("new_chat_create_group_button")
        banner("Group created.")
        app.waitFor("conv_input")
        return app.docs("chats").first { it["title"] == title }["id"] as String
    }

    /** Waits for the status banner [text] to show and go, so it covers no button. */
    private fun banner(text: String) {
        app.waitForText(text)
        // Polls until the banner text is gone, so the next tap is not covered by it.
        until { !app.shows(text) }
    }


    private fun open(title: String) {
        app.tapText(title)
        app.waitFor("conv_input")
    }

    private fun send(chatId: String, text: String) {
        app.noBanner()
        app.type("conv_input", text)
        app.tap("conv_send_button")
        // Waits until a stored message in the chat has this text, so later checks on messages do
        // not race the write.
        until { app.docs("chats/$chatId/messages").any { it["text"] == text } }
    }

    private fun fill(label: String, value: String) {
        app.waitForText(label)
        // Matches the field by its label with substring = true, so a label with extra text around
        // it still finds the field.
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(value)
        rule.waitForIdle()
    }

    private fun chat(id: String) = app.doc("chats/$id")!!
    /**
     * Reads a list field of the chat, or an empty list if the field is missing or not a list, so
     * membership checks work before the field is first written.
     */
    private fun list(id: String, field: String) = chat(id)[field] as? List<*> ?: emptyList<Any>()
    /**
     * Uses AppUnderTest's default timeout, only passing the check.
     */
    private fun until(check: () -> Boolean) = app.until(check = check)

    /** Taps [label] in the member row of [uid] in the chat info sheet. */
    private fun memberAction(uid: String, label: String) {
        app.waitFor("info_member_$uid")
        // Limits the click to the label inside this member's row, as each row shows the same
        // action labels.
        rule.onNode(hasText(label, substring = false) and hasAnyAncestor(hasTestTag("info_member_$uid"))).performClick()
        rule.waitForIdle()
    }

    private fun messageAction(text: String, action: String) {
        app.waitForText(text, substring = false)
        rule.onAllNodesWithText(text)[0].performClick()
        app.tap(action)
    }

    @Test
    fun job12_adminAddsPromotesLimitsPostingAndRemoves() {
        val ann = user("Ann")
        val ben = user("Ben")
        val cid = user("Cid")
        app.launch()
        val benUid = signIn(ben, switching = false)
        val cidUid = signIn(cid)
        signIn(ann)
        val chatId = newGroup("Rangers", ben.second)

        app.tap("conv_info_button")
        app.tap("info_add_member")
        // The candidates are every other user the process has made: bring Cid's row into view.
        rule.onNodeWithTag("info_add_member_list").performScrollToNode(hasText(cid.second, substring = true))
        app.tapText(cid.second, substring = true)
        until { cidUid in list(chatId, "memberUids") }
        memberAction(cidUid, "Make admin")
        until { cidUid in list(chatId, "adminUids") }
        app.tap("info_admin_only")
        until { chat(chatId)["adminOnlyPosting"] == true }

        signIn(ben)
        app.tapText("Rangers")
        app.waitForText("Only admins can post in this channel.")
        // With admin-only posting on, a non-admin gets no message input at all, so no node carries
        // the conv_input tag.
        assertTrue(rule.onAllNodes(hasTestTag("conv_input")).fetchSemanticsNodes().isEmpty())

        signIn(ann)
        open("Rangers")
        app.tap("conv_info_button")
        memberAction(cidUid, "Remove")
        until { cidUid !in list(chatId, "memberUids") }
        // Removing one member leaves the others in place.
        assertTrue(benUid in list(chatId, "memberUids"))
    }

    @Test
    fun job12_rotatedInviteStopsOldLink_requestApproved_timerSet_chatExported() {
        val ann = user("Ann")
        val ben = user("Ben")
        val dan = user("Dan")
        app.launch()
        signIn(ben, switching = false)
        val danUid = signIn(dan)
        signIn(ann)
        val chatId = newGroup("Hikers", ben.second)
        send(chatId, "Trail at dawn")
        send(chatId, "Bring water")

        app.tap("conv_info_button")
        // Builds the link from the stored invite code the same way the app does, so the text can
        // be matched on screen.
        val oldLink = QrCodeUtils.buildInviteUri(chat(chatId)["inviteCode"] as String, chatId)
        app.waitForText(oldLink)
        app.tap("info_invite_rotate")
        // Rotation writes a new inviteCode; the test polls until the built link differs from the
        // old one.
        until { QrCodeUtils.buildInviteUri(chat(chatId)["inviteCode"] as String, chatId) != oldLink }
        val newLink = QrCodeUtils.buildInviteUri(chat(chatId)["inviteCode"] as String, chatId)
        app.waitForText(newLink)

        app.tap("info_timer_86400")
        // The stored value may be any Number type, so it is widened to Long before comparing with
        // 86_400 seconds.
        until { (chat(chatId)["disappearingSeconds"] as Number).toLong() == 86_400L }

        val exported = ByteArrayOutputStream()
        val target = Uri.parse("content://com.example.test.documents/hikers.json")
        // Routes writes to this content URI into the in-memory stream, so the export can be read
        // back without a real documents provider.
        shadowOf(app.app.contentResolver).registerOutputStream(target, exported)
        app.tap("info_export_json")
        app.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Pulls started activities one by one until the create-document picker, skipping any
            // other activity started before it.
            val picker = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
            // Answers the picker with RESULT_OK and the registered URI, so the app writes its
            // export there.
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        }
        until { exported.size() > 0 }
        val json = JSONObject(exported.toString(Charsets.UTF_8.name()))
        // Collects the text of each exported message in array order; the assert below expects them
        // in the order they were sent.
        val texts = (0 until json.getJSONArray("messages").length()).map { json.getJSONArray("messages").getJSONObject(it).getString("text") }
        assertEquals(listOf("Trail at dawn", "Bring water"), texts)
        assertEquals("Hikers", json.getString("title"))

        signIn(dan)
        // ML Kit starts from its library manifest's provider, which Robolectric does not merge.
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(app.app)
        app.tap("chats_qr_button")
        app.type("manual_qr_uri_input", oldLink)
        app.tap("submit_manual_qr_button")
        // The old link carries the replaced code, so scanning it is refused and no join request is
        // stored.
        app.waitForText("Invite code does not match or has been rotated.")
        assertFalse(danUid in list(chatId, "joinRequestUids"))
        app.tap("chats_qr_button")
        app.type("manual_qr_uri_input", newLink)
        app.tap("submit_manual_qr_button")
        // The current link does not add Dan directly; it only puts Dan on the chat's
        // joinRequestUids.
        app.waitForText("Join request sent.")
        until { danUid in list(chatId, "joinRequestUids") }

        signIn(ann)
        open("Hikers")
        app.tap("conv_info_button")
        app.waitForText(dan.second, substring = false)
        // Only one pending request exists, so the single Approve icon is Dan's.
        rule.onNode(hasContentDescription("Approve")).performClick()
        // Approval must both add Dan to the members and take Dan off the request list.
        until { danUid in list(chatId, "memberUids") && danUid !in list(chatId, "joinRequestUids") }
    }

    @Test
    fun job13_topicCreatedAndPostedIn_eventCreatedAndRsvpd() {
        val ann = user("Ann")
        val ben = user("Ben")
        app.launch()
        val benUid = signIn(ben, switching = false)
        signIn(ann)
        val chatId = newGroup("Forum", ben.second)

        app.tap("conv_info_button")
        app.tap("info_topics")
        fill("New topic", "Gear")
        // Several nodes may read "Add"; requiring a text-field sibling picks the button next to
        // the topic field.
        rule.onNode(hasText("Add", substring = false) and hasAnySibling(hasSetTextAction())).performClick()
        until { app.docs("chats/$chatId/topics").any { it["title"] == "Gear" } }
        val topicId = app.docs("chats/$chatId/topics").first { it["title"] == "Gear" }["id"]
        // Tapping the topic chip makes it the current topic, so the next message sent carries its
        // topicId.
        app.tapText("💬 Gear")
        app.tap("info_close")
        send(chatId, "Boots or shoes?")
        assertEquals(topicId, app.docs("chats/$chatId/messages").first { it["text"] == "Boots or shoes?" }["topicId"])
        // Posting in a topic raises its messageCount; one post gives 1.
        assertEquals(1L, (app.doc("chats/$chatId/topics/$topicId")!!["messageCount"] as Number).toLong())

        app.tap("conv_info_button")
        app.tap("info_events")
        fill("Event title", "Meetup")
        fill("Details", "At the gate")
        app.tapText("Schedule")
        until { app.docs("chats/$chatId/events").any { it["title"] == "Meetup" } }

        signIn(ben)
        open("Forum")
        app.tap("conv_info_button")
        app.tap("info_events")
        app.tapText("RSVP")
        // The count reads 2 after Ben's RSVP, so one RSVP was already recorded for the event
        // before it.
        app.waitForText("2 going")
        assertTrue(benUid in (app.docs("chats/$chatId/events").first { it["title"] == "Meetup" }["rsvpUids"] as List<*>))
    }

    @Test
    fun job11_chatSummarisedMessageTranslated_job32_messageReported() {
        val ann = user("Ann")
        val ben = user("Ben")
        app.launch()
        signIn(ben, switching = false)
        val annUid = signIn(ann)
        val chatId = newGroup("Study", ben.second)
        send(chatId, "The exam moved to Friday.")
        send(chatId, "Library opens at nine.")
        app.waitForText("Library opens at nine.", substring = false)

        rule.onNode(hasContentDescription("AI tools")).performClick()
        app.tap("ai_summarize")
        app.waitFor("ai_summary_result")
        // The summary lists each message as sender name, colon, then the text.
        assertTrue(app.shows("${ann.second}: The exam moved to Friday."))
        app.tap("ai_close")
        messageAction("Library opens at nine.", "msg_act_ai")
        app.tap("ai_translate_Sinhala")
        // The translated text is the original prefixed with the chosen language in brackets.
        app.waitForText("[Sinhala] Library opens at nine.")
        app.tap("ai_close")

        signIn(ben)
        open("Study")
        messageAction("Library opens at nine.", "msg_act_report")
        app.tap("report_submit")
        // A report with no reason is refused, so the menu is opened again for a second attempt.
        app.waitForText("Please provide a brief reason (3+ chars).")
        messageAction("Library opens at nine.", "msg_act_report")
        app.tap("report_category_SCAM")
        app.type("report_reason", "He keeps asking for my otp code")
        app.tap("report_submit")
        app.waitForText("Report submitted (high risk human review).")
        val messageId = app.docs("chats/$chatId/messages").first { it["text"] == "Library opens at nine." }["id"]
        // The report is found by the message's stored id, so it ties to this message and not just
        // to its text.
        val report = app.docs("reports").single { it["messageId"] == messageId }
        assertEquals(annUid, report["targetUid"])
        assertEquals("MESSAGE", report["targetType"])
        assertEquals("SCAM", report["category"])
        assertEquals("HIGH_RISK_HUMAN_REVIEW", report["triageLabel"])
        // The stored severity score for this SCAM report with this reason is checked as an exact
        // value, widened to Long first.
        assertEquals(87L, (report["severityScore"] as Number).toLong())
        assertEquals("Library opens at nine.", report["evidenceSnippet"])
        // A high-risk report opens a moderation case at once, and the report stores that case's
        // id.
        assertTrue(app.docs("moderationCases").any { it["id"] == report["caseId"] })
    }
}
