/*
 * Fixed dimensions for touch targets, the top bar, dividers, icons and avatars, held as constant
 * Dp values and read through DlTheme.sizing.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fixed component sizes. */
object DlSizing {
    val touchTarget: Dp = 48.dp
    val topBarHeight: Dp = 60.dp
    val divider: Dp = 1.dp
    val iconXs: Dp = 14.dp
    val iconSm: Dp = 18.dp
    val iconMd: Dp = 22.dp
    val iconLg: Dp = 28.dp
    val avatarSm: Dp = 36.dp
    val avatarMd: Dp = 46.dp
    val avatarChat: Dp = 48.dp
    val avatarLg: Dp = 56.dp
    val avatarHero: Dp = 104.dp
}
