/*
 * Shared Compose pieces and text formatters for the chat screens: an avatar that shows a decoded
 * image or initials with a presence dot, a language chooser row, an empty-state card and audio
 * waveform bars. Composable extension functions turn status, settings category, sticker and chat
 * room model values into localized strings through string resources. The time helpers come in two
 * sets. The composable ones read string resources, while the plain ones return fixed English words
 * and can run outside composition. Colors are read from the current LocalDlTokens and
 * MaterialTheme values.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.ImageUtils
import com.example.core.LocaleHelper
import com.example.data.model.ChatRoom
import com.example.data.model.ChatType
import com.example.data.model.DlSticker
import com.example.data.model.OnlineStatus
import com.example.data.model.SettingsCategory
import com.example.ui.theme.DlRadius
import com.example.ui.theme.DlSizing
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens
import com.example.ui.theme.resolveAccessibleAccent
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Draws a circular avatar at the given size. It shows the decoded image when avatarBase64 yields a
 * bitmap, and otherwise up to two initials in the accent color. An optional presence dot sits in
 * the bottom-end corner.
 */
@Composable
fun DlAvatar(
    name: String,
    accent: String = "#00E5FF",
    avatarBase64: String? = null,
    status: String? = null,
    size: Dp = DlSizing.avatarMd,
    modifier: Modifier = Modifier
) {
    val tokens = LocalDlTokens.current
    // Every accent-derived color below (the tonal fill, the border and the initials) comes from
    // this resolved color rather than the raw string. It is resolved again whenever the theme's
    // dark flag changes.
    val resolvedAccent = resolveAccessibleAccent(hex = accent, isDark = tokens.isDark)
    // Dark themes get a stronger tint, 0.22 alpha against 0.14, so the tonal fill stays visible on
    // a dark surface.
    val tonalBackground = resolvedAccent.copy(alpha = if (tokens.isDark) 0.22f else 0.14f)
    // Takes the first letter of the first two non-blank words, so "ada  lovelace king" gives "AL";
    // the empty piece from the double space is filtered out. A blank name gives the "DL" fallback,
    // and keying on name reruns this only when the name changes.
    val initials = remember(name) {
        name.trim()
            .split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString("") { it.first().toString().uppercase() }
            .ifBlank { "DL" }
    }
    // Keyed on the encoded string, so decoding happens once per distinct value rather than on
    // every recomposition. A null result selects the initials branch.
    val bitmap = remember(avatarBase64) { ImageUtils.decodeBase64Bitmap(avatarBase64) }
    Box(modifier = modifier.size(size)) {
        // With an image, the backing fill is the neutral elevated surface because the image covers
        // it; only the initials view shows the accent tint.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(if (bitmap != null) tokens.surfaceElevated else tonalBackground)
                .border(
                    width = 1.dp,
                    color = resolvedAccent.copy(alpha = 0.42f),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.avatar_cd, name),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Avatars of 52 dp and above use the larger title style so the initials scale with
                // the circle.
                Text(
                    text = initials,
                    color = resolvedAccent,
                    fontWeight = FontWeight.Bold,
                    style = if (size >= 52.dp) {
                        MaterialTheme.typography.titleLarge
                    } else {
                        MaterialTheme.typography.titleMedium
                    }
                )
            }
        }
        // status is a raw string matched against enum names. Both null and "OFFLINE" hide the dot,
        // and any unrecognised value falls through to the tertiary color.
        if (status != null && status != OnlineStatus.OFFLINE.name) {
            val dotColor = when (status) {
                OnlineStatus.ONLINE.name -> tokens.statusOnline
                OnlineStatus.AWAY.name -> tokens.statusAway
                OnlineStatus.DND.name -> tokens.statusBusy
                else -> tokens.textTertiary
            }
            // The outer surface-colored circle, then 2 dp of padding, then a second clip with the
            // status color leave a surface ring around the dot that separates it from the avatar.
            // The dot is 15 dp on avatars of 56 dp and up, and 12 dp otherwise.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(if (size >= 56.dp) 15.dp else 12.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(dotColor)
            )
        }
    }
}

/**
 * Shows a language icon followed by one equal-width chip per supported language. Tapping a chip
 * reports that option's code, and the chip whose code equals the normalized selection is
 * highlighted.
 */
@Composable
fun DlLanguageSelector(
    selectedLanguage: String,
    onSelectLanguage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val tokens = LocalDlTokens.current
    // Normalized so the incoming value is compared against the option codes in the same form; the
    // selection highlight depends on this equality.
    val normalized = LocaleHelper.normalizeCode(selectedLanguage)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Language,
            contentDescription = stringResource(R.string.language_label),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        // Selected chips get the primaryContainer fill, a thicker 1.5 dp primary border and bold
        // primary text. Unselected ones use the subtle surface, the hairline divider width and
        // medium weight.
        LocaleHelper.supportedLanguages.forEach { option ->
            val isSelected = normalized == option.code
            // Each chip takes weight 1f, so the chips split the width left after the icon and the
            // 8 dp gaps. The clip comes before clickable so the press ripple follows the rounded
            // corners, and the test tag embeds the option code.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = DlSizing.touchTarget)
                    .clip(RoundedCornerShape(DlRadius.md))
                    .clickable { onSelectLanguage(option.code) }
                    .testTag("language_option_${option.code}"),
                shape = RoundedCornerShape(DlRadius.md),
                color = if (isSelected) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    tokens.surfaceSubtle
                },
                border = BorderStroke(
                    if (isSelected) 1.5.dp else DlSizing.divider,
                    if (isSelected) MaterialTheme.colorScheme.primary else tokens.hairline
                )
            ) {
                Box(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Native names are limited to one line with an ellipsis, because equal weights
                    // give each chip a fixed share of the row.
                    Text(
                        text = option.nativeName,
                        color = if (isSelected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            tokens.textPrimary
                        },
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding an OnlineStatus value fails compilation until it gets a
 * string here. The same holds for the SettingsCategory mapping below.
 */
@Composable
fun OnlineStatus.localizedLabel(): String = when (this) {
    OnlineStatus.ONLINE -> stringResource(R.string.status_online)
    OnlineStatus.AWAY -> stringResource(R.string.status_away)
    OnlineStatus.DND -> stringResource(R.string.status_dnd)
    OnlineStatus.OFFLINE -> stringResource(R.string.status_offline)
}

@Composable
fun SettingsCategory.localizedTitle(): String = when (this) {
    SettingsCategory.ACCOUNT -> stringResource(R.string.settings_cat_account)
    SettingsCategory.PRIVACY -> stringResource(R.string.settings_cat_privacy)
    SettingsCategory.APPEARANCE -> stringResource(R.string.settings_cat_appearance)
    SettingsCategory.CHATS -> stringResource(R.string.settings_cat_chats)
    SettingsCategory.NOTIFICATIONS -> stringResource(R.string.settings_cat_notifications)
    SettingsCategory.STORAGE -> stringResource(R.string.settings_cat_storage)
    SettingsCategory.DEVICES -> stringResource(R.string.settings_cat_devices)
    SettingsCategory.SECURITY -> stringResource(R.string.settings_cat_security)
    SettingsCategory.ABOUT -> stringResource(R.string.settings_cat_about)
}

/**
 * Known sticker ids map to translated labels; any other id falls back to the sticker's own label
 * text, unlocalized.
 */
@Composable
fun DlSticker.localizedLabel(): String = when (id) {
    "dl_skull" -> stringResource(R.string.sticker_skull)
    "dl_rocket" -> stringResource(R.string.sticker_rocket)
    "dl_salute" -> stringResource(R.string.sticker_salute)
    "dl_shield" -> stringResource(R.string.sticker_shield)
    "dl_target" -> stringResource(R.string.sticker_target)
    "dl_bolt" -> stringResource(R.string.sticker_bolt)
    "dl_fire" -> stringResource(R.string.sticker_fire)
    "dl_lock" -> stringResource(R.string.sticker_lock)
    else -> label
}

/**
 * Non-direct chats use their stored title. Direct chats prefer the first participant name whose
 * key differs from myUid, so the title names the other person.
 */
@Composable
fun ChatRoom.localizedTitle(myUid: String): String {
    val chatType = ChatType.fromRaw(type)
    if (chatType != ChatType.DIRECT) {
        // A blank title falls back to the generic untitled string.
        return title.ifBlank { stringResource(R.string.common_untitled_fallback) }
    }

    // A blank name is discarded by takeIf, so it counts as missing and the code falls through to
    // the stored title. A map that holds only myUid also yields null here.
    val otherName = participantNames
        .entries
        .firstOrNull { it.key != myUid }
        ?.value
        ?.takeIf { it.isNotBlank() }

    // Fallback order is the other participant's name, then the stored title, then the generic
    // direct-chat string.
    return otherName ?: title.ifBlank { stringResource(R.string.common_direct_chat_fallback) }
}

/**
 * Renders a centered card with an icon badge, a title, a subtitle and an optional primary button.
 */
@Composable
fun DlEmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val tokens = LocalDlTokens.current
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(DlSpacing.base),
        shape = RoundedCornerShape(DlRadius.sheet),
        color = tokens.surfaceSubtle,
        border = BorderStroke(DlSizing.divider, tokens.hairline)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = DlSpacing.lg, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier
                    .size(DlSizing.avatarLg)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .border(
                        DlSizing.divider,
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A null content description keeps the icon out of accessibility announcements;
                // the title and subtitle carry the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(DlSizing.iconLg),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Spacer(modifier = Modifier.height(DlSpacing.base))
            Text(
                text = title,
                color = tokens.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            // The button appears only when both the label and the callback are given; either one
            // alone shows nothing.
            if (actionLabel != null && onAction != null) {
                Spacer(modifier = Modifier.height(DlSpacing.base))
                DlPrimaryButton(actionLabel, onAction)
            }
        }
    }
}

/**
 * Draws a row of thin rounded bars whose heights follow the samples. Bars up to progress use
 * activeColor to show the playback position.
 */
@Composable
fun AudioWaveformBars(
    samples: List<Int>,
    progress: Float = 0f,
    activeColor: Color = MaterialTheme.colorScheme.primary,
    inactiveColor: Color = LocalDlTokens.current.textTertiary.copy(alpha = 0.45f),
    modifier: Modifier = Modifier
) {
    // Keyed on samples. At most the first 24 samples are drawn, and an empty list shows the fixed
    // 16-bar placeholder instead.
    val bars = remember(samples) {
        if (samples.isEmpty()) {
            // Placeholder shape shown when there are no recorded samples.
            listOf(22, 46, 75, 58, 88, 42, 64, 38, 72, 50, 30, 62, 80, 44, 28, 54)
        } else {
            samples.take(24)
        }
    }
    Row(
        modifier = modifier.height(26.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        bars.forEachIndexed { index, sample ->
            val fraction = (index + 1).toFloat() / bars.size.toFloat()
            // The fraction is the bar's right edge as a share of the whole row. With 16 bars and
            // progress 0.5, bars 1 to 8 have fractions 0.0625 to 0.5 and turn active. A progress
            // of 0 leaves every bar inactive.
            val color = if (progress > 0f && fraction <= progress) activeColor else inactiveColor
            // Samples are clamped to 5..100, which gives heights from 5.95 dp to 24 dp and fits
            // the 26 dp row. For example, a sample of 50 gives 5 + 9.5 = 14.5 dp.
            val height = (5f + sample.coerceIn(5, 100) * 0.19f).dp
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(height)
                    .clip(RoundedCornerShape(DlRadius.xxs))
                    .background(color)
            )
        }
    }
}

/**
 * Picks a label from the elapsed milliseconds. Under a minute is "now", under an hour is whole
 * minutes ago, under 24 hours is the clock time, and anything older is month and day. A null
 * timestamp counts as now, and so does a future one, because its difference is negative.
 */
@Composable
fun formatRelativeTimeLocalized(timestamp: Timestamp?): String {
    if (timestamp == null) return stringResource(R.string.time_now)
    val date = timestamp.toDate()
    val diff = System.currentTimeMillis() - date.time
    return when {
        diff < 60_000 -> stringResource(R.string.time_now)
        // Integer division truncates, so 150,000 ms becomes 2 minutes.
        diff < 3_600_000 -> stringResource(R.string.time_minutes_ago, (diff / 60_000).toInt())
        // This tier counts 24 elapsed hours, not the calendar day. A message from 23:00 yesterday,
        // viewed at 09:00, therefore shows only its clock time.
        diff < 86_400_000 -> {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        }
        else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(date)
    }
}

/**
 * Labels a message's day as today, yesterday or a full date by comparing calendar year and
 * day-of-year in the default time zone. A null timestamp counts as today.
 */
@Composable
fun formatDateSeparatorLocalized(timestamp: Timestamp?): String {
    val date = timestamp?.toDate() ?: return stringResource(R.string.time_today)
    val now = java.util.Calendar.getInstance()
    val dayCal = java.util.Calendar.getInstance().apply { time = date }
    return when {
        dayCal.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) &&
            dayCal.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR) ->
            stringResource(R.string.time_today)
        else -> {
            // apply changes now itself to one day earlier, which is acceptable because the today
            // comparison has already used it. Calendar.add carries into the year, so on January 1
            // yesterday becomes December 31 of the previous year and the year check still matches.
            val yesterdayDay = now.apply {
                add(java.util.Calendar.DAY_OF_YEAR, -1)
            }
            if (dayCal.get(java.util.Calendar.YEAR) == yesterdayDay.get(java.util.Calendar.YEAR) &&
                dayCal.get(java.util.Calendar.DAY_OF_YEAR) == yesterdayDay.get(java.util.Calendar.DAY_OF_YEAR)
            ) {
                stringResource(R.string.time_yesterday)
            } else {
                SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(date)
            }
        }
    }
}

/**
 * Uses the same tiers as the composable version but returns fixed English text, with a compact
 * minutes form such as "2m", so it can be called outside composition.
 */
fun formatRelativeTime(ts: Timestamp?): String {
    if (ts == null) return "Now"
    val date = ts.toDate()
    val diff = System.currentTimeMillis() - date.time
    return when {
        diff < 60_000 -> "Now"
        diff < 3_600_000 -> "${diff / 60_000}m"
        diff < 86_400_000 -> {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        }
        else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(date)
    }
}

/**
 * Non-composable twin of the localized separator with fixed English labels; the same year and
 * day-of-year rules apply.
 */
fun formatDateSeparator(ts: Timestamp?): String {
    val date = ts?.toDate() ?: return "Today"
    val now = java.util.Calendar.getInstance()
    val dayCal = java.util.Calendar.getInstance().apply { time = date }
    
    return when {
        dayCal.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) &&
        dayCal.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR) -> "Today"
        else -> {
            // Changes now in place, as in the localized version; the today check has already read
            // it.
            val yesterdayCal = now.apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
            if (dayCal.get(java.util.Calendar.YEAR) == yesterdayCal.get(java.util.Calendar.YEAR) &&
                dayCal.get(java.util.Calendar.DAY_OF_YEAR) == yesterdayCal.get(java.util.Calendar.DAY_OF_YEAR)) {
                "Yesterday"
            } else {
                SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(date)
            }
        }
    }
}


/**
 * Minutes are not folded into hours, so 125 gives "02:05" and 3725 gives "62:05".
 */
fun formatDuration(seconds: Long): String {
    val m = seconds / 60
    val s = seconds % 60
    return String.format("%02d:%02d", m, s)
}

/**
 * Formats epoch milliseconds as 24-hour clock time in the device's default locale and time zone.
 */
fun formatTimestampClock(epochMs: Long): String = 
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(java.util.Date(epochMs))
