/*
 * Renders one catalog product as a horizontal row: name, a price/stock/type summary and an
 * optional description on the left, and an Order button on the right that hands the product to the
 * caller's callback. Colors come from the passed token set and text styles from the Material
 * theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessProduct
import com.example.ui.theme.DlTokens

/**
 * Catalog row with a one-tap "Order" action.
 */
@Composable
internal fun ProductRow(
    product: BusinessProduct,
    tokens: DlTokens,
    onPlaceOrder: (BusinessProduct, Int, String) -> Unit,
) {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width the button leaves, so long names wrap
        // instead of pushing the button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(product.name, color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            // Cents become a two-decimal amount, e.g. 1999 gives "19.99"; String.format uses the
            // default locale, so the separator can differ.
            val price = String.format("%.2f", product.priceCents / 100.0)
            Text(
                "$$price · Stock ${product.stockQty} · ${product.productType}",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The description line is left out when empty or whitespace only.
            if (product.description.isNotBlank()) {
                Text(product.description, color = tokens.textTertiary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Tapping passes the product with 0 and an empty string as the other two arguments; the
        // test tag includes the product id so each row's button is addressable.
        OutlinedButton(
            onClick = { onPlaceOrder(product, 0, "") },
            modifier = Modifier.testTag("order_product_${product.id}"),
        ) { Text("Order") }
    }
}
