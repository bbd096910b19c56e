/*
 * Wraps a settings flow so that every collected value passes through the saving collector before
 * it reaches the given collector.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserSetting
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DlChatViewModelMapUserSetting(
    private val upstream: Flow<UserSetting?>,
    private val viewModel: DlChatViewModel
) : Flow<UserSetting?> {
    override suspend fun collect(collector: FlowCollector<UserSetting?>) {
        upstream.collect(DlChatViewModelMapUserSettingCollector(collector, viewModel))
    }
}
