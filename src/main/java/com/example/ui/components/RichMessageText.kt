/*
 * Renders chat message text with a small inline markup (bold, italic, inline code, tap-to-reveal
 * spoilers and bare http/https links), a code block with a copy button, and a tray of sticker
 * tiles. A single regex finds the markup tokens. containsRichFormatting uses it to test a string,
 * and RichMessageText uses it to build a styled AnnotatedString. Taps on that text are resolved
 * through string annotations: spoiler ids toggle entries in a state map that is part of the
 * remember key, so the string is rebuilt; URLs go to the platform URI handler. DlCodeBlock and
 * StickerPickerRow are independent composables that share only the theme tokens.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.DlSticker
import com.example.data.model.DlStickerPack
import com.example.ui.theme.DlRadius
import com.example.ui.theme.DlSizing
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.LocalDlTokens

/**
 * Markdown-lite matcher: **bold**, *italic*, `code`, ||spoiler||, links.
 */
private val richTokenRegex = Regex(
    pattern = "(\\*\\*[^*]+\\*\\*|\\*[^*]+\\*|`[^`]+`|\\|\\|[^|]+\\|\\||https?://[^\\s<>()]+)",
)

/**
 * Uses the same regex as RichMessageText, so a false result means RichMessageText would append the
 * whole string unchanged as one plain run.
 */
fun containsRichFormatting(text: String): Boolean =
    richTokenRegex.containsMatchIn(text)

/**
 * Inline rich text: **bold**, *italic*, `code`, ||spoiler||, and bare http(s) links.
 * Spoilers reveal in place on tap. Links open through [LocalUriHandler].
 */
@Composable
fun RichMessageText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    linkColor: Color = MaterialTheme.colorScheme.primary,
    baseColor: Color = LocalDlTokens.current.textPrimary,
) {
    // Read during composition so the click lambda below can open links without a composable
    // context.
    val uriHandler = LocalUriHandler.current
    // Per-spoiler revealed flags keyed by the spoiler's index in this string.
    val revealed = remember(text) { mutableStateMapOf<Int, Boolean>() }
    // surfaceCard is part of the remember key below, so a theme change rebuilds the inline-code
    // background.
    val dlColors = LocalDlTokens.current

    // revealed.toMap() takes a snapshot of the spoiler flags as a key. Toggling a spoiler changes
    // the key and forces the string to be rebuilt with that spoiler shown or masked. Reading the
    // state map here also makes this composable recompose when the map changes.
    val annotated = remember(text, revealed.toMap(), linkColor, baseColor, dlColors.surfaceCard) {
        buildAnnotatedString {
            // cursor is the first source character not yet emitted. Text between matches is copied
            // as plain text. spoilerIndex numbers spoilers in order of appearance, and that number
            // is their key in revealed.
            var cursor = 0
            var spoilerIndex = 0
            richTokenRegex.findAll(text).forEach { match ->
                if (match.range.first > cursor) {
                    append(text.substring(cursor, match.range.first))
                }
                val value = match.value
                when {
                    // The bold test must come before the italic one because a "**x**" match also
                    // starts and ends with a single asterisk. For example, "**hi**" emits "hi" in
                    // bold.
                    value.startsWith("**") && value.endsWith("**") && value.length > 4 -> {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(value.substring(2, value.length - 2))
                        }
                    }

                    // The regex only matches a single-asterisk pair with no asterisk inside, so
                    // "*hi*" becomes italic "hi".
                    value.startsWith("*") && value.endsWith("*") && value.length > 2 -> {
                        withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                            append(value.substring(1, value.length - 1))
                        }
                    }

                    value.startsWith("`") && value.endsWith("`") && value.length > 2 -> {
                        withStyle(
                            SpanStyle(
                                fontFamily = JetBrainsMonoFontFamily,
                                background = dlColors.surfaceCard,
                                color = linkColor,
                            ),
                        ) {
                            // Padding spaces widen the background box around the code. The output
                            // is therefore longer than the source: "`x`" (3 chars) becomes " x "
                            // (3 chars), while "**x**" (5 chars) becomes "x" (1 char). This means
                            // annotation offsets refer to the built string, not to the input text.
                            append(" ${value.substring(1, value.length - 1)} ")
                        }
                    }

                    value.startsWith("||") && value.endsWith("||") && value.length > 4 -> {
                        // Ids are stable only while the text stays the same. The revealed map is
                        // recreated when the text changes, so old ids never carry over.
                        val id = spoilerIndex++
                        val isRevealed = revealed[id] == true
                        val inner = value.substring(2, value.length - 2)
                        if (isRevealed) {
                            // The SPOILER annotation is pushed in both states so that a tap can
                            // hide a revealed spoiler again as well as show a hidden one.
                            pushStringAnnotation("SPOILER", id.toString())
                            withStyle(
                                SpanStyle(
                                    background = linkColor.copy(alpha = 0.22f),
                                ),
                            ) {
                                append(" $inner ")
                            }
                            pop()
                        } else {
                            // While hidden, the masked text uses a transparent colour, so only the
                            // grey background shows. The glyph count is clamped: a 2-char secret
                            // shows 4 blocks, a 10-char secret shows 10, and a 30-char secret
                            // shows 18.
                            pushStringAnnotation("SPOILER", id.toString())
                            withStyle(
                                SpanStyle(
                                    background = dlColors.textTertiary.copy(alpha = 0.35f),
                                    color = Color.Transparent,
                                ),
                            ) {
                                // Mask the hidden text with 4 to 18 block glyphs.
                                append(
                                    "\u2588".repeat(inner.length.coerceIn(4, 18)),
                                )
                            }
                            // pop() closes the annotation opened above, so that only the mask
                            // carries the SPOILER tag.
                            pop()
                        }
                    }

                    value.startsWith("http://") || value.startsWith("https://") -> {
                        pushStringAnnotation("URL", value)
                        withStyle(
                            SpanStyle(
                                color = linkColor,
                                textDecoration = TextDecoration.Underline,
                                fontWeight = FontWeight.Medium,
                            ),
                        ) { append(value) }
                        pop()
                    }

                    else -> append(value)
                }
                // range.last is inclusive, so +1 moves the cursor just past the token.
                cursor = match.range.last + 1
            }
            // Emits any text after the last token, or the whole string when there were no matches.
            if (cursor < text.length) {
                append(text.substring(cursor))
            }
        }
    }

    // baseColor replaces the colour in style. Span colours set above (links, code, the transparent
    // mask) still override it for their own ranges.
    val combinedStyle = style.copy(color = baseColor)

    // offset is a position in annotated, the built string with padding and masks, which is why
    // lookups go through annotations rather than the source text.
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = combinedStyle,
        onClick = { offset ->
            annotated.getStringAnnotations("SPOILER", start = offset, end = offset)
                .firstOrNull()
                ?.let { spoiler ->
                    spoiler.item.toIntOrNull()?.let { id ->
                        revealed[id] = !(revealed[id] ?: false)
                    }
                    // A spoiler hit ends handling, so the URL lookup runs only when the tap is
                    // outside every spoiler. A missing flag counts as hidden, so the first tap
                    // reveals.
                    return@ClickableText
                }
            annotated.getStringAnnotations("URL", start = offset, end = offset)
                .firstOrNull()
                ?.let { url ->
                    try {
                        // openUri can throw when no handler exists for the URI, and the catch
                        // keeps the tap from crashing the UI.
                        uriHandler.openUri(url.item)
                    } catch (_: Exception) {
                        // Ignore - invalid scheme or no handler.
                    }
                }
        },
    )
}

/**
 * Code block with an optional `[language]` first line as header, monospace body and copy action.
 */
@Composable
fun DlCodeBlock(
    rawText: String,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    // Colours for the code surface, header, border and text all come from the theme tokens.
    val dlColors = LocalDlTokens.current
    val clipboard = LocalClipboardManager.current
    // Keyed on rawText, so the "copied" state resets when the block shows different code. Nothing
    // else shown here sets it back to false.
    var copied by remember(rawText) { mutableStateOf(false) }
    val lines = rawText.lines()
    val language = when {
        // A first line such as "[kotlin]" becomes the header "KOTLIN". Any other first line gives
        // the header "CODE".
        lines.firstOrNull()?.startsWith("[") == true && lines.first().endsWith("]") ->
            lines.first().removePrefix("[").removeSuffix("]").uppercase()

        else -> "CODE"
    }
    // The header line is dropped from the body only when there is more text after it. A lone
    // "[sql]" shows the header SQL and keeps "[sql]" as the body.
    val bodyText = if (language != "CODE" && lines.size > 1) {
        lines.drop(1).joinToString("\n")
    } else {
        rawText
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(DlRadius.sm),
        color = dlColors.codeSurface,
        border = BorderStroke(DlSizing.divider, dlColors.codeBorder),
    ) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(dlColors.codeHeaderSurface)
                    .padding(horizontal = 10.dp, vertical = DlSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = language,
                    style = MaterialTheme.typography.labelSmall,
                    fontFamily = JetBrainsMonoFontFamily,
                    color = accent,
                )
                // Copies bodyText, so the language line is never placed on the clipboard.
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(bodyText))
                        copied = true
                    },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = DlSpacing.xxs),
                ) {
                    Icon(
                        if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                        stringResource(R.string.conv_code_copy_cd),
                        modifier = Modifier.size(DlSizing.iconXs),
                        tint = if (copied) dlColors.statusOnline else dlColors.codeMutedInk,
                    )
                    Spacer(Modifier.width(DlSpacing.xs))
                    Text(
                        text = stringResource(
                            if (copied) R.string.conv_code_copied else R.string.conv_code_copy,
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (copied) dlColors.statusOnline else dlColors.codeMutedInk,
                    )
                }
            }
            // The horizontal scroll gives the Text unbounded width, so long code lines scroll
            // sideways instead of wrapping.
            Box(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(10.dp),
            ) {
                Text(
                    text = bodyText,
                    style = dlColors.messagingType.codeBlock,
                    color = dlColors.codeSyntax,
                )
            }
        }
    }
}

/* -------------------------------------------------------------------------- */
/*                              Sticker picker                              */
/* -------------------------------------------------------------------------- */

/** Horizontal tray of built-in stickers; a tap reports the sticker through [onSelectSticker]. */
@Composable
fun StickerPickerRow(
    onSelectSticker: (DlSticker) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dlColors = LocalDlTokens.current
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = DlSpacing.md, vertical = DlSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(DlSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // One tile is built for each built-in sticker. clip comes before clickable so that the
        // touch ripple is clipped to the rounded pill shape.
        DlStickerPack.builtInStickers.forEach { sticker ->
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(DlRadius.pillInput))
                    .clickable { onSelectSticker(sticker) },
                shape = RoundedCornerShape(DlRadius.pillInput),
                color = dlColors.surfaceElevated,
                border = BorderStroke(DlSizing.divider, dlColors.hairline),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = DlSpacing.md, vertical = DlSpacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The glyph is shown at a fixed 24.sp, whatever the typography settings, above
                    // the smaller localized label.
                    Text(
                        text = sticker.glyph,
                        fontSize = 24.sp,
                    )
                    Text(
                        text = sticker.localizedLabel(),
                        style = MaterialTheme.typography.labelSmall,
                        color = dlColors.textSecondary,
                    )
                }
            }
        }
    }
}
