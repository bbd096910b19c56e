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

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.core.ImageUtils
import com.example.data.model.StoryItem
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlTextField
import com.example.ui.components.formatRelativeTimeLocalized
import com.example.ui.theme.DlRadius
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.accentColorOptions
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
    val showCreateDialogState = remember { mutableStateOf(false) }
    var showCreateDialog by showCreateDialogState
    // Holds a position in `stories`, not a story id, or null when the viewer is closed. The check
    // at the viewer guards it because the list can shrink or reorder under it.
    val activeStoryIndexState = remember { mutableStateOf<Int?>(null) }
    var activeStoryIndex by activeStoryIndexState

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
                            actionLabel = androidx.compose.ui.res.stringResource(com.example.R.string.stories_empty_cta),
                            onAction = { showCreateDialog = true }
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
                                                name = story.authorName,
                                                accent = story.backgroundHex,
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
        val textState = remember { mutableStateOf("") }
        var text by textState
        // The default colour is given as a hex string and is passed unchanged to `onCreateStory`
        // unless the user changes it.
        val selectedColorState = remember { mutableStateOf("#00E5FF") }
        var selectedColor by selectedColorState
        val selectedImageUriState = remember { mutableStateOf<android.net.Uri?>(null) }
        var selectedImageUri by selectedImageUriState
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
                StoriesScreenLambda21(
                    pickImage = pickImageLauncher,
                    displayUsers = allUsers,
                    caption = textState,
                    selectedUri = selectedImageUriState,
                    selectedAccent = selectedColorState,
                    currentUserId = myUid,
                    selectedBlocked = selectedUserIds
                )
            },
            confirmButton = {
                submitButton(
                    onSubmit = onCreateStory,
                    selectedTagUserIds = selectedUserIds,
                    titleText = textState,
                    tempImageUri = selectedImageUriState,
                    tempCaptionText = selectedColorState,
                    showStoryDialog = showCreateDialogState
                )
            },
            dismissButton = {
                dismissButton(showStoryDialog = showCreateDialogState)
            }
        )
    }

    // Story viewer dialog
    val currentIndex = activeStoryIndex
    // A stale index, such as one past the end after the list shrank, keeps the viewer hidden. The
    // effect below then clears the index, so the viewer stays closed.
    LaunchedEffect(currentIndex, stories.size) {
        if (currentIndex != null && (currentIndex < 0 || currentIndex >= stories.size)) {
            activeStoryIndex = null
        }
    }
    if (currentIndex != null && currentIndex >= 0 && currentIndex < stories.size) {
        val story = stories[currentIndex]
        // Keyed by story id, so moving to another story resets progress to 0. Toggling
        // `showViewers` does not reset it, because this remember is not keyed on that flag.
        val progress = remember(story.id) { androidx.compose.runtime.mutableFloatStateOf(0f) }
        // Both the reply draft and the viewers flag are scoped to the current story, so they reset
        // when the viewer moves on.
        val replyDraftState = remember(story.id) { mutableStateOf("") }
        var replyDraft by replyDraftState
        val showViewersState = remember(story.id) { mutableStateOf(false) }
        var showViewers by showViewersState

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
            StoryPage(
                item = story,
                tokens = tokens,
                viewersOpen = showViewersState,
                stories = stories,
                storyIndex = currentIndex,
                progressState = progress,
                currentUserId = myUid,
                storyIndexState = activeStoryIndexState,
                profiles = allUsers,
                onReact = onViewOrReactStory,
                replyState = replyDraftState,
                context = context,
                onReply = onReplyToStory
            )
        }
    }
}

/** The top bar's settings icon, the floating button's icon and the create dialog's title. */
@Composable
private fun settingsButtonIcon() {
    Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.shell_settings_cd))
}

@Composable
private fun createStoryFabIcon() {
    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.stories_post_fab_cd))
}

@Composable
private fun storyDialogTitle() {
    Text(stringResource(R.string.stories_create_title))
}

/*
 * Builds the body of a story composer: a multi-line caption field, a button that opens the system
 * photo picker, a scrolling row of accent-colour chips, and up to three checkboxes for hiding the
 * story from other users. All state lives in MutableState and SnapshotStateList objects owned by
 * the caller. Every edit here writes straight into those objects, and Compose recomposes the
 * readers. The small private functions are the click and change handlers, and each one mutates
 * exactly one of those holders.
 */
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

/*
 * Backs a story-posting dialog: small accessors over Compose state holders, toggles that add or
 * remove a user's id in a tag list, and Post and Cancel buttons. Post passes the title, caption,
 * image URI and tagged ids to onSubmit, then hides the dialog; Cancel only hides it. All state
 * lives in holders owned by the caller.
 */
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

/*
 * Draws one full-screen story inside a stories viewer, with a progress strip, author header, tap
 * zones, media and text, reactions and a reply box. StoryPage keeps no state of its own: the
 * caller passes MutableState holders, and this code writes to them only through small setter
 * helpers. Setting the story-index holder to null is how the viewer closes. That happens on the
 * close button, on a forward tap past the last story, after any reaction and after a sent reply.
 * sendReply builds the quoted reply text, passes it to onReply, clears the draft and then closes
 * the viewer.
 */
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

/**
 * Readers and writers of the caller's holders that the composer, the Post button and the story
 * page above go through.
 */
private fun StoriesScreenLambda11(selectedAccent: MutableState<String>): String = selectedAccent.value
private fun StoriesScreenLambda14(selectedUri: MutableState<Uri?>): Uri? = selectedUri.value
private fun setText(state: MutableState<String>, value: String) { state.value = value }
private fun getTitle(state: MutableState<String>) = state.value
private fun getCaption(state: MutableState<String>) = state.value
private fun getImageUri(state: MutableState<Uri?>) = state.value
private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isViewersOpen(state: MutableState<Boolean>) = state.value
private fun setViewersOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getReplyText(state: MutableState<String>) = state.value
