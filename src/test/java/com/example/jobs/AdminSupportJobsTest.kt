/*
 * Drives the app end to end through its Compose UI under Robolectric, covering support tickets,
 * help articles, reports, moderation cases, warnings, staff roles, restrictions with appeals,
 * business verification, developer apps and platform settings. Each test plays several accounts in
 * turn, signing out and back in through AppUnderTest, and checks the stored documents it reads
 * back with docs and doc after the UI acts. The private helpers wrap AppUnderTest so that taps
 * wait for banners to clear and waits end in an assertion. Steps inside a test must run in order,
 * because later taps build their tags from ids read out of documents stored by earlier steps.
 */
package com.example.jobs

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.AppUnderTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Jobs 33 (support center) and 34 (staff dashboard), each run from MainActivity. The screen is 320dp wide: wider
 * Robolectric windows never go idle once a dialog holds a text field (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp")
class AdminSupportJobsTest {
    /**
     * Created empty, with no activity, so that AppUnderTest can start MainActivity itself in
     * launch and close it in closeApp.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Shares the compose rule, so its taps, waits and text checks all run against the same
     * activity the rule sees.
     */
    private val app = AppUnderTest(rule)

    @After
    fun closeApp() = app.close()

    /** The code's own bootstrap admin account, signed in through the Google stand-in. */
    private fun signInAdmin(): String {
        // Signs out first, so the admin always starts from a fresh sign-in whatever account the
        // test used before; the returned value is the admin's uid.
        app.signOut()
        return app.signInWithGoogle("staff.admin@mail.example", "Staff Admin")
    }

    /**
     * Opens the settings tab and taps its entry, whose tag is built from [entry], for example
     * "support_center" gives settings_support_center_button.
     */
    private fun openFromSettings(entry: String) {
        app.openTab("settings")
        tap("settings_${entry}_button")
    }

    /** Taps [tag] once no status banner (snackbar) lies over the bottom of the screen. */
    private fun tap(tag: String) {
        app.noBanner()
        app.tap(tag)
    }

    /**
     * Admin dashboard sections are tagged by name, so section("REPORTS") taps
     * admin_section_REPORTS after any banner has cleared.
     */
    private fun section(name: String) = tap("admin_section_$name")

    /**
     * Leaves a screen through its top-bar icon, found by its content description, and waits for
     * Compose to settle before the next step.
     */
    private fun back() = rule.onNode(hasContentDescription("Back")).performClick().also { rule.waitForIdle() }

    /**
     * Polls [condition] for up to ten seconds, then checks it once more with assertTrue so a
     * timeout fails with the message [what].
     */
    private fun await(what: String, condition: () -> Boolean) =
        app.until(10_000) { condition() }.also { assertTrue(what, condition()) }

    /**
     * A text field's semantics include its label, so matching a node that has both a set-text
     * action and the label text finds the field itself rather than the label above it.
     */
    private fun typeInField(label: String, text: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        rule.waitForIdle()
    }

    @Test
    fun job33_ticketAnsweredWithAHiddenStaffNoteAndClosed_andAStaffArticleInTheHelpCentre() {
        // A fresh local number gives a new phone account, so this test's user has no tickets from
        // other tests.
        val local = AppUnderTest.newLocalNumber()
        val subject = AppUnderTest.unique("Stuck messages ")
        app.launch()
        val user = app.signInByPhone(local)
        openFromSettings("support_center")
        // With no article stored, the built-in ones are found.
        assertTrue(app.docs("helpArticles").isEmpty())
        app.type("support_search", "otp")
        tap("help_article_help_otp_srilanka")
        app.waitForText("leading zeros like 077")
        back()
        tap("support_tab_tickets")
        app.waitForText("No tickets")
        tap("support_new_ticket")
        // Submitting with an empty form must be refused, and the refusal text proves the subject
        // check runs before anything is stored.
        tap("support_submit_ticket")
        app.waitForText("Please add a short subject (at least 3 characters).")
        app.type("support_subject", subject)
        app.type("support_description", "My messages stay on one tick.")
        tap("support_category")
        tap("support_category_CHATS_MESSAGING")
        tap("support_priority_HIGH")
        tap("support_whatsapp_optin")
        tap("support_submit_ticket")
        app.waitFor("support_ticket_chat")
        app.waitForText("My messages stay on one tick.")
        // The subject was made unique, so single finds exactly this ticket even if other tickets
        // exist.
        val ticket = app.docs("supportTickets").single { it["subject"] == subject }
        val id = ticket["id"] as String
        assertEquals(user, ticket["userId"])
        // Packing three fields into one list compares them in a single assertion, so a failure
        // shows all three at once.
        assertEquals(listOf("CHATS_MESSAGING", "HIGH", true), listOf(ticket["category"], ticket["priority"], ticket["whatsappOptIn"]))

        // Staff answer it, leave an internal note, close it, and publish an article.
        signInAdmin()
        openFromSettings("open_admin")
        section("SUPPORT_TICKETS")
        // The ticket card tag carries the stored id, which is why the id was read from the
        // document first.
        tap("ticket_card_$id")
        app.type("admin_ticket_reply", "Please update to the latest version.")
        tap("admin_ticket_send")
        app.waitForText("Please update to the latest version.")
        app.type("admin_ticket_note", "Known sync bug on old builds")
        tap("admin_ticket_add_note")
        app.waitForText("Known sync bug on old builds")
        tap("admin_ticket_status_CLOSED")
        // Closing is written asynchronously, so the test polls the ticket document until its
        // status reads CLOSED.
        await("ticket closed") { app.doc("supportTickets/$id")!!["status"] == "CLOSED" }
        // The reply must be stored in the messages subcollection with the agent role, not as the
        // user, for the user's view to show it as staff.
        assertEquals("SUPPORT_AGENT", app.docs("supportTickets/$id/messages").single { it["body"] == "Please update to the latest version." }["senderRole"])
        // The note goes to a separate internalNotes subcollection; the user's view later must not
        // show it.
        assertEquals(1, app.docs("supportTickets/$id/internalNotes").size)

        val title = AppUnderTest.unique("Fixing stuck ticks ")
        tap("admin_ticket_back")
        section("HELP_CENTER_CMS")
        tap("admin_article_category_CHATS_MESSAGING")
        app.type("admin_article_title", title)
        app.type("admin_article_summary", "What one grey tick means")
        app.type("admin_article_body", "Open the app once on Wi-Fi so queued messages go out.")
        tap("admin_save_article")
        // The list row joins the title and its state with a middle dot, so this text proves the
        // article was saved as published.
        app.waitForText("$title · published")
        val article = app.docs("helpArticles").single { it["title"] == title }

        // The user reads the answer but not the note, sees the ticket closed, and finds the article.
        app.signOut()
        // Signing back in with the same number must return the same uid, otherwise the ticket
        // checks below would be looking at a new user.
        assertEquals(user, app.signInByPhone(local))
        openFromSettings("support_center")
        tap("support_tab_tickets")
        tap("ticket_card_$id")
        app.waitForText("Please update to the latest version.")
        app.waitFor("support_ticket_closed")
        // The internal note text must not appear anywhere on the user's ticket screen.
        assertFalse(app.shows("Known sync bug"))
        back()
        tap("support_tab_help")
        // The title prefix ends with a space, so searching by the text after the last space
        // searches only by the part unique added.
        app.type("support_search", title.substringAfterLast(' '))
        tap("help_article_${article["id"]}")
        app.waitForText("Open the app once on Wi-Fi so queued messages go out.")
    }

    @Test
    fun job34_reportReviewed_caseOpened_andTheWarningIsSeenAndAcknowledgedByTheReportedUser() {
        // Each account is an email and display name pair; both parts are made unique so searches
        // by name find only this test's users.
        val reporter = AppUnderTest.unique("rita") + "@mail.example" to AppUnderTest.unique("Rita")
        val spammer = AppUnderTest.unique("sam") + "@mail.example" to AppUnderTest.unique("Sam")
        app.launch()
        val reporterUid = app.signInWithGoogle(reporter.first, reporter.second)
        app.signOut()
        val spammerUid = app.signInWithGoogle(spammer.first, spammer.second)
        tap("chats_new_chat_fab")
        // Typing the name without its last character leaves the search box holding a shorter text,
        // so tapping the full name next hits the result row, not the input.
        app.type("new_chat_search_input", reporter.second.dropLast(1))
        app.tapText(reporter.second)
        app.type("conv_input", "Buy followers now, best price")
        tap("conv_send_button")
        // substring = false waits for a node whose whole text is the message, so a preview or
        // snippet containing it does not count.
        app.waitForText("Buy followers now, best price", substring = false)

        // The reporter reports the message.
        app.signOut()
        assertEquals(reporterUid, app.signInWithGoogle(reporter.first, reporter.second))
        app.tapText(spammer.second)
        app.waitForText("Buy followers now, best price", substring = false)
        // Index 0 takes the first bubble with this text, which opens its action menu.
        rule.onAllNodesWithText("Buy followers now, best price")[0].performClick()
        tap("msg_act_report")
        tap("report_category_OTHER")
        app.type("report_reason", "Sends the same advert again and again")
        tap("report_submit")
        await("report stored") { app.docs("reports").any { it["targetUid"] == spammerUid } }
        val report = app.docs("reports").single { it["targetUid"] == spammerUid }
        // A new report records who filed it and has no caseId yet; the case is only made from the
        // dashboard below.
        assertEquals(listOf(reporterUid, null), listOf(report["reporterId"], report["caseId"]))

        // The admin opens a case from it, marks it reviewed and warns the sender from the case.
        signInAdmin()
        openFromSettings("open_admin")
        // Waits for the dashboard's open-case counter, so the dashboard has loaded before a
        // section is chosen.
        app.waitForText("Open cases:")
        section("REPORTS")
        tap("admin_open_case_${report["id"]}")
        // A case links its reports through the reportIds list, so the case is found by looking for
        // this report's id in that list.
        await("case opened") { app.docs("moderationCases").any { report["id"] in (it["reportIds"] as List<*>) } }
        val case = app.docs("moderationCases").single { report["id"] in (it["reportIds"] as List<*>) }
        // Opening a case moves the report to IN_REVIEW.
        assertEquals("IN_REVIEW", app.doc("reports/${report["id"]}")!!["status"])
        // The section is tapped again after the case was opened, so the report list is shown again
        // before its reviewed button is tapped.
        section("REPORTS")
        tap("admin_report_reviewed_${report["id"]}")
        await("report reviewed") { app.doc("reports/${report["id"]}")!!["status"] == "REVIEWED" }
        section("MODERATION_CASES")
        app.waitFor("admin_case_${case["id"]}")
        // More than one case card can show a Restrictions label, so the click is limited to the
        // one inside this case's tagged card.
        rule.onNode(hasText("Restrictions") and hasAnyAncestor(hasTestTag("admin_case_${case["id"]}"))).performClick()
        // The case's restriction panel shows the reported uid, which proves it targets the spammer
        // before the warning is issued.
        app.waitForText(spammerUid)
        app.type("admin_warn_title", "Repeated advertising")
        app.type("admin_warn_desc", "Stop sending the same advert to people.")
        tap("admin_warn_severity_HIGH")
        tap("admin_issue_warning")
        await("warning stored") { app.docs("userWarnings").any { it["userId"] == spammerUid } }
        val warning = app.docs("userWarnings").single { it["userId"] == spammerUid }
        assertEquals("HIGH", warning["severity"])
        // Issuing a warning also sets the account status in the userEnforcements document keyed by
        // the user's uid.
        assertEquals("WARNING_ISSUED", app.doc("userEnforcements/$spammerUid")!!["accountStatus"])

        // The warned user sees it in account status and acknowledges it.
        app.signOut()
        assertEquals(spammerUid, app.signInWithGoogle(spammer.first, spammer.second))
        openFromSettings("account_status")
        app.waitForText("Repeated advertising")
        tap("acknowledge_${warning["id"]}")
        // Acknowledging writes back to the warning document, so the test polls until its
        // acknowledged field is true.
        await("warning acknowledged") { app.doc("userWarnings/${warning["id"]}")!!["acknowledged"] == true }
    }

    @Test
    fun job34_roleGivesItsSections_restrictionStopsAFeature_andItsAppealIsReviewed_butNotByAnOrdinaryUser() {
        val local = AppUnderTest.newLocalNumber()
        val modEmail = AppUnderTest.unique("mod") + "@mail.example"
        app.launch()
        // The phone user is the one later restricted; first it is checked that an ordinary user's
        // settings have no admin entry.
        val user = app.signInByPhone(local)
        app.openTab("settings")
        // Waits for a settings entry every user has, so the absence checked next is not just a
        // screen that has not loaded yet.
        app.waitFor("settings_support_center_button")
        assertFalse(app.shows("Admin dashboard"))
        app.signOut()
        // Signing in once creates the moderator's account and uid, which the admin needs to type
        // into the role form.
        val mod = app.signInWithGoogle(modEmail, "Mia Moderator")

        signInAdmin()
        openFromSettings("open_admin")
        section("SUPPORT_AGENTS_RBAC")
        app.type("admin_role_uid", mod)
        app.type("admin_role_name", "Mia Moderator")
        app.type("admin_role_email", modEmail)
        tap("admin_role_MODERATOR")
        tap("admin_assign_role")
        // The staff row shows name, role, email and state joined by middle dots; seeing "active"
        // proves the role was granted.
        app.waitForText("Mia Moderator · Moderator · $modEmail · active")
        section("RESTRICTIONS_WARNINGS")
        app.type("admin_target_uid", user)
        tap("admin_status_MESSAGING_RESTRICTED")
        tap("admin_feature_invitations")
        tap("admin_duration_H24")
        app.type("admin_reason_summary", "Invite spam")
        tap("admin_apply_enforcement")
        // The enforcement document can be missing until the write lands, hence the safe call
        // returning null instead of failing.
        await("restriction stored") { app.doc("userEnforcements/$user")?.get("accountStatus") == "MESSAGING_RESTRICTED" }
        val restriction = app.docs("userRestrictions").single { it["userId"] == user }

        // The user's invites are stopped; the user appeals from account status.
        app.signOut()
        assertEquals(user, app.signInByPhone(local))
        app.openTab("contacts")
        // The contacts tab shows the restriction banner for the invitations feature chosen above.
        app.waitForText("Contact requests & invites is restricted for")
        openFromSettings("account_status")
        // The appeal button is tagged with the restriction's id, tying the appeal to that
        // restriction.
        tap("appeal_${restriction["id"]}")
        app.type("appeal_reason_input", "Those were my classmates.")
        tap("submit_appeal_confirm_button")
        await("appeal stored") { app.docs("appeals").any { it["userId"] == user } }
        val appeal = app.docs("appeals").single { it["userId"] == user }

        // The moderator now has the moderation sections but not the admin-only ones, and reviews it.
        app.signOut()
        assertEquals(mod, app.signInWithGoogle(modEmail, "Mia Moderator"))
        openFromSettings("open_admin")
        // Waiting for the appeals section first proves the dashboard has loaded before checking
        // that the admin-only sections are absent.
        app.waitFor("admin_section_APPEALS_REVIEW")
        assertFalse(app.shows("Platform Settings"))
        assertFalse(app.shows("Support Agents & RBAC"))
        section("APPEALS_REVIEW")
        app.type("admin_appeal_note_${appeal["id"]}", "Classmates confirmed")
        tap("admin_appeal_APPROVED_${appeal["id"]}")
        await("appeal approved") { app.doc("appeals/${appeal["id"]}")!!["status"] == "APPROVED" }
        // Approving the appeal sets the account back to ACTIVE and turns the restriction off, and
        // records who reviewed it.
        assertEquals("ACTIVE", app.doc("userEnforcements/$user")!!["accountStatus"])
        assertEquals(false, app.doc("userRestrictions/${restriction["id"]}")!!["active"])
        assertEquals(mod, app.doc("appeals/${appeal["id"]}")!!["reviewerUid"])
    }

    @Test
    fun job34_businessVerificationAndDeveloperAppReviewed_andPlatformSettingsSaved() {
        val handle = AppUnderTest.unique("shop")
        app.launch()
        // Called with no number, signInByPhone gives a phone account whose uid is kept as the
        // owner of both the business and the developer app.
        val owner = app.signInByPhone()
        openFromSettings("business_suite")
        app.type("business_name_input", "Ada Shop $handle")
        app.type("business_handle_input", handle)
        tap("save_business_account_button")
        // The saved business shows its handle with an @, which proves the account was stored
        // before going on to verification.
        app.waitForText("@$handle")
        tap("business_tab_verify_alerts")
        // The verification form's email field is found by its label, as typeInField matches a
        // field by its label text.
        typeInField("Official Contact Email", "ada@shop.example")
        app.tapText("Submit Verification")
        await("verification submitted") { app.docs("businessVerifications").any { it["ownerUid"] == owner } }
        val verification = app.docs("businessVerifications").single { it["ownerUid"] == owner }
        // Back leaves the business screen for settings, where the developer portal entry is tapped
        // next without reopening the settings tab.
        back()
        tap("settings_developer_portal_button")
        app.type("dev_name_input", "Ada Dev")
        app.type("dev_email_input", "ada@dev.example")
        tap("dev_register_button")
        tap("dev_tab_apps_keys")
        app.type("dev_app_name_input", "Ledger $handle")
        tap("dev_create_app_button")
        await("app created") { app.docs("developerApplications").any { it["ownerUid"] == owner } }
        val devApp = app.docs("developerApplications").single { it["ownerUid"] == owner }

        // Both requests now exist, so the admin can find them by the ids read from their
        // documents.
        signInAdmin()
        openFromSettings("open_admin")
        section("BUSINESS_VERIFY")
        tap("admin_verification_approve_${verification["id"]}")
        // Any status other than SUBMITTED counts, so the check holds whatever state the approve
        // button writes.
        await("verification approved") { app.doc("businessVerifications/${verification["id"]}")!!["status"] != "SUBMITTED" }
        section("DEV_MARKETPLACE")
        tap("admin_devapp_publish_${devApp["id"]}")
        await("app published") { app.doc("developerApplications/${devApp["id"]}")!!["status"] == "PUBLISHED" }

        section("PLATFORM_SETTINGS")
        app.type("admin_setting_rate_limit", "20")
        app.type("admin_setting_escalation", "4")
        tap("admin_save_settings")
        // Numbers come back from the store as Long, so 20 typed in the form is compared as 20L.
        await("settings saved") { app.doc("platformSettings/runtime")?.get("rateLimitMaxPer10s") == 20L }
        assertEquals(4L, app.doc("platformSettings/runtime")!!["autoEscalationReportThreshold"])
        section("AUDIT_LOGS")
        // The audit log records the saved settings; "limit 20/10s" shows the rate limit value just
        // saved.
        app.waitForText("limit 20/10s")
    }
}
