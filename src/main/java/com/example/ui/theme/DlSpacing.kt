/*
 * Spacing scale in Dp, plus chat bubble padding and layout limits, read through DlTheme.spacing;
 * every value is constant except the row padding helper.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale. */
object DlSpacing {
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val base: Dp = 16.dp
    val lg: Dp = 24.dp
    val xl: Dp = 32.dp
    val xxl: Dp = 48.dp

    // Chat-specific
    val bubblePaddingH: Dp = 12.dp
    val bubblePaddingV: Dp = 9.dp
    val bubbleMaxWidth: Dp = 320.dp

    // Layout
    val screenMaxWidth: Dp = 600.dp
    val rowMinHeight: Dp = 52.dp
    val touchTargetMin: Dp = 48.dp

    /**
     * Vertical row padding: rowVertical(true) gives 9.dp, rowVertical(false) gives 13.dp.
     */
    fun rowVertical(compact: Boolean): Dp = if (compact) 9.dp else 13.dp
}
