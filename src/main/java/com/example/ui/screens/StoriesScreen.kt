/*
 * Shows the user's story feed and two dialogs on top of it: one for creating a story and one for
 * viewing stories. The feed reads `storiesState` and shows a loading state, an error state, an
 * empty state or a list of stories. Two pieces of local state drive the dialogs.
 * `showCreateDialog` opens the create form, from either the floating button or the empty-state
 * call to action. `activeStoryIndex` opens the viewer. The viewer runs a five-second timer for
 * each story, then moves to the next story or closes after the last one. Tapping a row reports a
 * view straight away, and the viewer reports it again each time its timer effect starts.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.StoryItem
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import kotlinx.coroutines.delay

@Composable
fun StoriesScreen(
    myUid: String,
    storiesState: UiState<List<StoryItem>>,
    allUsers: List<UserProfile>,
    onCreateStory: (String, String, android.net.Uri?, List<String>) -> Unit,
    onViewOrReactStory: (StoryItem, String?) -> Unit,
    onReplyToStory: (UserProfile, String) -> Unit,
    modifier: Modifier = Modifier,
    onSettingsClick: (() -> Unit)? = null,
    bannerText: String? = null,
    onBannerAction: (() -> Unit)? = null
) {
    // The composition local can only be read in composable scope, so the context is captured here
    // and passed down to the viewer body.
    val context = androidx.compose.ui.platform.LocalContext.current
    val tokens = com.example.ui.theme.LocalDlTokens.current
    // Set to true by the floating button and by the empty-state call to action. Set back to false
    // by dismissing, by the cancel button and by a successful create.
    var showCreateDialog by remember { mutableStateOf(false) }
    // Holds a position in `stories`, not a story id, or null when the viewer is closed. The check
    // at the viewer guards it because the list can shrink or reorder under it.
    var activeStoryIndex by remember { mutableStateOf<Int?>(null) }

    // Loading and Error give an empty list here. The viewer's bounds check then fails, so the
    // viewer closes whenever the state leaves Success.
    val stories = if (storiesState is UiState.Success) storiesState.data else emptyList()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The settings action is only added when a settings callback is supplied. Otherwise
            // the top bar shows no actions.
            com.example.ui.components.DlTopBar(
                title = androidx.compose.ui.res.stringResource(com.example.R.string.stories_title),
                subtitle = androidx.compose.ui.res.stringResource(com.example.R.string.stories_subtitle),
                actions = {
                    if (onSettingsClick != null) {
                        IconButton(
                            onClick = onSettingsClick,
                            modifier = Modifier.testTag("tab_settings")
                        ) {
                            settingsButtonIcon()
                        }
                    }
                }
            )

            // `isNullOrBlank` smart-casts `bannerText` to a non-null String for the call. A banner
            // holding only spaces is never shown.
            if (!bannerText.isNullOrBlank()) {
                ContextualRestrictionBanner(
                    message = bannerText,
                    onAction = onBannerAction
                )
            }

            // Each state fills the rest of the column below the top bar and the optional banner.
            when (storiesState) {
                is UiState.Loading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        com.example.ui.components.DlLoadingState(androidx.compose.ui.res.stringResource(com.example.R.string.stories_loading))
                    }
                }
                is UiState.Error -> {
                    com.example.ui.components.DlErrorState(
                        title = androidx.compose.ui.res.stringResource(com.example.R.string.stories_error_title),
                        message = storiesState.message
                    )
                }
                is UiState.Success -> {
                    // `stories` equals `storiesState.data` in this branch, so an empty Success
                    // shows the empty state with a create prompt.
                    if (stories.isEmpty()) {
                        com.example.ui.components.DlEmptyState(
                            icon = Icons.Filled.AutoStories,
                            title = androidx.compose.ui.res.stringResource(com.example.R.string.stories_empty_title),
                            subtitle = androidx.compose.ui.res.stringResource(com.example.R.string.stories_empty_subtitle),
                            ctaLabel = androidx.compose.ui.res.stringResource(com.example.R.string.stories_empty_cta),
                            onCta = { showCreateDialog = true }
                        )
                    } else {
                        // The floating button sits on top of this list inside the same Box. The 88
                        // dp bottom padding lets the last row scroll up above it.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 88.dp)
                        ) {
                            // Rows are keyed by story id, and LazyColumn rejects duplicate keys.
                            // So each id in the list must be unique.
                            items(stories.size, key = { stories[it].id }) { index ->
                                val story = stories[index]
                                // A story counts as seen only when the current uid is listed in
                                // `viewedBy`. This one flag picks the ring colour and whether the
                                // New pill shows.
                                val seen = story.viewedBy.contains(myUid)

                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(MaterialTheme.colorScheme.surface)
                                        .clickable {
                                            // The index is set before the callback is called. The
                                            // viewer effect also calls `onViewOrReactStory(story,
                                            // null)` when it starts, so opening from a row reports
                                            // the view twice.
                                            activeStoryIndex = index
                                            onViewOrReactStory(story, null)
                                        }
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = com.example.ui.theme.DlSpacing.base, vertical = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Story Avatar with status indicator ring
                                        Box(
                                            modifier = Modifier
                                                .size(54.dp)
                                                .border(
                                                    width = 2.dp,
                                                    color = if (seen) tokens.hairline else MaterialTheme.colorScheme.primary,
                                                    shape = CircleShape
                                                )
                                                .padding(3.dp)
                                        ) {
                                            // The avatar gets the story's background colour, not a
                                            // per-user avatar colour. The 48 dp size plus 3 dp of
                                            // padding on each side fills the 54 dp ring box.
                                            DlAvatar(
                                                displayName = story.authorName,
                                                avatarHex = story.backgroundHex,
                                                size = 48.dp
                                            )
                                        }

                                        Spacer(modifier = Modifier.width(12.dp))

                                        // Weight 1 gives the text column all the width left over,
                                        // which keeps the time-and-views column pinned to the
                                        // row's end.
                                        Column(modifier = Modifier.weight(1f)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(
                                                    text = story.authorName,
                                                    style = MaterialTheme.typography.titleMedium
                                                )
                                                if (!seen) {
                                                    Spacer(modifier = Modifier.width(8.dp))
                                                    com.example.ui.components.DlStatusPill(
                                                        text = androidx.compose.ui.res.stringResource(com.example.R.string.stories_badge_new)
                                                    )
                                                }
                                            }
                                            // A null or blank caption is shown as the photo label.
                                            // Long captions are cut to one line.
                                            Text(
                                                text = if (story.text.isNullOrBlank()) androidx.compose.ui.res.stringResource(com.example.R.string.stories_photo_label) else story.text,
                                                color = tokens.textSecondary,
                                                maxLines = 1,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }

                                        Column(horizontalAlignment = Alignment.End) {
                                            // The relative time is worked out from `createdAt`
                                            // during composition.
                                            Text(
                                                text = com.example.ui.components.formatRelativeTimeLocalized(story.createdAt),
                                                color = tokens.textTertiary,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            Spacer(modifier = Modifier.height(4.dp))
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Icon(
                                                    Icons.Filled.Visibility,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(14.dp),
                                                    tint = tokens.textSecondary
                                                )
                                                Spacer(modifier = Modifier.width(3.dp))
                                                // The count is every entry in `viewedBy`, including
                                                // the current user's own uid if it is listed.
                                                Text(
                                                    text = story.viewedBy.size.toString(),
                                                    color = tokens.textSecondary,
                                                    style = MaterialTheme.typography.labelSmall
                                                )
                                            }
                                        }
                                    }
                                    // The divider is indented from the start so it begins past the
                                    // avatar column rather than at the screen edge.
                                    com.example.ui.components.DlHairlineDivider(modifier = Modifier.padding(start = 80.dp))
                                }
                            }
                        }
                    }
                }
            }
        }

        // FAB to create new story
        FloatingActionButton(
            onClick = { showCreateDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(com.example.ui.theme.DlSpacing.base)
                .testTag("create_story_fab"),
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        ) {
            createStoryFabIcon()
        }
    }

    // The state declared below is remembered inside this branch, so it is dropped when the dialog
    // closes. Each opening starts with empty text, the default colour, no image and no recipients.
    if (showCreateDialog) {
        var text by remember { mutableStateOf("") }
        // The default colour is given as a hex string and is passed unchanged to `onCreateStory`
        // unless the user changes it.
        var selectedColor by remember { mutableStateOf("#00E5FF") }
        var selectedImageUri by remember { mutableStateOf<android.net.Uri?>(null) }
        // A snapshot list, so adding or removing a recipient recomposes the dialog. It is copied
        // with `toList()` at creation, so the caller never holds the live list.
        val selectedUserIds = remember { mutableStateListOf<String>() }
        
        // The picker launcher is registered only while the dialog is shown. `PickVisualMedia`
        // returns null when the user cancels, which clears any image picked before.
        val pickImageLauncher =
            androidx.activity.compose.rememberLauncherForActivityResult(
                contract = androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
                onResult = { uri -> selectedImageUri = uri }
            )

        // All form state is hoisted here. The text slot edits it through the change callbacks. The
        // confirm slot's `onCreate` sends a snapshot of text, colour, image and recipients, then
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = { storyDialogTitle() },
            text = {
                createStoryDialogButtons(
                    selectedImageUri = selectedImageUri,
                    selectedUserIds = selectedUserIds,
                    pickImageLauncher = pickImageLauncher,
                    allUsers = allUsers,
                    myUid = myUid,
                    text = text,
                    onTextChange = { text = it },
                    selectedColor = selectedColor,
                    onColorChange = { selectedColor = it },
                    onClearSelectedImage = { selectedImageUri = null }
                )
            },
            confirmButton = {
                createStoryDialogBody(
                    selectedImageUri = selectedImageUri,
                    text = text,
                    selectedColor = selectedColor,
                    onCreate = {
                        onCreateStory(text, selectedColor, selectedImageUri, selectedUserIds.toList())
                        showCreateDialog = false
                    },
                    selectedUserIds = selectedUserIds
                )
            },
            dismissButton = {
                closeCreateDialog(
                    onClick = { showCreateDialog = false }
                )
            }
        )
    }

    // Story viewer dialog
    val currentIndex = activeStoryIndex
    // A stale index, such as one past the end after the list shrank, keeps the viewer hidden. The
    // index itself is not cleared.
    if (currentIndex != null && currentIndex >= 0 && currentIndex < stories.size) {
        val story = stories[currentIndex]
        // Keyed by story id, so moving to another story resets progress to 0. Toggling
        // `showViewers` does not reset it, because this remember is not keyed on that flag.
        val progress = remember(story.id) { androidx.compose.runtime.mutableFloatStateOf(0f) }
        // Both the reply draft and the viewers flag are scoped to the current story, so they reset
        // when the viewer moves on.
        var replyDraft by remember(story.id) { mutableStateOf("") }
        var showViewers by remember(story.id) { mutableStateOf(false) }

        // Playback timer logic (5 seconds duration)
        LaunchedEffect(story.id, showViewers) {
            // The effect restarts whenever the story id or `showViewers` changes. So opening or
            // closing the viewers list also calls the view callback again, while progress carries
            // on from where it was.
            onViewOrReactStory(story, null)
            // Each 100 ms tick adds 0.02 with a cap at 1. That takes about 50 ticks, which is 5
            // seconds. Float rounding may add one more tick before the loop sees 1.
            while (progress.floatValue < 1f) {
                delay(100)
                // Paused while the viewers list is open or a reply is being typed
                if (!showViewers && replyDraft.isEmpty()) {
                    // `replyDraft` is read through its state delegate, so the loop sees the
                    // current draft. Any typed text, even spaces, pauses playback.
                    progress.floatValue = (progress.floatValue + 0.02f).coerceAtMost(1f) // 0.02 * 50 cycles of 100 ms = 5s
                }
            }

            // On playback end, advance to the next story or close the viewer
            if (currentIndex + 1 < stories.size) {
                // `currentIndex` is the value captured when this effect started. The new index
                // changes `story.id`, which cancels this effect and starts a fresh one with
                // progress at 0.
                activeStoryIndex = currentIndex + 1
            } else {
                // After the last story the viewer closes. Progress is not kept, so reopening any
                // story plays it from the beginning.
                activeStoryIndex = null
            }
        }

        // Turning off the platform default width lets the viewer span the full screen width. Back
        // or an outside tap closes it by clearing the index.
        Dialog(
            onDismissRequest = { activeStoryIndex = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The body gets the index setter, so manual next and previous go through the same
            // state as the timer. It also gets the viewers flag and draft setters, which pause the
            // timer.
            storyViewersDialogBody(
                story = story,
                tokens = tokens,
                showViewers = showViewers,
                onShowViewersChange = { showViewers = it },
                stories = stories,
                currentIndex = currentIndex,
                progressIndicator = progress,
                myUid = myUid,
                onActiveStoryIndexChange = { activeStoryIndex = it },
                allUsers = allUsers,
                onViewOrReactStory = onViewOrReactStory,
                onReplyToStory = onReplyToStory,
                replyDraft = replyDraft,
                onReplyDraftChange = { replyDraft = it },
                context = context
            )
        }
    }
}
