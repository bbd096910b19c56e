/*
 * Calls revokeSession on the OAuth client, then unlinks the profile and shows a banner: a fixed
 * message on success, the error's own message on failure.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.R
import com.example.core.DeathLegionOAuthClient

internal suspend fun DlChatV3Coordinator.runDisconnectDeathLegion(context: Context) {
    DeathLegionOAuthClient.revokeSession(context)
    workspaceRepository.unlinkDeathLegionProfile()
        .onSuccess {
            onBanner(s(R.string.v3_legion_unlinked))
        }
        .onFailure { e ->
            onBanner(e.message ?: s(R.string.v3_legion_save_failed))
        }
}
