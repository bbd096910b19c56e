/*
 * Returns a lazy-list item lambda that draws one bot profile as a full-width rounded card,
 * coloured and outlined from the theme tokens. The lambda reads items[index], so the list must be
 * given an item count no larger than items.size, or the lookup throws.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.BotProfile
import com.example.ui.theme.DlTokens

// Content of one bot profile row in the developer portal's lazy list.
internal fun developerPortalItem(
    items: List<BotProfile>,
    tokens: DlTokens,
    onOpenBotConsole: () -> Unit,
    onToggleBotEnabled: (BotProfile) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val profile = items[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = tokens.surfaceElevated,
        border = BorderStroke(1.dp, tokens.hairline)
    ) {
        // Both callbacks are passed on unchanged. onOpenBotConsole takes no argument, so the
        // caller cannot tell from it which row was used.
        BotProfileDetails(
            profile = profile,
            tokens = tokens,
            onOpenBotConsole = onOpenBotConsole,
            onToggleBotEnabled = onToggleBotEnabled
        )
    }
}
