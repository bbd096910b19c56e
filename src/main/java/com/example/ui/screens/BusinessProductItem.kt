/*
 * Renders one BusinessProduct as a bordered card with its name, price and preparation time, its
 * add-on and combo counts, and a place-order button. The list, theme tokens and order callback are
 * fixed at construction. Each invoke call reads the product by index, and a click hands the
 * product, its add-ons and its combos to the callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessProduct
import com.example.ui.theme.DlPalette
import com.example.ui.theme.DlTokens

private class BusinessProductItem(
    private val items: List<BusinessProduct>,
    private val tokens: DlTokens,
    private val onPlaceOrder: (BusinessProduct, List<*>, List<*>) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = tokens.surfaceElevated,
            border = BorderStroke(1.dp, tokens.hairline)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                Text(p.name, color = tokens.textPrimary, fontWeight = FontWeight.Medium)
                Text("${p.price} • ${p.preparationTime}", color = DlPalette.Amber, fontSize = 12.sp)
                // Shows only the list sizes, so a product with two add-ons and no combos reads "2
                // add-ons • 0 combos".
                Text("${p.addOns.size} add-ons • ${p.combos.size} combos", color = tokens.textSecondary, fontSize = 12.sp)
                // enabled follows p.available, so an unavailable product shows a disabled button
                // and onPlaceOrder is never called for it.
                Button(
                    onClick = { onPlaceOrder(p, p.addOns, p.combos) },
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = p.available,
                    colors = ButtonDefaults.buttonColors(containerColor = DlPalette.Maroon)
                ) {
                    Icon(Icons.Rounded.ShoppingCart, null, modifier = Modifier.size(18.dp))
                    Text(text = " Place order", modifier = Modifier.padding(start = 4.dp))
                }
            }
        }
    }
}
