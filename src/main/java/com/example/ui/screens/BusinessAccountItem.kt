/*
 * Renders one BusinessAccount entry as a bordered, rounded row with its name and value and an
 * optional trailing chevron. The list and theme tokens are fixed at construction, and each invoke
 * call reads the entry by index, which throws IndexOutOfBoundsException outside 0 until
 * items.size.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessAccount
import com.example.ui.theme.DlTokens

private class BusinessAccountItem(
    private val items: List<BusinessAccount>,
    private val tokens: DlTokens
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val a = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = tokens.surfaceElevated,
            border = BorderStroke(1.dp, tokens.hairline)
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column all the width the chevron leaves, so the icon
                // stays at the right edge and a long name wraps instead of pushing it off.
                Column(modifier = Modifier.weight(1f)) {
                    Text(a.name, color = tokens.textPrimary, fontWeight = FontWeight.Medium)
                    Text(a.value, color = tokens.textSecondary, fontSize = 12.sp)
                }
                // The chevron is drawn only when hasChevron is true, and it has no content
                // description.
                if (a.hasChevron) {
                    Icon(Icons.Rounded.ChevronRight, null, tint = tokens.textTertiary, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}
