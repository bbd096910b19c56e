/*
 * Refreshes the access token, then links the returned profile to the workspace, showing a banner
 * for each success or failure.
 */
package com.example.ui.viewmodel

import android.content.Context

import com.example.R
import com.example.core.DeathLegionOAuthClient

suspend fun DlChatV3Coordinator.refreshDeathLegionSessionTask(context: Context) {
    val tokenOutcome = DeathLegionOAuthClient.refreshAccessToken(context)
    tokenOutcome.onSuccess { info ->
        val outcome = workspaceRepository.linkDeathLegionProfile(info)
        outcome.onSuccess {
            // A blank or whitespace-only username falls back to legionUserId, so the banner still
            // shows a name.
            val display = info.username.ifBlank { info.legionUserId }
            onBanner(s(R.string.v3_legion_refreshed, display))
        }
        outcome.onFailure { error ->
            onBanner(error.message ?: s(R.string.v3_legion_save_failed))
        }
    }
    tokenOutcome.onFailure { error ->
        onBanner(error.message ?: s(R.string.v3_legion_token_failed))
    }
}
