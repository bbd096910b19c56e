/*
 * Renders one warning from a fixed list as a full-width, rounded, bordered card, and is meant to
 * be invoked once per index from a lazy list item. The card's colours come from the shared tokens,
 * and the body and acknowledge callback are passed on to AccountStatusWarningCardContent.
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

import com.example.data.model.UserWarning
import com.example.ui.theme.DlTokens

class AccountStatusWarningItem(
    private val items: List<UserWarning>,
    private val tokens: DlTokens,
    private val onAcknowledgeWarning: (UserWarning) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val warning = items[index]

        // Rounded, bordered surface that holds the warning card
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = tokens.surfaceElevated,
            border = BorderStroke(1.dp, tokens.hairline)
        ) {
            // The callback is handed down unchanged, so acknowledging reports the exact
            // UserWarning at this index.
            AccountStatusWarningCardContent(
                warning = warning,
                tokens = tokens,
                onAcknowledgeWarning = onAcknowledgeWarning
            )
        }
    }
}
