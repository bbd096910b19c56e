/*
 * Renders the calls tab and the full-screen call overlay in Jetpack Compose. CallsScreen turns the
 * user list into up to six quick-dial cards and lists recent calls from a UiState. Its voice and
 * video buttons go through a runtime-permission check before the caller's onStartCall runs.
 * ActiveCallOverlay keeps local mute, audio-route, camera and elapsed-seconds state, and effects
 * push route and mute to CallAudioRouter. It releases the router when the call's surface leaves
 * and reports elapsed seconds through onEnd. Three private helpers turn routes, call types and raw
 * status strings into localized labels that both screens use.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.R
import com.example.core.CallAudioRoute
import com.example.core.CallAudioRouter
import com.example.core.findActivity
import com.example.data.model.CallSession
import com.example.data.model.CallStatus
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.components.formatDuration
import com.example.ui.theme.LocalDlTokens
import com.example.ui.theme.DlCrimson
import com.example.ui.theme.DlEmerald
import com.example.ui.theme.contrastInkFor
import kotlinx.coroutines.delay

/**
 * Calls tab: quick-dial to other users with voice/video call actions, and the list of
 * recent calls.
 */
@Composable
fun CallsScreen(
    myUid: String,
    callsState: UiState<List<CallSession>>,
    allUsers: List<UserProfile>,
    onStartCall: (UserProfile, String /* callType: VOICE or VIDEO */) -> Unit,
    modifier: Modifier = Modifier,
    // Shown as a gear button in the top bar when set.
    onSettings: (() -> Unit)? = null,
    // Restriction banner text. Null/blank → no banner.
    contextualBanner: String? = null,
    onBannerAction: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val tokens = LocalDlTokens.current

    // Hold a pending call target while we ask for runtime permissions, then resume it
    // once RECORD_AUDIO is granted. Voice needs RECORD_AUDIO; video additionally asks for CAMERA.
    var pending by remember { mutableStateOf<Pair<UserProfile, String>?>(null) }
    // The result callback runs after the system dialog closes, possibly after recomposition. That
    // is why the target is read from the remembered pending state rather than captured from the
    // click.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val target = pending
        // Pending is cleared before the grant check, so a refused request leaves no stale target
        // to start later.
        pending = null
        // Only RECORD_AUDIO decides the outcome, so a video call still starts when only CAMERA was
        // refused. A missing entry, as from a dismissed dialog, compares unequal to true and
        // starts nothing.
        if (target != null && grants[Manifest.permission.RECORD_AUDIO] == true) {
            onStartCall(target.first, target.second)
        }
    }

    // Starts the call at once when every needed permission is already held; otherwise it parks the
    // target and asks for them. Only one target can wait at a time, and a second tap before the
    // result overwrites the first.
    fun launchWithPermissions(profile: UserProfile, callType: String) {
        val need = if (callType == "VIDEO") {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
        // True as soon as any one permission is not granted. The whole array is then requested,
        // including any permission already held.
        val missing = need.any { perm ->
            ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED
        }
        if (missing) {
            pending = profile to callType
            permissionLauncher.launch(need)
        } else {
            onStartCall(profile, callType)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The gear action appears only when onSettings is supplied; without it the top bar has no
        // actions.
        com.example.ui.components.DlTopBar(
            title = stringResource(R.string.calls_title),
            subtitle = stringResource(R.string.calls_subtitle),
            actions = {
                if (onSettings != null) {
                    IconButton(
                        onClick = onSettings,
                        modifier = Modifier.testTag("tab_settings")
                    ) { Icon(Icons.Filled.Settings, null) }
                }
            }
        )
        // A null, empty or whitespace-only banner text hides the banner completely, along with its
        // action.
        if (!contextualBanner.isNullOrBlank()) {
            ContextualRestrictionBanner(contextualBanner, onBannerAction)
        }

        // Quick-dial: other signed-in users, with voice/video call affordances.
        val others = allUsers.filter { it.userId != myUid }
        // When the current user is the only profile, the quick-dial header, the card row and the
        // trailing divider are all left out.
        if (others.isNotEmpty()) {
            DlSectionHeader(stringResource(R.string.calls_quick_dial))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = com.example.ui.theme.DlSpacing.base, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(com.example.ui.theme.DlSpacing.md),
                verticalAlignment = Alignment.Top
            ) {
                // At most six cards are built. With nine other users, only the first six in
                // allUsers order are shown, and the row scrolls sideways if they overflow.
                for (profile in others.take(6)) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = tokens.surfaceSubtle,
                        border = BorderStroke(1.dp, tokens.hairline)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            DlAvatar(profile.displayName, profile.avatarColor, profile.photoDataBase64, profile.onlineStatus, 38.dp)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(profile.displayName, style = MaterialTheme.typography.titleMedium)
                                Text("@${profile.username}", color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                            Spacer(Modifier.width(6.dp))
                            // Both buttons route through launchWithPermissions, so onStartCall
                            // only ever gets "VOICE" or "VIDEO" from this row.
                            IconButton(onClick = { launchWithPermissions(profile, "VOICE") }) {
                                Icon(Icons.Filled.Call, contentDescription = stringResource(R.string.calls_voice_cd), tint = tokens.statusOnline)
                            }
                            IconButton(onClick = { launchWithPermissions(profile, "VIDEO") }) {
                                Icon(Icons.Filled.Videocam, contentDescription = stringResource(R.string.calls_video_cd))
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(com.example.ui.theme.DlSpacing.sm))
            com.example.ui.components.DlHairlineDivider()
        }

        DlSectionHeader(stringResource(R.string.calls_recent))
        // Loading, Error and Success each fill the space below the recent-calls header; the header
        // itself is always shown.
        when (callsState) {
            is UiState.Loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                com.example.ui.components.DlLoadingState(stringResource(R.string.calls_loading))
            }
            is UiState.Error -> com.example.ui.components.DlErrorState(
                stringResource(R.string.calls_error_title),
                callsState.message
            )
            is UiState.Success -> {
                val calls = callsState.data
                // An empty Success list shows the empty state instead of an empty LazyColumn.
                if (calls.isEmpty()) {
                    com.example.ui.components.DlEmptyState(
                        icon = Icons.Filled.Call,
                        title = stringResource(R.string.calls_empty_title),
                        subtitle = stringResource(R.string.calls_empty_subtitle)
                    )
                } else {
                    // Rows are read-only history; extra bottom padding keeps the last row clear.
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 84.dp)) {
                        // Items are keyed by call id, which must be unique within the list for
                        // LazyColumn. Stable keys let rows keep their identity when history
                        // updates reorder the list.
                        items(callsState.data, key = { it.id }) { call ->
                            val peerName = if (call.callerId == myUid) call.calleeName else call.callerName
                            // The supporting line joins type, status and formatted duration with
                            // middle dots. For a video call that ended after 125 seconds, it is
                            // the video label, the ended label and formatDuration(125).
                            ListItem(
                                headlineContent = { Text(peerName, color = tokens.textPrimary) },
                                supportingContent = {
                                    Text(
                                        "${localizedCallType(call.callType)} · ${localizedCallStatus(call.status)} · ${formatDuration(call.durationSeconds)}",
                                        color = tokens.textSecondary,
                                        style = MaterialTheme.typography.labelMedium
                                    )
                                },
                                leadingContent = { DlAvatar(peerName, size = com.example.ui.theme.DlSizing.avatarLg) },
                                colors = com.example.ui.components.dlListItemColors(),
                                trailingContent = {
                                    DlStatusPill(localizedCallStatus(call.status), tokens.textSecondary)
                                }
                            )
                            com.example.ui.components.DlHairlineDivider()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen call surface for ringing and active calls. Mute and the audio route are
 * applied through [CallAudioRouter].
 */
@Composable
fun ActiveCallOverlay(
    myUid: String,
    call: CallSession,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onEnd: (durationSeconds: Long) -> Unit
) {
    val context = LocalContext.current
    // findActivity can yield null. In that case the picture-in-picture button is never shown,
    // since it needs an activity to enter that mode.
    val activity = context.findActivity()
    val tokens = LocalDlTokens.current

    // Mute, route and camera flags are remembered without keys. They are set once when the overlay
    // first composes and survive later updates to the same call object.
    var muted by remember { mutableStateOf(false) }
    // Voice calls start on the earpiece; video calls start on the speaker.
    var route by remember {
        // Only the exact string "VIDEO" selects the speaker; every other call type starts on the
        // earpiece.
        mutableStateOf(
            if (call.callType == "VIDEO") CallAudioRoute.SPEAKER else CallAudioRoute.EARPIECE
        )
    }
    var cameraOn by remember { mutableStateOf(call.callType == "VIDEO") }
    // Seconds the call has been active; reset when the call id changes.
    var activeSeconds by remember(call.id) { mutableLongStateOf(0L) }

    val status = CallStatus.fromRaw(call.status)
    val isRinging = status == CallStatus.RINGING
    // Incoming means this user is the callee. Together with RINGING, it decides whether accept and
    // decline buttons replace the in-call controls.
    val isIncoming = call.calleeId == myUid
    val peerName = if (call.callerId == myUid) call.calleeName else call.callerName

    val statusLabel = localizedLabel(route)
    val callTypeLabel = localizedCallType(call.callType)

    // Release the call audio when this call's surface goes away.
    DisposableEffect(call.id) {
        onDispose {
            CallAudioRouter.releaseAudioFocus(context)
        }
    }
    // Restarts whenever status changes, which cancels any running loop. The counter therefore only
    // advances while the status is ACTIVE. After three ticks the header shows formatDuration(3).
    LaunchedEffect(status) {
        if (status == CallStatus.ACTIVE) {
            // The loop never exits by itself; it stops only when the effect is cancelled by a
            // status change or by leaving composition.
            while (true) {
                delay(1000)
                activeSeconds += 1
            }
        }
    }
    // Runs on first composition and again after every route or mute change. The router always
    // receives the current pair, so the mute button only needs to flip state.
    LaunchedEffect(route, muted) {
        CallAudioRouter.applyAudioRoute(context, route, muted)
    }

    // Backdrop, ink, accent and control fills all come from the call tokens.
    val backdrop = tokens.overlayBackdrop
    val backdropMid = tokens.overlayBackdropMid
    val ink = tokens.overlayInk       // primary text/icon on the backdrop
    val accent = tokens.overlayAccent   // status label / pill
    // Translucent fill behind the signaling card.
    val inkHalo = ink.copy(alpha = 0.08f)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(backdrop, backdropMid, backdrop)))
            .padding(com.example.ui.theme.DlSpacing.lg),
        contentAlignment = Alignment.TopStart
    ) {
        // Picture-in-picture, for video calls on devices that support it.
        if (call.callType == "VIDEO" && activity != null && CallAudioRouter.isPipSupported(context)) {
            IconButton(
                onClick = { CallAudioRouter.enterCallPipMode(activity) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(CircleShape)
                    .background(tokens.overlaySurface)
            ) {
                Icon(Icons.Filled.PictureInPictureAlt, stringResource(R.string.call_pip_cd), tint = ink)
            }
        }

        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            DlAvatar(
                peerName,
                size = com.example.ui.theme.DlSizing.avatarHero
            )
            Spacer(Modifier.height(20.dp))
            Text(peerName, style = MaterialTheme.typography.displaySmall, color = ink)
            Spacer(Modifier.height(com.example.ui.theme.DlSpacing.sm))
            // Ringing shows an incoming label with the call type for the callee and a plain
            // ringing label for the caller. Active shows type, elapsed time and current route. Any
            // other status falls back to its localized status name.
            Text(
                when (status) {
                    CallStatus.RINGING -> if (isIncoming) {
                        stringResource(R.string.call_incoming_type, callTypeLabel)
                    } else {
                        stringResource(R.string.call_ringing)
                    }
                    CallStatus.ACTIVE -> stringResource(R.string.call_active_header, callTypeLabel, formatDuration(activeSeconds), statusLabel)
                    else -> localizedCallStatus(status.name)
                },
                color = accent,
                style = MaterialTheme.typography.titleMedium
            )
            // Group calls add a pill showing how many participant ids the call carries, for
            // example 3 for a three-entry list.
            if (call.groupCall) {
                Spacer(Modifier.height(com.example.ui.theme.DlSpacing.sm))
                DlStatusPill(
                    stringResource(R.string.call_group_pill, call.participantUids.size),
                    accent
                )
            }
            Spacer(Modifier.height(com.example.ui.theme.DlSpacing.base))
            Surface(
                shape = RoundedCornerShape(com.example.ui.theme.DlRadius.pillInput),
                color = inkHalo,
                border = BorderStroke(com.example.ui.theme.DlSizing.divider, tokens.overlayBorder)
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = com.example.ui.theme.DlSpacing.base, vertical = com.example.ui.theme.DlSpacing.md),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Signaling state from the stored SDP offer and answer.
                    val offer = if (call.sdpOffer.isNullOrBlank()) {
                        stringResource(R.string.call_signaling_pending)
                    } else {
                        stringResource(R.string.call_signaling_offer_sent)
                    }
                    // A missing answer adds nothing to the text. With an offer sent and no answer,
                    // the status line carries only the offer-sent label.
                    val answer = if (call.sdpAnswer.isNullOrBlank()) {
                    ""
                    } else {
                        stringResource(R.string.call_signaling_answer_linked)
                    }
                    // The offer and answer labels are joined directly, with no separator added
                    // here, and passed as one argument to the status string.
                    Text(
                        stringResource(R.string.call_signaling_status, offer + answer),
                        color = DlEmerald,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.height(com.example.ui.theme.DlSpacing.xs))
                    Text(
                        stringResource(R.string.call_signaling_disclosure, statusLabel),
                        color = tokens.overlayInkMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // Controls
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 28.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the callee of a ringing call sees accept and decline. The caller of a ringing
            // call, and both sides of active or ended calls, see mute, route, optional camera and
            // end.
            if (isRinging && isIncoming) {
                Button(
                    onClick = onDecline,
                    modifier = Modifier.testTag("decline_call_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = DlCrimson, contentColor = ink)
                ) { Text(stringResource(R.string.call_decline_cta)) }
                Button(
                    onClick = onAccept,
                    modifier = Modifier.testTag("accept_call_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = DlEmerald, contentColor = contrastInkFor(DlEmerald))
                ) { Text(stringResource(R.string.call_accept_cta)) }
            } else {
                // Mute toggle; applied by the route effect above.
                IconButton(
                    onClick = { muted = !muted },
                    modifier = Modifier
                        .size(com.example.ui.theme.DlSizing.avatarLg)
                        .clip(CircleShape)
                        .background(if (muted) ink else tokens.overlaySurface)
                ) {
                    Icon(
                        if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        stringResource(R.string.call_mute_cd),
                        tint = if (muted) backdrop else ink
                    )
                }
                // Cycle to the next audio route.
                IconButton(
                    onClick = {
                        route = CallAudioRoute.entries[(route.ordinal + 1) % CallAudioRoute.entries.size]
                    },
                    modifier = Modifier
                        .size(com.example.ui.theme.DlSizing.avatarLg)
                        .clip(CircleShape)
                        .background(if (route != CallAudioRoute.EARPIECE) ink else tokens.overlaySurface)
                ) {
                    // This when lists every CallAudioRoute entry with no else branch, so adding an
                    // entry to the enum makes this fail to compile until an icon is chosen.
                    val audioIcon = when (route) {
                        CallAudioRoute.SPEAKER -> Icons.Filled.VolumeUp
                        CallAudioRoute.BLUETOOTH -> Icons.Filled.BluetoothAudio
                        CallAudioRoute.EARPIECE -> Icons.Filled.Hearing
                    }
                    Icon(
                        audioIcon,
                        stringResource(R.string.call_audio_route_cd, statusLabel),
                        tint = if (route != CallAudioRoute.EARPIECE) backdrop else ink
                    )
                }
                // Camera toggle, video calls only.
                if (call.callType == "VIDEO") {
                    IconButton(
                        onClick = { cameraOn = !cameraOn },
                        modifier = Modifier
                            .size(com.example.ui.theme.DlSizing.avatarLg)
                            .clip(CircleShape)
                            .background(if (!cameraOn) ink else tokens.overlaySurface)
                    ) {
                        Icon(
                            if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                            stringResource(R.string.call_camera_cd),
                            tint = if (!cameraOn) backdrop else ink
                        )
                    }
                }
                // End call, reporting the elapsed active seconds.
                IconButton(
                    onClick = {
                        onEnd(activeSeconds)
                    },
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(DlCrimson)
                        .testTag("end_call_button")
                ) {
                    Icon(Icons.Filled.CallEnd, stringResource(R.string.call_end_cd), tint = ink)
                }
            }
        }
    }
}

/** Localized, non-null label for the active audio route (used in the call status line). */
@Composable
private fun localizedLabel(route: CallAudioRoute): String = when (route) {
    CallAudioRoute.SPEAKER -> stringResource(R.string.audio_route_speaker)
    CallAudioRoute.BLUETOOTH -> stringResource(R.string.audio_route_bluetooth)
    CallAudioRoute.EARPIECE -> stringResource(R.string.audio_route_earpiece)
}

/** Localized human label for a raw VOICE/VIDEO call type. */
@Composable
private fun localizedCallType(type: String): String = when (type.uppercase()) {
    "VIDEO" -> stringResource(R.string.calls_type_video)
    else -> stringResource(R.string.calls_type_voice)
}

/** Localized human label for a raw call status string. */
@Composable
private fun localizedCallStatus(status: String): String = when (CallStatus.fromRaw(status)) {
    CallStatus.RINGING -> stringResource(R.string.calls_status_ringing)
    CallStatus.ACTIVE -> stringResource(R.string.calls_status_active)
    CallStatus.ENDED -> stringResource(R.string.calls_status_ended)
    CallStatus.DECLINED -> stringResource(R.string.calls_status_declined)
    CallStatus.MISSED -> stringResource(R.string.calls_status_missed)
}
