/*
 * The support center: help-centre articles with a search, the user's own tickets, a new-ticket
 * form (category, priority, WhatsApp opt-in) and the chat of the open ticket. Everything comes from
 * the v6 coordinator (helpArticlesState, myTicketsState, activeTicketMessagesState) and goes back
 * through it (createSupportTicket, selectTicket, sendSupportMessage).
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.HelpArticle
import com.example.data.model.SupportCategory
import com.example.data.model.SupportPriority
import com.example.data.model.SupportTicket
import com.example.data.model.SupportTicketStatus
import com.example.data.model.UiState
import com.example.ui.components.DlCard
import com.example.ui.components.DlEmptyState
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSearchField
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlTokens
import com.example.ui.theme.LocalDlTokens
import com.example.ui.viewmodel.DlChatViewModel

/** Opens an article: writes it into the shared reading state. */
internal class OpenArticleAction(
    private val article: HelpArticle,
    private val readingArticle: MutableState<HelpArticle?>
) : () -> Unit {
    /**
     * Assigning the shared state is the whole effect. In SupportCenterScreen a non-null
     * readingArticle shows the article reader, but only when no ticket is open and the new-ticket
     * form is not being composed, since those branches are checked first.
     */
    override fun invoke() {
        readingArticle.value = article
    }
}

/** Binds a ticket to a selection callback; invoking it passes the ticket. */
internal class TicketSelectAction(
    private val onSelectTicket: (SupportTicket) -> Unit,
    private val ticket: SupportTicket
) : () -> Unit {
    /**
     * The ticket is captured when the action is built, so each invocation passes that same ticket
     * whatever the list holds later.
     */
    override fun invoke() {
        onSelectTicket(ticket)
    }
}

/** Body of a help-article card: category, title and summary. */
@Composable
internal fun HelpArticleCardContent(article: HelpArticle, tokens: DlTokens) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The article stores its category as a raw value, so it is mapped through
        // SupportCategory.fromRaw to get a label. The same mapping preselects the form category
        // when the reader's help button is pressed.
        Text(SupportCategory.fromRaw(article.category).label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        Text(article.title, style = MaterialTheme.typography.titleSmall, color = tokens.textPrimary)
        // A blank summary leaves out the whole Text, so the card shows no empty line. Non-blank
        // summaries are cut to two lines.
        if (article.summary.isNotBlank()) {
            Text(article.summary, style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary, maxLines = 2)
        }
    }
}

/**
 * Picks one body view in a fixed priority: the open ticket's chat, then the new-ticket form, then
 * the article reader, then the two tab lists. The back arrow unwinds the same states in that order
 * and calls onBack only when none is set.
 */
@Composable
fun SupportCenterScreen(viewModel: DlChatViewModel, onBack: () -> Unit) {
    val tokens = LocalDlTokens.current
    val v6 = viewModel.v6
    val articles by v6.helpArticlesState.collectAsState()
    val tickets by v6.myTicketsState.collectAsState()
    val activeTicketId by v6.activeTicketId.collectAsState()
    val messages by v6.activeTicketMessagesState.collectAsState()
    val profileState by viewModel.myProfileState.collectAsState()
    // While the profile is loading or has failed, myName is the empty string, and that value is
    // what ticket creation and replies receive.
    val myName = ((profileState as? UiState.Success)?.data?.displayName).orEmpty()
    // Tab index 0 is the help centre and 1 is the user's tickets.
    val tab = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val readingArticle = remember { mutableStateOf<HelpArticle?>(null) }
    val composing = remember { mutableStateOf(false) }
    // The category is held here rather than in the form so the article reader can preset it before
    // the form opens. Because it is never reset, a later form starts with the last chosen
    // category.
    val category = remember { mutableStateOf(SupportCategory.GENERAL_INQUIRY) }
    // The ticket is resolved from the loaded list. If activeTicketId is set but not present in
    // tickets, activeTicket is null and another view shows, while back still clears the selection
    // first.
    val activeTicket = tickets.firstOrNull { it.id == activeTicketId }
    // The open ticket is this screen's: leaving the screen closes it.
    DisposableEffect(v6) { onDispose { v6.selectTicket(null) } }

    Column(modifier = Modifier.fillMaxSize().testTag("support_center_screen")) {
        DlTopBar(
            title = stringResource(R.string.support_center_title),
            subtitle = stringResource(R.string.support_center_subtitle),
            onBack = {
                when {
                    // An id that did not resolve to a ticket also lands here, so one back press
                    // clears it before the form or article is closed.
                    activeTicketId != null -> v6.selectTicket(null)
                    composing.value -> composing.value = false
                    readingArticle.value != null -> readingArticle.value = null
                    else -> onBack()
                }
            }
        )
        when {
            activeTicket != null -> SupportTicketChat(viewModel, activeTicket, messages, myName, tokens)
            // onDone runs after creation, so the form closes and the user lands on the tickets tab
            // where the new ticket is listed.
            composing.value -> NewSupportTicketForm(viewModel, myName, category) { composing.value = false; tab.intValue = 1 }
            readingArticle.value != null -> {
                // The branch condition has just found readingArticle.value non-null, and the same
                // value is read here in the same composition.
                val article = readingArticle.value!!
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item {
                        Text(article.title, style = MaterialTheme.typography.titleLarge, color = tokens.textPrimary)
                        Text(article.summary, style = MaterialTheme.typography.bodyMedium, color = tokens.textSecondary)
                        Text(article.bodyMarkdown, modifier = Modifier.testTag("support_article_body"), style = MaterialTheme.typography.bodyMedium, color = tokens.textPrimary)
                    }
                    item {
                        // The button presets the form category from the article, then clears the
                        // reader and opens the form. Clearing readingArticle means a later back
                        // from the form returns to the tab lists, not to the article.
                        DlSecondaryButton(text = stringResource(R.string.support_need_more_help_cta), modifier = Modifier.testTag("support_need_help"), onClick = {
                            category.value = SupportCategory.fromRaw(article.category)
                            readingArticle.value = null
                            composing.value = true
                        })
                    }
                }
            }
            else -> {
                TabRow(selectedTabIndex = tab.intValue) {
                    Tab(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, modifier = Modifier.testTag("support_tab_help"), text = { Text(stringResource(R.string.support_tab_help_center)) })
                    Tab(selected = tab.intValue == 1, onClick = { tab.intValue = 1 }, modifier = Modifier.testTag("support_tab_tickets"), text = { Text(stringResource(R.string.support_tab_my_tickets)) })
                }
                if (tab.intValue == 0) {
                    // The query is trimmed and matched ignoring case against the title, the
                    // summary and each keyword. For example " Refund " becomes "Refund" and
                    // matches a title "refund status". An empty query keeps every article.
                    val q = query.value.trim()
                    val shown = articles.filter { a ->
                        q.isEmpty() || a.title.contains(q, true) || a.summary.contains(q, true) || a.keywords.any { it.contains(q, true) }
                    }
                    // The item renderer is built from the filtered list, so item indices refer to
                    // shown, not to articles.
                    val articleItem = HelpArticleItemContent(shown, tokens, readingArticle)
                    LazyColumn(modifier = Modifier.testTag("support_list"), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        item {
                            DlSearchField(value = query.value, onValueChange = { query.value = it }, placeholder = stringResource(R.string.support_search_placeholder), modifier = Modifier.testTag("support_search"))
                        }
                        // With no matches items gets a count of zero and adds nothing, so the
                        // empty state and the help button are the only rows below the search
                        // field.
                        if (shown.isEmpty()) {
                            item { DlEmptyState(icon = Icons.Filled.HelpOutline, title = stringResource(R.string.support_help_empty_title), subtitle = stringResource(R.string.support_help_empty_sub)) }
                        }
                        // count, key and contentType all derive from the same shown list, so a
                        // given index means the same article in all three.
                        items(
                            count = shown.size,
                            key = SupportCenterItemKey({ it.id }, shown),
                            contentType = SupportCenterItemContentType(SupportCenterNoContentType, shown),
                            itemContent = { index -> articleItem(this, index) }
                        )
                        item {
                            // This entry opens the form without touching category, so it keeps
                            // whatever value was set last.
                            DlSecondaryButton(text = stringResource(R.string.support_need_more_help_cta), modifier = Modifier.testTag("support_need_help"), onClick = { composing.value = true })
                        }
                    }
                } else {
                    // Selecting a ticket only sets the coordinator's active id. The chat appears
                    // once that id is found in tickets, and the id is cleared again by back or
                    // when the screen is disposed.
                    val ticketItem = TicketItemContent(tickets, tokens) { v6.selectTicket(it.id) }
                    LazyColumn(modifier = Modifier.testTag("support_list"), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        item {
                            DlPrimaryButton(text = stringResource(R.string.support_new_ticket_cta), modifier = Modifier.testTag("support_new_ticket"), onClick = { composing.value = true })
                        }
                        if (tickets.isEmpty()) {
                            item { DlEmptyState(icon = Icons.Filled.SupportAgent, title = stringResource(R.string.support_tickets_empty_title), subtitle = stringResource(R.string.support_tickets_empty_sub)) }
                        }
                        // Tickets are keyed by id, so rows keep their identity when the list is
                        // reordered or refreshed.
                        items(
                            count = tickets.size,
                            key = SupportCenterItemKey({ it.id }, tickets),
                            contentType = SupportCenterItemContentType(SupportCenterNoContentType, tickets),
                            itemContent = { index -> ticketItem(this, index) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * FlowRow, used for the priority chips, requires the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NewSupportTicketForm(viewModel: DlChatViewModel, myName: String, category: MutableState<SupportCategory>, onDone: () -> Unit) {
    // These fields live only while the form is in composition. Closing it with back or after
    // creation drops them, so the next form starts empty, while category survives because the
    // caller owns it.
    val subject = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val priority = remember { mutableStateOf(SupportPriority.NORMAL) }
    val whatsappOptIn = remember { mutableStateOf(false) }
    val categoryMenu = remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            DlTextField(value = subject.value, onValueChange = { subject.value = it }, label = stringResource(R.string.support_subject_label), modifier = Modifier.testTag("support_subject"))
        }
        item {
            DlTextField(value = description.value, onValueChange = { description.value = it }, label = stringResource(R.string.support_description_label), singleLine = false, minLines = 3, modifier = Modifier.testTag("support_description"))
        }
        item {
            // The Box anchors the DropdownMenu to the category button so the menu opens over it.
            Box {
                OutlinedButton(onClick = { categoryMenu.value = true }, modifier = Modifier.testTag("support_category")) { Text(category.value.label) }
                DropdownMenu(expanded = categoryMenu.value, onDismissRequest = { categoryMenu.value = false }) {
                    // One menu item is built per SupportCategory entry, and its test tag uses the
                    // enum name. Choosing an item writes the caller's category state and closes
                    // the menu.
                    SupportCategory.entries.forEach { c ->
                        DropdownMenuItem(text = { Text(c.label) }, modifier = Modifier.testTag("support_category_${c.name}"), onClick = {
                            category.value = c
                            categoryMenu.value = false
                        })
                    }
                }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is shown for each priority. Because priority holds one value, exactly one
                // chip is selected at a time, starting with NORMAL.
                SupportPriority.entries.forEach { p ->
                    FilterChip(selected = priority.value == p, onClick = { priority.value = p }, label = { Text(p.label) }, modifier = Modifier.testTag("support_priority_${p.name}"))
                }
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.support_ticket_whatsapp_optin), modifier = Modifier.weight(1f))
                Switch(checked = whatsappOptIn.value, onCheckedChange = { whatsappOptIn.value = it }, modifier = Modifier.testTag("support_whatsapp_optin"))
            }
        }
        item {
            // The form values are passed as they are. The form closes only through onCreated, so
            // it stays open until the coordinator reports the ticket created. A null
            // currentUserEmail is sent as the empty string.
            DlPrimaryButton(text = stringResource(R.string.support_new_ticket_cta), modifier = Modifier.testTag("support_submit_ticket"), onClick = {
                viewModel.v6.createSupportTicket(
                    userName = myName,
                    userPhoneOrEmail = viewModel.currentUserEmail.orEmpty(),
                    category = category.value,
                    subject = subject.value,
                    description = description.value,
                    priority = priority.value,
                    whatsappOptIn = whatsappOptIn.value,
                    onCreated = { onDone() }
                )
            })
        }
    }
}

@Composable
private fun SupportTicketChat(viewModel: DlChatViewModel, ticket: SupportTicket, messages: List<com.example.data.model.SupportTicketMessage>, myName: String, tokens: DlTokens) {
    // The draft is keyed on the ticket id, so switching to another ticket starts with an empty
    // reply.
    val reply = remember(ticket.id) { mutableStateOf("") }
    val status = SupportTicketStatus.fromRaw(ticket.status)
    // RESOLVED is treated like CLOSED: both replace the reply input and send button with the
    // closed banner.
    val closed = status == SupportTicketStatus.CLOSED || status == SupportTicketStatus.RESOLVED
    val chatItem = SupportTicketChatItem(messages, viewModel.currentUserId, tokens)
    LazyColumn(modifier = Modifier.testTag("support_ticket_chat"), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            DlCard(modifier = Modifier.fillMaxWidth()) {
                // The status colour is always the theme's primary colour, whatever the status.
                TicketCardContent(ticket = ticket, tokens = tokens, status = status, stColor = MaterialTheme.colorScheme.primary)
            }
        }
        // Messages are keyed by their id so rows keep identity as new messages arrive.
        items(count = messages.size, key = SupportCenterItemKey({ it.id }, messages)) { index -> chatItem(this, index) }
        if (closed) {
            item { Text(stringResource(R.string.support_ticket_closed_banner), modifier = Modifier.testTag("support_ticket_closed"), color = tokens.textSecondary) }
        } else {
            item {
                DlTextField(value = reply.value, onValueChange = { reply.value = it }, placeholder = stringResource(R.string.support_reply_placeholder), singleLine = false, modifier = Modifier.testTag("support_reply_input"))
            }
            item {
                // Sending is enabled only for non-blank text. The typed text is sent untrimmed and
                // the field is cleared right after the call, without waiting for a result.
                // asSupportStaff = false marks the message as coming from the user side.
                DlPrimaryButton(text = stringResource(R.string.common_send), modifier = Modifier.testTag("support_reply_send"), enabled = reply.value.isNotBlank(), onClick = {
                    viewModel.v6.sendSupportMessage(ticket, myName, reply.value, asSupportStaff = false)
                    reply.value = ""
                })
            }
        }
    }
}
