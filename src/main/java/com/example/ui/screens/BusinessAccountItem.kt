/*
 * Renders one BusinessAccount entry of the business directory as a bordered, rounded row with its
 * name and a line of handle, category and verification label.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessAccount
import com.example.data.model.BusinessVerificationStatus
import com.example.ui.theme.DlTokens

@Composable
internal fun BusinessAccountItem(biz: BusinessAccount, tokens: DlTokens) {
        val a = biz
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = tokens.surfaceElevated,
            border = BorderStroke(1.dp, tokens.hairline)
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(a.name, color = tokens.textPrimary, fontWeight = FontWeight.Medium)
                    Text("@${a.username} · ${a.category} · ${BusinessVerificationStatus.fromRaw(a.verifiedStatus).label}", color = tokens.textSecondary, fontSize = 12.sp)
                }
            }
        }
}
