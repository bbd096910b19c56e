/*
 * Renders one chat-room row at a given index as a checkbox followed by the room's title, for
 * choosing which rooms a folder covers. Membership is read on each composition from the shared
 * includeIds and excludeIds snapshot lists, so edits made by the row and checkbox callbacks
 * recompose the row. filterType decides which of the two lists the checkbox reflects.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.ChatRoom
import com.example.ui.components.localizedTitle

/**
 * One instance serves every index; all rows share the same selection lists and filter state.
 */
class ChatsListPaneItemContent(private val items: List<ChatRoom>, private val includeIds: SnapshotStateList<String>, private val excludeIds: SnapshotStateList<String>, private val filterType: MutableState<String>, private val myUid: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val room = items[index]
        val isInc = includeIds.contains(room.id)
        val isExc = excludeIds.contains(room.id)
        // Keyed on both membership flags and the room, so a change in either flag builds a new
        // handler from the new values.
        val rowClick = remember(isInc, room, isExc) { createFolderRowClick(isInc, includeIds, room, isExc, excludeIds, filterType) }
        // Custom folders show the include state, the others show the exclude state
        val isChecked = if (filterType.value == "CUSTOM") isInc else isExc
        // Keyed only on room, because it is given the lists and state objects, not flags read from
        // them.
        val checkChange = remember(room) { createFolderCheckChange(includeIds, room, excludeIds, filterType) }

        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = rowClick).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = isChecked, onCheckedChange = checkChange)
            // maxLines = 1 keeps every row to one line.
            Text(text = room.localizedTitle(myUid), maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
    }
}
