/*
 * Backs a story-posting dialog: small accessors over Compose state holders, toggles that add or
 * remove a user's id in a tag list, and Post and Cancel buttons. Post passes the title, caption,
 * image URI and tagged ids to onSubmit, then hides the dialog; Cancel only hides it. All state
 * lives in holders owned by the caller.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.model.UserProfile

private fun onTextChanged(text: String, state: MutableState<String>) { setText(state, text) }

private fun readText(state: MutableState<String>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFloat(state: MutableFloatState) = state.floatValue

private fun toggleUserInList(
    alreadyMember: Boolean, toList: SnapshotStateList<String>, user: UserProfile
) {
    // The flag decides the direction, so a wrong flag adds a duplicate id or removes nothing; for
    // example, true with ["a","b"] and user "a" gives ["b"].
    if (alreadyMember) {
        toList.remove(user.userId)
    } else {
        toList.add(user.userId)
    }
}

// Adds the user when the new checked state is true, removes it otherwise.
private fun toggleUserInListReversed(
    list: SnapshotStateList<String>, user: UserProfile, currentlyIncluded: Boolean
) {
    if (currentlyIncluded) list.add(user.userId) else list.remove(user.userId)
}

@Composable
fun submitButton(
    onSubmit: (String, String, Uri?, List<String>) -> Unit,
    selectedTagUserIds: SnapshotStateList<String>,
    titleText: MutableState<String>,
    tempImageUri: MutableState<Uri?>,
    tempCaptionText: MutableState<String>,
    showStoryDialog: MutableState<Boolean>
) {
    // Keyed only on onSubmit, so the state holders captured here stay those from the first
    // composition until onSubmit changes.
    Button(onClick = remember(onSubmit) {
        {
            submitStory(onSubmit, selectedTagUserIds, titleText, tempImageUri, tempCaptionText, showStoryDialog)
        }
    }) { Text("Post") }
}

private fun submitStory(
    onSubmit: (String, String, Uri?, List<String>) -> Unit,
    selectedTagUserIds: SnapshotStateList<String>,
    titleText: MutableState<String>,
    tempImageUri: MutableState<Uri?>,
    tempCaptionText: MutableState<String>,
    showStoryDialog: MutableState<Boolean>
) {
    // A story needs a non-blank title or an image; on this early return the dialog stays open.
    if (getTitle(titleText).isBlank() && getImageUri(tempImageUri) == null) return
    // toList copies the tagged ids, so later edits to the list don't reach what onSubmit received.
    onSubmit(getTitle(titleText), getCaption(tempCaptionText), getImageUri(tempImageUri), selectedTagUserIds.toList())
    setDialogVisible(showStoryDialog, false)
}

@Composable
fun dismissButton(showStoryDialog: MutableState<Boolean>) {
    // With no key, the holder captured on first composition is the one this always closes.
    TextButton(onClick = remember { { setDialogVisible(showStoryDialog, false) } }) { Text("Cancel") }
}
