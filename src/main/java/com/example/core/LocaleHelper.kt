/*
 * Resolves the app's language codes and builds contexts whose resources use the chosen language.
 * The app ships English, and Sinhala and Tamil texts for the sign-in and register screens, the
 * bottom-bar tabs and Settings' section titles and appearance section (other texts stay English);
 * any other code falls back to English.
 */
package com.example.core

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object LocaleHelper {
    const val DEFAULT_LANGUAGE = "en"

    val supportedLanguages: List<AppLanguageOption> = listOf(
        AppLanguageOption(code = "en", nativeName = "English"),
        AppLanguageOption(code = "si", nativeName = "සිංහල"),
        AppLanguageOption(code = "ta", nativeName = "தமிழ்")
    )

    /**
     * Reduces a code such as "SI", " ta-LK " or "en_US" to its language part and returns it when
     * supported, otherwise "en".
     */
    fun normalizeCode(code: String?): String {
        val language = code.orEmpty().trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
        return if (supportedLanguages.any { it.code == language }) language else DEFAULT_LANGUAGE
    }

    /**
     * The result wraps context itself, so the activity behind it stays reachable (findActivity),
     * while its resources are those of the chosen language.
     */
    fun localizedContext(context: Context, code: String?): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(normalizeCode(code)))
        val localizedResources = context.createConfigurationContext(configuration).resources
        return object : ContextWrapper(context) {
            override fun getResources(): Resources = localizedResources
        }
    }

    /**
     * Reads a string resource in the given language; without a context there is nothing to read
     * and the result is empty.
     */
    fun getString(context: Context?, language: String?, resId: Int, vararg args: Any): String {
        if (context == null) return ""
        val resources = localizedContext(context, language).resources
        return if (args.isEmpty()) resources.getString(resId) else resources.getString(resId, *args)
    }
}
