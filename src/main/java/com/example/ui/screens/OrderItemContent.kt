/*
 * Draws one order from a lazy list as a full-width card with 14dp rounded corners and a 1dp
 * hairline border, leaving the inner layout to OrderCardContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessAccount
import com.example.data.model.BusinessOrder
import com.example.ui.theme.DlTokens

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.OrderItemContent(
    items: List<BusinessOrder>,
    index: Int,
    tokens: DlTokens,
    primaryBusiness: BusinessAccount,
    onUpdateOrderStatus: (BusinessOrder, String) -> Unit,
) {
    // Throws if index is outside items, so the caller must pass an index taken from this same
    // list.
    val order = items[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, tokens.hairline),
    ) {
        // The business and status callback are forwarded unchanged.
        OrderCardContent(
            order = order,
            tokens = tokens,
            primaryBusiness = primaryBusiness,
            onUpdateOrderStatus = onUpdateOrderStatus,
        )
    }
}
