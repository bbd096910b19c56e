/*
 * Renders one CRM BusinessCustomer as a centered card: a round badge with the name's first
 * character, then the name, its tags, the private note and the order count.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

@Composable
internal fun BusinessCustomerItem(customer: BusinessCustomer, tokens: DlTokens) {
        val c = customer
        DlFocalCard {
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(modifier = Modifier.size(64.dp).background(DlPalette.WineBg, CircleShape), contentAlignment = Alignment.Center) {
                    // take(1) gives the first character, so "Ada" becomes "A", and an empty name
                    // gives an empty badge rather than an error.
                    Text(c.displayName.take(1), color = DlPalette.Wine, fontWeight = FontWeight.SemiBold)
                }
                Text(c.displayName, color = tokens.textPrimary, fontWeight = FontWeight.Medium)
                Text(c.tags.joinToString(" • "), color = tokens.textSecondary, fontSize = 12.sp)
                Text(c.internalNote, color = DlPalette.Amber, fontSize = 11.sp)
                Text("${c.totalOrders} orders", color = tokens.textSecondary, fontSize = 11.sp)
            }
        }
}
