/*
 * Checks whether the stored token is still active and reports the answer in a banner, naming the
 * user and scope when it is.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.R
import com.example.core.DeathLegionOAuthClient

suspend fun introspectDeathLegionSessionJob(
    context: Context,
    coordinator: DlChatV3Coordinator
) {
    val result = DeathLegionOAuthClient.introspectActiveToken(context)
    result.onSuccess { introspection ->
        if (introspection.active) {
            // A blank username or scope is replaced by a fixed default, so the formatted message
            // never has empty slots.
            coordinator.onBanner(
                coordinator.s(
                    R.string.v3_legion_token_active,
                    introspection.username.ifBlank { "member" },
                    introspection.scope.ifBlank { "profile email identity unit" }
                )
            )
        } else {
            coordinator.onBanner(coordinator.s(R.string.v3_legion_token_inactive))
        }
    }.onFailure { e ->
        coordinator.onBanner(e.message ?: coordinator.s(R.string.v3_legion_token_failed))
    }
}
