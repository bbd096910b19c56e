/*
 * Listens to appearance prefs and stores the normalized app language on the view model. It
 * rewrites the welcome text only when the language actually changed and the AI chat still holds
 * nothing but that welcome entry.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.core.LocaleHelper
import com.example.data.repository.AppearancePrefs
import kotlinx.coroutines.flow.FlowCollector

/** Applies the app language from appearance prefs and re-localizes a lone welcome message when it changes. */
internal class AppearancePrefsCollector(private val model: DlChatViewModel) : FlowCollector<AppearancePrefs> {

    override suspend fun emit(prefs: AppearancePrefs) {
        val code = LocaleHelper.normalizeCode(prefs.appLanguage)
        // Compared before the write below, because reading after it would always report no change.
        val changed = model._currentLanguage.value != code
        model._currentLanguage.value = code
        // Once any other message exists, nothing is rewritten, so earlier replies keep their
        // original language.
        if (changed && model._aiMessages.value.size == 1 && model._aiMessages.value.first().id == "welcome") {
            val welcome = model.s(R.string.vm_ai_welcome)
            if (welcome.isNotBlank()) {
                model._aiMessages.value = listOf(model._aiMessages.value.first().copy(text = welcome))
            }
        }
    }
}
