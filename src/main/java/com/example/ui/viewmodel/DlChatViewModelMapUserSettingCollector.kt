/*
 * Relays a settings stream one value at a time and stores each setting's appearance fields as a
 * side effect.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserSetting
import com.example.data.repository.AppearancePrefs
import kotlinx.coroutines.flow.FlowCollector

// Saves each non-null setting as appearance prefs, then passes it on unchanged.
class DlChatViewModelMapUserSettingCollector(
    private val downstream: FlowCollector<UserSetting?>,
    private val viewModel: DlChatViewModel
) : FlowCollector<UserSetting?> {
    override suspend fun emit(value: UserSetting?) {
        // A null value skips the save but is still emitted below. fontScale is converted to Float
        // for the prefs.
        value?.let { setting ->
            viewModel.preferencesRepository.saveAppearance(
                AppearancePrefs(
                    setting.themeMode,
                    setting.accentColorHex,
                    setting.bubbleStyle,
                    setting.fontScale.toFloat(),
                    setting.wallpaperId
                )
            )
        }
        // This runs only after saveAppearance returns, so downstream sees each setting after its
        // save call.
        downstream.emit(value)
    }
}
