/*
 * Renders one entry of a BusinessCustomer list as a centered card: a round badge with the name's
 * first character, then the name, a phone and email line, the achievement and the favorite tool.
 * The list and theme tokens are fixed at construction, and each invoke call looks the entry up by
 * index, so an index still being drawn must stay inside the list.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessCustomer
import com.example.ui.components.DlFocalCard
import com.example.ui.theme.DlPalette
import com.example.ui.theme.DlTokens

private class BusinessCustomerItem(
    private val items: List<BusinessCustomer>,
    private val tokens: DlTokens
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is in 0 until items.size.
        val c = items[index]
        DlFocalCard {
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(modifier = Modifier.size(64.dp).background(DlPalette.WineBg, CircleShape), contentAlignment = Alignment.Center) {
                    // take(1) gives the first character, so "Ada" becomes "A", and an empty name
                    // gives an empty badge rather than an error.
                    Text(c.name.take(1), color = DlPalette.Wine, fontWeight = FontWeight.SemiBold)
                }
                Text(c.name, color = tokens.textPrimary, fontWeight = FontWeight.Medium)
                Text("${c.phone} • ${c.email}", color = tokens.textSecondary, fontSize = 12.sp)
                Text(c.achievement, color = DlPalette.Amber, fontSize = 11.sp)
                Text("Favorite ${c.favoriteTool}", color = tokens.textSecondary, fontSize = 11.sp)
            }
        }
    }
}
