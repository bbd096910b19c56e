/*
 * Finishes a pending auth-code sign-in, then links the returned user or shows a banner on failure.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.R
import com.example.core.DeathLegionOAuthClient

internal suspend fun DlChatV3Coordinator.runCompletePendingDeathLegionAuthCode(context: Context) {
    // The error's own message is preferred. The string resource is used only when that message is
    // null.
    DeathLegionOAuthClient.completePendingAuthCode(context).fold(
        onSuccess = { user -> linkDeathLegionUserInfo(user) },
        onFailure = { err ->
            onBanner(err.message ?: s(R.string.v3_legion_token_failed))
        }
    )
}
