/*
 * Saved notes: the messages saved from chats and the notes written here, newest first; a note is
 * added from the field at the top and any entry deleted from its row.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.data.model.UiState
import com.example.ui.components.DlEmptyState
import com.example.ui.components.DlListRow
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlSpacing
import com.example.ui.viewmodel.DlChatViewModel

@Composable
fun SavedNotesScreen(
    viewModel: DlChatViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Anything other than Success, whether loading or an error, leaves saved empty.
    val savedState by viewModel.savedMessagesState.collectAsStateWithLifecycle()
    val saved = (savedState as? UiState.Success)?.data.orEmpty()
    var note by remember { mutableStateOf("") }
    // Resolved here because it is needed inside the onClick lambda, where stringResource cannot be
    // called; the same text goes with each new note and is reused as the empty-state subtitle.
    val header = stringResource(R.string.settings_notes_vault_header)

    Column(modifier = modifier.fillMaxSize()) {
        DlTopBar(title = stringResource(R.string.shell_saved_notes_cd), onBack = onBack)
        // The input takes the row's remaining width and the save button sits at its end.
        Row(modifier = Modifier.padding(horizontal = DlSpacing.base), verticalAlignment = Alignment.CenterVertically) {
            DlTextField(
                value = note,
                onValueChange = { note = it },
                placeholder = stringResource(R.string.settings_note_placeholder),
                modifier = Modifier.weight(1f).testTag("saved_note_input")
            )
            // The note is passed as typed with category NOTE, and the field is cleared at once
            // without waiting for the save to finish.
            DlPrimaryButton(
                text = stringResource(R.string.common_save),
                onClick = {
                    viewModel.saveMessageOrNote(note, header, category = "NOTE")
                    note = ""
                },
                modifier = Modifier.padding(start = DlSpacing.sm).testTag("saved_note_save_button")
            )
        }
        // The empty state needs a loaded, empty list; while loading or after an error neither it
        // nor any rows appear.
        if (savedState is UiState.Success && saved.isEmpty()) {
            DlEmptyState(
                icon = Icons.Filled.Bookmark,
                title = stringResource(R.string.settings_note_empty),
                subtitle = stringResource(R.string.settings_notes_vault_header)
            )
        }
        // weight(1f) gives the list the height left under the input row and the empty state.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keyed by id so rows keep their identity when entries are added or deleted; saved
            // messages and notes share this list and the same delete action.
            items(saved, key = { it.id }) { item ->
                DlListRow(
                    title = item.text,
                    subtitle = item.sourceChatName,
                    trailing = {
                        IconButton(onClick = { viewModel.deleteSavedNote(item.id) }, modifier = Modifier.testTag("saved_note_delete_${item.id}")) {
                            // The icon carries the delete label as its content description, since
                            // the button has no text.
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.common_delete))
                        }
                    }
                )
            }
        }
    }
}
