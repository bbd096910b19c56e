/*
 * Creates or updates a help article, with its category, markdown body and published flag, under
 * the caller's staff role, then shows a banner with the result.
 */
package com.example.ui.viewmodel

import com.example.data.model.SupportCategory
import com.example.data.repository.SupportRepository

suspend fun DlChatV6Coordinator.upsertHelpArticle(
    repository: SupportRepository,
    articleId: String?,
    category: SupportCategory,
    title: String,
    summary: String,
    bodyMarkdown: String,
    published: Boolean,
) {
    // The role is taken once, when the call starts.
    val role = staffRoleState.value
    val result = repository.upsertHelpArticle(
        articleId,
        category,
        title,
        summary,
        bodyMarkdown,
        published,
        role,
    )
    result.onSuccess { onBanner("Help article saved.") }
    result.onFailure { onBanner(it.message ?: "Couldn't save help article.") }
}
