/*
 * One order in the business suite's order list: product, quantity, total and status, and for a
 * store that can manage it a button that moves the order to the next BusinessOrderStatus step.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessOrder
import com.example.data.model.BusinessOrderStatus
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.DlTokens

@Composable
internal fun BusinessOrderItem(
    order: BusinessOrder,
    tokens: DlTokens,
    canManage: Boolean,
    onUpdateStatus: (orderId: String, newStatus: String) -> Unit
) {
    val status = BusinessOrderStatus.fromRaw(order.status)
    // The step after the current one in declaration order; completed and cancelled orders have none.
    val next = BusinessOrderStatus.entries.getOrNull(status.ordinal + 1)
        ?.takeIf { it != BusinessOrderStatus.CANCELLED }
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("business_order_${order.id}"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, tokens.hairline)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("${order.productName} × ${order.quantity}", color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
            Text(
                "$${String.format("%.2f", order.totalCents / 100.0)} · ${order.paymentStatus} · ${order.deliveryMethod}",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            DlStatusPill(text = status.label)
            if (canManage && next != null) {
                OutlinedButton(
                    onClick = { onUpdateStatus(order.id, next.name) },
                    modifier = Modifier.testTag("order_next_status_${order.id}")
                ) { Text("Move to ${next.label}") }
            }
        }
    }
}
