/*
 * Drives SupportRepository on a fresh Firestore through a ticket's life and the help-article
 * catalogue. signInTestAccount switches between acting as customer and as agent. The role passed
 * to staff calls decides permission: USER fails and SUPPORT_AGENT succeeds. The customer must see
 * the status changes caused by staff actions, while internal notes stay out of the message thread
 * they read.
 */
package com.example.data.repository

import com.example.data.model.DlStaffRole
import com.example.data.model.SupportCategory
import com.example.data.model.SupportPriority
import com.example.data.model.SupportTicketStatus
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportRepositoryTest {
    private val repo = SupportRepository(FirebaseFirestore.getInstance("support-${UUID.randomUUID()}"))

    @Test
    fun ticketIsAnsweredByStaffWithAnInternalNoteItsUserDoesNotSee() = runBlocking {
        val user = signInTestAccount("customer@mail.example")
        val category = SupportCategory.OTP_LOGIN
        // With the last flag false, creation fails. With true, the same kind of ticket is
        // accepted.
        assertTrue(repo.createTicket("Ana", "ana@mail.example", category, "Hi", "Cannot log in", SupportPriority.NORMAL, false).isFailure)
        val ticketId = repo.createTicket("Ana", "ana@mail.example", category, "Login fails", "The code never arrives", SupportPriority.NORMAL, true).getOrThrow()
        val ticket = repo.observeTickets(user, false).first().single()
        assertEquals(ticketId, ticket.id)
        assertEquals("OPEN", ticket.status)

        // From here the calls run as the agent. Passing null and true lists every ticket, not one
        // user's.
        signInTestAccount("agent@mail.example")
        assertEquals(listOf(ticketId), repo.observeTickets(null, true).first().map { it.id })
        // A staff reply moves the ticket to WAITING_ON_USER, as the customer sees below.
        repo.sendTicketMessage(ticket, "Agent", "Please retry now", asSupportStaff = true).getOrThrow()
        assertTrue(repo.addInternalNote(ticketId, "Agent", "Carrier delay on +94", DlStaffRole.USER).isFailure)
        repo.addInternalNote(ticketId, "Agent", "Carrier delay on +94", DlStaffRole.SUPPORT_AGENT).getOrThrow()
        // Only the named fields change, and the status stays as the reply left it.
        repo.updateTicketMetadata(ticketId, priority = SupportPriority.HIGH, assignedAgentName = "Agent").getOrThrow()

        // Back as the customer to read what staff left.
        signInTestAccount("customer@mail.example")
        val answered = repo.observeTickets(user, false).first().single()
        assertEquals("WAITING_ON_USER", answered.status)
        assertEquals("Agent", answered.assignedAgentName)
        val messages = repo.observeTicketMessages(ticketId).first()
        assertEquals(listOf("USER", "SUPPORT_AGENT"), messages.map { it.senderRole })
        // The note text appears only through observeInternalNotes, never among thread messages.
        assertTrue(messages.none { it.body.contains("Carrier") })
        assertEquals("Carrier delay on +94", repo.observeInternalNotes(ticketId).first().single().note)

        repo.updateTicketMetadata(ticketId, status = SupportTicketStatus.RESOLVED).getOrThrow()
        assertEquals(SupportTicketStatus.RESOLVED.name, repo.observeTickets(user, false).first().single().status)
    }

    @Test
    fun unpublishedHelpArticlesAreForStaffOnly() = runBlocking {
        signInTestAccount("agent@mail.example")
        val category = SupportCategory.OTP_LOGIN
        // A USER role may not write articles, whatever the publish flag.
        assertTrue(repo.upsertHelpArticle(null, category, "Draft", "s", "b", false, DlStaffRole.USER).isFailure)
        repo.upsertHelpArticle(null, category, "Resetting your PIN", "How to", "Open settings", true, DlStaffRole.SUPPORT_AGENT).getOrThrow()
        repo.upsertHelpArticle(null, category, "Upcoming feature", "Soon", "Draft", false, DlStaffRole.SUPPORT_AGENT).getOrThrow()

        // Stored articles come first, the built-in ones follow.
        val builtIn = SupportRepository.builtInHelpArticles.map { it.title }
        // The unpublished draft is hidden from USER, while agents see both stored articles plus
        // the built-ins.
        assertEquals(listOf("Resetting your PIN") + builtIn, repo.observeHelpArticles(DlStaffRole.USER.name).first().map { it.title })
        assertEquals(2 + builtIn.size, repo.observeHelpArticles(DlStaffRole.SUPPORT_AGENT.name).first().size)
        // Keywords come from the title, lowercased and split on spaces: "Resetting your PIN" gives
        // resetting, your, pin.
        assertEquals(listOf("resetting", "your", "pin"), repo.observeHelpArticles(DlStaffRole.USER.name).first().first().keywords)
    }
}
