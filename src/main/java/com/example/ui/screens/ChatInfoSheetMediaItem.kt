/*
 * Draws one media thumbnail in a lazy list row. The message at the given index supplies Base64
 * media data, which is decoded into a bitmap and shown as an 88 dp cropped image with rounded
 * corners and a hairline border.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.core.ImageUtils
import com.example.data.model.ChatMessage
import com.example.ui.theme.DlTokens

internal class ChatInfoSheetMediaItem(
    private val items: List<ChatMessage>,
    private val tokens: DlTokens
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Keying remember on the Base64 string decodes once per distinct value instead of on every
        // recomposition. New data for the same row decodes again.
        val bitmap = remember(message.mediaDataBase64) {
            ImageUtils.decodeBase64Bitmap(message.mediaDataBase64)
        }
        // When decoding gives null, the row renders nothing at all and shows no placeholder.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = message.text,
                modifier = Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, tokens.hairline, RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
