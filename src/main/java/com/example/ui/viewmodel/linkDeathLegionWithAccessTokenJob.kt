/*
 * Links an account from an access token already held by fetching its user info, ending with the
 * same coordinator step as the OAuth callback job.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.R
import com.example.core.DeathLegionOAuthClient

suspend fun linkDeathLegionWithAccessTokenJob(
    context: Context,
    accessToken: String,
    coordinator: DlChatV3Coordinator
) {
    val result = DeathLegionOAuthClient.fetchUserInfo(context, accessToken)
    result.onSuccess {
        coordinator.linkDeathLegionUserInfo(it)
    }.onFailure { e ->
        coordinator.onBanner(e.message ?: coordinator.s(R.string.v3_legion_token_failed))
    }
}
