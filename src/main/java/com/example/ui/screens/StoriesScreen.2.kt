/*
 * Builds the body of a story composer: a multi-line caption field, a button that opens the system
 * photo picker, a scrolling row of accent-colour chips, and up to three checkboxes for hiding the
 * story from other users. All state lives in MutableState and SnapshotStateList objects owned by
 * the caller. Every edit here writes straight into those objects, and Compose recomposes the
 * readers. The small private functions are the click and change handlers, and each one mutates
 * exactly one of those holders.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.UserProfile
import com.example.ui.components.DlTextField
import com.example.ui.theme.accentColorOptions

/**
 * Stores the chip's own hex string as the accent, so the chip whose hex equals this value shows as
 * selected on the next recomposition.
 */
private fun StoriesScreenLambda21_0_3_0_0_0(hex: String, newId: MutableState<String>) {
    newId.value = hex
}

/**
 * Row tap handler that toggles on the membership flag captured during composition: with blocked
 * true the id is removed, otherwise it is appended.
 */
private fun StoriesScreenLambda21_0_5_0_0(contains: Boolean, selectedBlocked: SnapshotStateList<String>, user: UserProfile) {
    if (contains) {
        selectedBlocked.remove(user.userId)
    } else {
        selectedBlocked.add(user.userId)
    }
}

/**
 * Checkbox handler that follows the new checked value rather than the captured flag, so checked
 * true appends the id and false removes it.
 */
private fun StoriesScreenLambda21_0_5_1_0_0(selectedBlocked: SnapshotStateList<String>, user: UserProfile, checked: Boolean) {
    if (checked) {
        selectedBlocked.add(user.userId)
    } else {
        selectedBlocked.remove(user.userId)
    }
}

/**
 * Reading a state value inside a composable subscribes the caller to that state, so a later write
 * triggers recomposition.
 */
@Composable
fun StoriesScreenLambda2(text: MutableState<String>): String {
    return text.value
}

@Composable
fun StoriesScreenLambda3(text: MutableState<String>, it: String) {
    text.value = it
}

@Composable
fun StoriesScreenLambda4(t: MutableState<Uri?>): Uri? {
    return t.value
}

@Composable
fun StoriesScreenLambda5(newId: MutableState<String>): String {
    return newId.value
}

@Composable
fun StoriesScreenLambda6(text: MutableState<String>): String {
    return text.value
}

@Composable
fun StoriesScreenLambda7(text: MutableState<String>, it: String) {
    text.value = it
}

/**
 * Getter and setter pair that let the caption field read and write the caller's caption state.
 */
private fun StoriesScreenLambda8(caption: MutableState<String>): String {
    return caption.value
}

private fun StoriesScreenLambda9(caption: MutableState<String>, it: String) {
    caption.value = it
}

/**
 * The picker launcher, caption, photo, accent and hidden-user list all come from the caller, which
 * handles the picker result and keeps the state across recompositions.
 */
@Composable
fun StoriesScreenLambda21(pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, displayUsers: List<UserProfile>, caption: MutableState<String>, selectedUri: MutableState<Uri?>, selectedAccent: MutableState<String>, currentUserId: String, selectedBlocked: SnapshotStateList<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Caption wraps onto up to three visible lines, and each keystroke writes back into
        // caption.
        DlTextField(StoriesScreenLambda8(caption), { StoriesScreenLambda9(caption, it) }, stringResource(R.string.stories_caption_label), singleLine = false, maxLines = 3)
        // Restricts the picker to images; the chosen Uri reaches the launcher's result callback,
        // not this code.
        OutlinedButton(onClick = {
            pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Photo, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            // The button text switches between the selected and attach labels depending on whether
            // the value derived from selectedUri is non-null.
            Text(stringResource(if (StoriesScreenLambda14(selectedUri) != null) {
                R.string.stories_photo_selected
            } else {
                R.string.stories_attach_photo
            }))
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Uppercasing makes the hex match case-insensitive; two different hex values each map
            // to the emerald and amber labels, and any unmatched hex shows the option's own name.
            accentColorOptions.forEach { (name, hex) ->
                val label = when (hex.uppercase()) {
                    "#12B886" -> stringResource(R.string.color_emerald)
                    "#00D68F" -> stringResource(R.string.color_emerald)
                    "#6C5CE7" -> stringResource(R.string.color_indigo)
                    "#00E5FF" -> stringResource(R.string.color_cyan)
                    "#FF4D6D" -> stringResource(R.string.color_crimson)
                    "#FFB800" -> stringResource(R.string.color_amber)
                    "#F59F00" -> stringResource(R.string.color_amber)
                    else -> name
                }
                // Selection compares the raw strings without uppercasing, so the stored accent
                // must match the option's exact spelling.
                FilterChip(
                    selected = StoriesScreenLambda11(selectedAccent) == hex,
                    onClick = { StoriesScreenLambda21_0_3_0_0_0(hex, selectedAccent) },
                    label = { Text(label) }
                )
            }
        }
        // The current user is never offered; if nobody else is left, the header and checkboxes are
        // omitted entirely.
        val others = displayUsers.filter { it.userId != currentUserId }
        if (others.isNotEmpty()) {
            Text(stringResource(R.string.stories_hide_from), style = MaterialTheme.typography.labelSmall)
            // Only the first three other users, in displayUsers order, get a checkbox; ids of
            // anyone else are never added here.
            others.take(3).forEach { user ->
                val blocked = selectedBlocked.contains(user.userId)
                Row(
                    Modifier.clickable { StoriesScreenLambda21_0_5_0_0(blocked, selectedBlocked, user) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = blocked, onCheckedChange = { StoriesScreenLambda21_0_5_1_0_0(selectedBlocked, user, it) })
                    Text(user.displayName, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
