/*
 * Passes the notification id straight to the repository; no banner is shown.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

suspend fun DlChatEcosystemCoordinator.markNotificationRead(repository: BusinessEcosystemRepository, notifId: String) {
    repository.markNotificationRead(notifId)
}
