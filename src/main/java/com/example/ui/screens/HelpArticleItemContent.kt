/*
 * Draws one help-article row of a lazy list. The list calls invoke with an item index, and the
 * article at that index is shown as a full-width, rounded, bordered card whose body is
 * HelpArticleCardContent. A click runs OpenArticleAction, which is built from that article and the
 * shared readingArticle state.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.HelpArticle
import com.example.ui.theme.DlTokens

class HelpArticleItemContent(
    private val items: List<HelpArticle>,
    private val tokens: DlTokens,
    private val readingArticle: MutableState<HelpArticle?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val article = items[index]
        val shape = RoundedCornerShape(14.dp)
        val surfaceElevated = tokens.surfaceElevated
        val stroke = BorderStroke(1.dp, tokens.hairline)
        // Clipping comes before clickable so the press ripple stays inside the 14.dp rounded
        // corners instead of the square bounds.
        val modifier = Modifier.fillMaxWidth().clip(shape)
        // The action is keyed on the article, so it is rebuilt only when a different article lands
        // at this index.
        val function = remember(article) { OpenArticleAction(article, readingArticle) }
        val surfaceModifier = modifier
            .clickable(onClick = function)
            .testTag("help_article_" + article.id)
        Surface(
            modifier = surfaceModifier,
            shape = shape,
            color = surfaceElevated,
            border = stroke
        ) {
            HelpArticleCardContent(article = article, tokens = tokens)
        }
    }
}
