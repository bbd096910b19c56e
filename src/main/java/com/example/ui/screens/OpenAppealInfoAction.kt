/*
 * Builds a click handler that, when run, selects the given appeal for info and clears the draft
 * text.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.AppealRecord

internal fun OpenAppealInfoAction(
    appeal: AppealRecord,
    infoTargetAppeal: MutableState<AppealRecord?>,
    infoDraft: MutableState<String>,
): () -> Unit {
    return {
        infoTargetAppeal.value = appeal
        infoDraft.value = ""
    }
}
