/*
 * The design-system pieces the screens are built from: cards, a divider, loading and error
 * states, primary and secondary buttons, text and search fields, a section header, a status pill,
 * the top bar and a list row. Colours, radii and spacing come from LocalDlTokens and the Dl*
 * dimension objects, so every screen follows the current theme.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.DlRadius
import com.example.ui.theme.DlSizing
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

/**
 * A plain card on the card surface with a hairline border; content is laid out in a column.
 */
@Composable
fun DlCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // DlCard applies the caller's modifier unchanged and adds no width of its own; LoginScreen,
    // for example, passes fillMaxWidth itself.
    val tokens = LocalDlTokens.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(DlRadius.lg),
        color = tokens.surfaceCard,
        border = BorderStroke(DlSizing.divider, tokens.hairline)
    ) {
        // Content gets DlSpacing.md padding inside the border, and children are spaced
        // DlSpacing.sm apart.
        Column(
            modifier = Modifier.padding(DlSpacing.md),
            verticalArrangement = Arrangement.spacedBy(DlSpacing.sm),
            content = content
        )
    }
}

/**
 * A card that draws attention: its surface is tinted with containerColor and its border drawn in
 * it, so the colour reads as the card's accent while text on it stays legible.
 */
@Composable
fun DlFocalCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    content: @Composable ColumnScope.() -> Unit
) {
    // Unlike DlCard, DlFocalCard always fills the width and uses the larger xl radius and base
    // padding.
    val tokens = LocalDlTokens.current
    // compositeOver blends containerColor at 10% alpha onto the card surface and yields an opaque
    // colour, so the tint does not depend on what lies behind the card. The result is nine parts
    // card surface to one part accent. The border uses the same colour at 45%.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(DlRadius.xl),
        color = containerColor.copy(alpha = 0.10f).compositeOver(tokens.surfaceCard),
        border = BorderStroke(DlSizing.divider, containerColor.copy(alpha = 0.45f))
    ) {
        Column(
            modifier = Modifier.padding(DlSpacing.base),
            verticalArrangement = Arrangement.spacedBy(DlSpacing.sm),
            content = content
        )
    }
}

@Composable
fun DlHairlineDivider(modifier: Modifier = Modifier) {
    // The thickness and colour match the card borders, so dividers and card edges read as the same
    // line.
    HorizontalDivider(
        modifier = modifier,
        thickness = DlSizing.divider,
        color = LocalDlTokens.current.hairline
    )
}

/**
 * A centred progress indicator with an optional line of text under it.
 */
@Composable
fun DlLoadingState(
    label: String? = null,
    modifier: Modifier = Modifier
) {
    // Fills the width and centres its items horizontally, with DlSpacing.lg padding around the
    // spinner and the label.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(DlSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DlSpacing.md)
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        // A null, empty or whitespace-only label leaves just the spinner.
        if (!label.isNullOrBlank()) {
            Text(
                text = label,
                color = LocalDlTokens.current.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * A centred error icon with a title and the error's message.
 */
@Composable
fun DlErrorState(
    title: String,
    message: String,
    modifier: Modifier = Modifier
) {
    val tokens = LocalDlTokens.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(DlSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DlSpacing.sm)
    ) {
        // The icon has no content description because the title and message that follow carry the
        // meaning for screen readers.
        Icon(
            imageVector = Icons.Filled.ErrorOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier.size(DlSizing.iconLg)
        )
        Text(
            text = title,
            color = tokens.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center
        )
        Text(
            text = message,
            color = tokens.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * The filled main action. While isLoading it shows a spinner in place of the icon and cannot be
 * pressed.
 */
@Composable
fun DlPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    leadingIcon: ImageVector? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding
) {
    // The button is kept at least 36dp tall. It is pressable only when enabled is true and
    // isLoading is false; with enabled true and isLoading true, for example, it is disabled.
    Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 36.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(DlRadius.md),
        contentPadding = contentPadding
    ) {
        // While loading, the spinner takes the icon's place and leadingIcon is ignored. It is
        // drawn in onPrimary to match the button's content colour.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(DlSizing.iconSm),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.onPrimary
            )
            Spacer(Modifier.width(DlSpacing.sm))
        } else if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(DlSizing.iconSm))
            Spacer(Modifier.width(DlSpacing.sm))
        }
        // The label is held to one line and ellipsized, so long text never makes the button grow
        // taller.
        Text(text = text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun DlSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null
) {
    // There is no loading state here; callers disable the button through enabled, as LoginScreen
    // does during a request. The border uses the hairline token instead of the default outline
    // colour.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(DlRadius.md),
        border = BorderStroke(DlSizing.divider, LocalDlTokens.current.hairline)
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(DlSizing.iconSm))
            Spacer(Modifier.width(DlSpacing.sm))
        }
        Text(text = text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * An outlined text field. It is one line unless singleLine is false; the label, placeholder, icon
 * and supporting text appear only when given.
 */
@Composable
fun DlTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: ImageVector? = null,
    supportingText: String? = null
) {
    // An empty label passes null to the label slot, so no label is drawn at all. maxLines defaults
    // to 1 when singleLine is true and to Int.MAX_VALUE otherwise. The field always fills its
    // width, on top of the caller's modifier, and uses the pillInput radius.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = if (label.isNotEmpty()) {
            { Text(label) }
        } else {
            null
        },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        supportingText = supportingText?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        shape = RoundedCornerShape(DlRadius.pillInput)
    )
}

@Composable
fun DlSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier
) {
    // The search field has no label. It is always a single line with a search icon, fills the
    // width and uses the xl radius.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(DlRadius.xl)
    )
}

@Composable
fun DlSectionHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    // The horizontal padding is DlSpacing.base, the same inset DlListRow uses, so headers line up
    // with the rows beneath them.
    Text(
        text = title,
        modifier = modifier.padding(horizontal = DlSpacing.base, vertical = DlSpacing.sm),
        color = LocalDlTokens.current.textSecondary,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * A small rounded label with a dot, both in color, on a faint tint of the same colour.
 */
@Composable
fun DlStatusPill(
    text: String,
    color: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier
) {
    // The fill is the colour at 14% alpha and the border at 35%, while the dot and text use it at
    // full strength.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(DlRadius.xl),
        color = color.copy(alpha = 0.14f),
        border = BorderStroke(DlSizing.divider, color.copy(alpha = 0.35f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = DlSpacing.sm, vertical = DlSpacing.xxs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 6dp circle in the full colour sits before the text.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(color, CircleShape)
            )
            Spacer(Modifier.width(DlSpacing.xs))
            Text(
                text = text,
                color = color,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The screen header: a back button when onBack is given (otherwise leadingIcon, if any), the
 * title with an optional subtitle, and the actions at the end.
 */
@Composable
fun DlTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsDlDesignSystemKt.EmptyActions
) {
    val tokens = LocalDlTokens.current
    // The bar is exactly topBarHeight tall and spans the width, on the theme's surface colour.
    Surface(color = MaterialTheme.colorScheme.surface) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(DlSizing.topBarHeight)
                .padding(horizontal = DlSpacing.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onBack takes precedence over leadingIcon. A leadingIcon is centred in a
            // touch-target-sized box so the title starts where it would after a back button. With
            // neither, a DlSpacing.md spacer keeps the title off the edge.
            if (onBack != null) {
                IconButton(onClick = onBack, content = ComposableSingletonsDlDesignSystemKt.BackArrowIcon)
            } else if (leadingIcon != null) {
                Box(modifier = Modifier.size(DlSizing.touchTarget), contentAlignment = Alignment.Center) {
                    leadingIcon()
                }
            } else {
                Spacer(Modifier.width(DlSpacing.md))
            }
            // Weight 1f gives the titles all the width the actions leave, so the actions stay at
            // the end and long titles are ellipsized.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = tokens.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = tokens.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The actions go in their own row, so several icons line up at the end of the bar.
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
    }
}

/**
 * A row with optional leading and trailing slots around a title and optional subtitle; it is
 * clickable when onClick is given.
 */
@Composable
fun DlListRow(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    val tokens = LocalDlTokens.current
    // The clickable modifier is added only when onClick is given, and before the padding, so the
    // whole row including its padding is the touch area. The row is at least rowMinHeight tall.
    Row(
        modifier = modifier
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .defaultMinSize(minHeight = DlSpacing.rowMinHeight)
            .padding(horizontal = DlSpacing.base, vertical = DlSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The gap after the leading slot is added only when that slot is present, so a row without
        // it starts its title at the padding edge.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(DlSpacing.md))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = tokens.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Likewise, the gap before the trailing slot appears only when that slot is given.
        if (trailing != null) {
            Spacer(Modifier.width(DlSpacing.sm))
            trailing()
        }
    }
}

/** ListItem colours on a transparent container, with the theme's text colours. */
@Composable
fun dlListItemColors(): ListItemColors {
    // A transparent container lets a ListItem show whatever surface it sits on, such as a card.
    // The leading and trailing icons share the secondary text colour.
    val tokens = LocalDlTokens.current
    return ListItemDefaults.colors(
        containerColor = Color.Transparent,
        headlineColor = tokens.textPrimary,
        supportingColor = tokens.textSecondary,
        leadingIconColor = tokens.textSecondary,
        trailingIconColor = tokens.textSecondary
    )
}
