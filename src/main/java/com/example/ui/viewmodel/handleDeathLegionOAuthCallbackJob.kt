/*
 * Finishes the OAuth callback by exchanging the code and the callback's state for a session, then
 * passes the returned user info to the coordinator to link, or shows a banner.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.R
import com.example.core.DeathLegionCallbackPayload
import com.example.core.DeathLegionOAuthClient

suspend fun handleDeathLegionOAuthCallbackJob(
    context: Context,
    code: String,
    callback: DeathLegionCallbackPayload,
    coordinator: DlChatV3Coordinator
) {
    val result = DeathLegionOAuthClient.exchangeCodeForSession(
        context,
        code,
        callback.state,
        true
    )
    result.onSuccess {
        coordinator.linkDeathLegionUserInfo(it)
    }.onFailure { e ->
        coordinator.onBanner(e.message ?: coordinator.s(R.string.v3_legion_token_failed))
    }
}
