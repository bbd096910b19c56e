/*
 * Draws one full-screen story inside a stories viewer, with a progress strip, author header, tap
 * zones, media and text, reactions and a reply box. StoryPage keeps no state of its own: the
 * caller passes MutableState holders, and this code writes to them only through small setter
 * helpers. Setting the story-index holder to null is how the viewer closes. That happens on the
 * close button, on a forward tap past the last story, after any reaction and after a sent reply.
 * sendReply builds the quoted reply text, passes it to onReply, clears the draft and then closes
 * the viewer.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.ImageUtils
import com.example.data.model.StoryItem
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.components.formatRelativeTimeLocalized
import com.example.ui.theme.DlRadius
import com.example.ui.theme.DlSpacing

/**
 * Renders the story at storyIndex in stories, where item is the story being shown. The progress
 * strip reads stories, storyIndex and progressState but never writes to them. Navigation writes
 * only to storyIndexState, so the caller must map that holder back to storyIndex and item. The
 * theme tokens supply every overlay color, and profiles is used only to turn user ids into display
 * profiles.
 */
@Composable
private fun StoryPage(
    item: StoryItem,
    tokens: com.example.ui.theme.DlTokens,
    viewersOpen: MutableState<Boolean>,
    stories: List<StoryItem>,
    storyIndex: Int,
    progressState: MutableFloatState,
    currentUserId: String,
    storyIndexState: MutableState<Int?>,
    profiles: List<UserProfile>,
    onReact: (StoryItem, String) -> Unit,
    replyState: MutableState<String>,
    context: android.content.Context,
    onReply: (UserProfile, String) -> Unit
) {
    // The theme primary color is passed as the fallback to parseHexColor. The Box paints this
    // color at 25% alpha and then covers it with the backdrop at 92% alpha, so the story color
    // only faintly tints the screen.
    val color = com.example.ui.theme.parseHexColor(item.backgroundHex, MaterialTheme.colorScheme.primary)
    // Keyed on the encoded media, so decoding runs again only when the story's media changes and
    // not on each recomposition as progress ticks. The result can be null, and the content column
    // checks for that.
    val bitmap = remember(item.mediaDataBase64) { ImageUtils.decodeBase64Bitmap(item.mediaDataBase64) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color.copy(alpha = 0.25f))
            .background(tokens.overlayBackdrop.copy(alpha = 0.92f))
            .padding(20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Progress bars and header
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(DlSpacing.xs)
            ) {
                // There is one bar per story. For example, with five stories and storyIndex 2,
                // bars 0 and 1 are full, bar 2 follows progressState and bars 3 and 4 are empty.
                stories.indices.forEach { i ->
                    val progress = when {
                        i < storyIndex -> 1f
                        i == storyIndex -> progressState.floatValue
                        else -> 0f
                    }
                    // weight(1f) splits the row width evenly across all bars, whatever the number
                    // of stories.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(RoundedCornerShape(DlRadius.xxs)),
                        color = tokens.overlayInk,
                        trackColor = tokens.overlayInk.copy(alpha = 0.25f)
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DlAvatar(item.authorName, size = 40.dp)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(item.authorName, color = tokens.overlayInk, style = MaterialTheme.typography.titleMedium)
                        // The meta line combines the localized relative creation time with the
                        // viewer count, taken as the size of viewedBy.
                        Text(
                            stringResource(
                                R.string.stories_meta_views,
                                formatRelativeTimeLocalized(item.createdAt),
                                item.viewedBy.size
                            ),
                            color = tokens.overlayInkMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Row {
                    // Only the story's author gets the button that opens the viewers dialog.
                    if (item.authorId == currentUserId) {
                        IconButton(onClick = { setViewersOpen(viewersOpen, true) }) {
                            Icon(
                                Icons.Filled.Visibility,
                                contentDescription = stringResource(R.string.stories_viewers_cd),
                                tint = tokens.overlayInk
                            )
                        }
                    }
                    // Closing sets the index to null instead of moving to another story.
                    IconButton(onClick = { setStoryIndex(storyIndexState, null) }) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.stories_close_cd), tint = tokens.overlayInk)
                    }
                }
            }
        }
        // Tap navigation
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp)
                .align(Alignment.Center)
        ) {
            // Tapping the left half steps back one story. On the first story (index 0) the tap
            // does nothing.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clickable { if (storyIndex > 0) setStoryIndex(storyIndexState, storyIndex - 1) }
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clickable {
                        // Tapping the right half advances one story. On the last story the tap
                        // closes the viewer, for example index 4 of 5 stories sets null.
                        if (storyIndex + 1 < stories.size) setStoryIndex(storyIndexState, storyIndex + 1)
                        else setStoryIndex(storyIndexState, null)
                    }
            )
        }
        // Content
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The image appears only when decoding succeeded, and the spacer after it appears with
            // it, so a text-only story has no gap above the text.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = item.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(320.dp)
                        .clip(RoundedCornerShape(DlRadius.xl)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.height(DlSpacing.base))
            }
            // Blank or whitespace-only text is not drawn, which leaves media-only stories
            // uncluttered.
            if (item.text.isNotBlank()) {
                Text(
                    item.text,
                    color = tokens.overlayInk,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }
        // Reactions and reply
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Each chip reports its emoji through onReact and then closes the viewer, so one
                // tap is both the reaction and the exit.
                listOf("🔥", "⚡", "❤️", "😂", "🫡").forEach { e ->
                    Surface(
                        modifier = Modifier.clickable {
                            onReact(item, e)
                            setStoryIndex(storyIndexState, null)
                        },
                        shape = CircleShape,
                        color = tokens.overlaySurface
                    ) { Text(e, modifier = Modifier.padding(DlSpacing.md)) }
                }
            }
            // Replies are offered only on other people's stories.
            if (item.authorId != currentUserId) {
                // When the author has no entry in profiles, a minimal profile is built from the
                // story's author id and name, so onReply always receives a profile.
                val profile = profiles.firstOrNull { it.userId == item.authorId } ?: UserProfile(
                    userId = item.authorId,
                    displayName = item.authorName
                )
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    val replyText = getReplyText(replyState)
                    OutlinedTextField(
                        value = replyText,
                        onValueChange = { setReplyText(replyState, it) },
                        modifier = Modifier.weight(1f),
                        placeholder = {
                            Text(
                                stringResource(R.string.stories_reply_placeholder, item.authorName),
                                color = tokens.overlayInkMuted
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(DlRadius.sheet),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = tokens.overlayInk,
                            unfocusedTextColor = tokens.overlayInk,
                            focusedBorderColor = tokens.overlayAccent,
                            unfocusedBorderColor = tokens.overlayInk.copy(alpha = 0.35f)
                        )
                    )
                    Spacer(Modifier.width(6.dp))
                    // The button is enabled only for non-blank reply text. sendReply checks again,
                    // because the click lambda runs later than this check.
                    IconButton(onClick = { sendReply(context, item, onReply, profile, replyState, storyIndexState) }, enabled = getReplyText(replyState).isNotBlank()) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            contentDescription = stringResource(R.string.stories_reply_cd),
                            tint = tokens.overlayAccent
                        )
                    }
                }
            }
        }
    }
    // The dialog sits outside the Box and shows while the viewers flag is set. Both dismissing it
    // and pressing OK clear that flag.
    if (isViewersOpen(viewersOpen)) {
        AlertDialog(
            onDismissRequest = { setViewersOpen(viewersOpen, false) },
            confirmButton = {
                TextButton(onClick = { setViewersOpen(viewersOpen, false) }) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.stories_viewers_title, item.viewedBy.size)) },
            text = {
                if (item.viewedBy.isEmpty()) {
                    Text(stringResource(R.string.stories_viewers_empty))
                } else {
                    // The list height is fixed at 180dp, so long viewer lists scroll inside the
                    // dialog instead of growing it.
                    LazyColumn(modifier = Modifier.height(180.dp)) {
                        // Each row matches a viewer id to a profile in profiles and to that
                        // viewer's emoji in item.reactions, whose keys are viewer ids.
                        items(item.viewedBy.size) { i ->
                            val viewerId = item.viewedBy[i]
                            val profile = profiles.firstOrNull { it.userId == viewerId }
                            val reaction = item.reactions[viewerId]
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Without a profile, the avatar uses the first 6 characters of the
                                // id and the label uses the first 8, so unknown viewers still show
                                // a short identifier.
                                DlAvatar(profile?.displayName ?: viewerId.take(6), size = 32.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    profile?.displayName ?: viewerId.take(8),
                                    modifier = Modifier.weight(1f)
                                )
                                // The emoji appears only for viewers who reacted. Every other row
                                // shows just the avatar and name.
                                if (reaction != null) Text(reaction)
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Sends a reply that quotes the story. The quote comes from a string resource filled with up to
 * the first 40 characters of the story text.
 */
private fun sendReply(
    context: android.content.Context,
    item: StoryItem,
    onReply: (UserProfile, String) -> Unit,
    profile: UserProfile,
    replyState: MutableState<String>,
    storyIndexState: MutableState<Int?>
) {
    val replyText = getReplyText(replyState)
    // A blank reply returns early, so nothing is sent and neither the draft nor the viewer
    // changes.
    if (replyText.isBlank()) return
    val quote = context.getString(R.string.stories_reply_quote_prefix, item.text.take(40))
    // The message is the quote line, a newline, and then the trimmed reply. For example, a reply
    // of "  hi  " to a story whose text is 100 characters long sends the quote built from the
    // first 40 characters, then "hi".
    onReply(profile, "$quote\n${replyText.trim()}")
    // The draft is cleared only after onReply has received the text, and then the viewer closes.
    setReplyText(replyState, "")
    setStoryIndex(storyIndexState, null)
}

/**
 * Each setter writes straight into its holder's value. Composables that read that holder then
 * recompose with the new value.
 */
private fun setStoryIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setDraftText(state: MutableState<String>, value: String) { state.value = value }
private fun setDraftBackgroundHex(state: MutableState<String>, value: String) { state.value = value }
private fun setMediaUri(state: MutableState<Uri?>, value: Uri?) { state.value = value }
private fun setProgress(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setReplyText(state: MutableState<String>, value: String) { state.value = value }
