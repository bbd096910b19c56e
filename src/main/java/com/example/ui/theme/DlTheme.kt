/*
 * Gathers theme tokens: tokens reads LocalDlTokens, so it needs a composition; the other
 * properties return fixed objects usable anywhere.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable

/**
 * Accessor for design tokens — use inside any @Composable.
 */
object DlTheme {
    val tokens: DlTokens
        @Composable get() = LocalDlTokens.current

    val spacing get() = DlSpacing
    val radius get() = DlRadius
    val sizing get() = DlSizing
    val elevation get() = DlElevation
}
