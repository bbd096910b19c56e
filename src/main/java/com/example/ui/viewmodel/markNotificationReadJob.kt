/*
 * Passes a single notification's read mark to the linked-devices repository.
 */
package com.example.ui.viewmodel

import com.example.data.repository.LinkedDevicesRepository

suspend fun markNotificationReadJob(
    repo: LinkedDevicesRepository,
    notifId: String
) {
    repo.markNotificationRead(notifId)
}
