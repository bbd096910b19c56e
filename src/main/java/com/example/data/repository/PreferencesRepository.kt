/*
 * Stores appearance and local UI settings in a Preferences DataStore and exposes them as a flow of
 * AppearancePrefs. Reads map each key to a field and use a fixed default when the key is absent,
 * so the flow emits complete values even before anything has been written. Writes take two paths:
 * saveAppearance overwrites the five appearance keys together, while saveLocalUiPreferences
 * changes only the settings passed as non-null. Each save runs as one DataStore edit transaction,
 * and the flow re-emits after it commits.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/*
 * Provides one preferences DataStore per Context, visible only inside this file.
 */
/**
 * The delegate creates this store once per process, so only one DataStore should use this name.
 */
private val Context.dlPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "dl_chat_appearance"
)

class PreferencesRepository(private val context: Context) {

    private val keyTheme = stringPreferencesKey("theme_mode")
    private val keyAccent = stringPreferencesKey("accent_hex")
    private val keyBubble = stringPreferencesKey("bubble_style")
    /**
     * Kept as a double key, so writes widen the Float and reads narrow it back; for example, 1.2f
     * is stored as 1.2000000476837158 and read back as 1.2f.
     */
    private val keyFontScale = doublePreferencesKey("font_scale")
    private val keyWallpaper = stringPreferencesKey("wallpaper_id")

    // Local UI preferences, written through saveLocalUiPreferences.
    private val keyReducedMotion = booleanPreferencesKey("reduced_motion")
    private val keyMessageNotifications = booleanPreferencesKey("message_notifications")
    private val keyGroupNotifications = booleanPreferencesKey("group_notifications")
    private val keyCallNotifications = booleanPreferencesKey("call_notifications")
    private val keyVibrationEnabled = booleanPreferencesKey("vibration_enabled")
    private val keyWifiOnlyMedia = booleanPreferencesKey("wifi_only_media")
    private val keyCompactDensity = booleanPreferencesKey("compact_density")
    private val keyAppLanguage = stringPreferencesKey("app_language")

    /**
     * Every DataStore emission is mapped again, with defaults for missing keys: an empty store
     * yields DARK theme, scale 1f, the nebula wallpaper, language "en", all notifications on, and
     * reduced motion, Wi-Fi-only media and compact density off.
     */
    val appearanceFlow: Flow<AppearancePrefs> = context.dlPreferencesDataStore.data.map { preferences ->
        AppearancePrefs(
            themeMode = preferences[keyTheme] ?: "DARK",
            accentColorHex = preferences[keyAccent] ?: "#00E5FF",
            bubbleStyle = preferences[keyBubble] ?: "MODERN",
            fontScale = preferences[keyFontScale]?.toFloat() ?: 1f,
            wallpaperId = preferences[keyWallpaper] ?: "nebula",
            reducedMotion = preferences[keyReducedMotion] ?: false,
            messageNotifications = preferences[keyMessageNotifications] ?: true,
            groupNotifications = preferences[keyGroupNotifications] ?: true,
            callNotifications = preferences[keyCallNotifications] ?: true,
            vibrationEnabled = preferences[keyVibrationEnabled] ?: true,
            wifiOnlyMedia = preferences[keyWifiOnlyMedia] ?: false,
            compactDensity = preferences[keyCompactDensity] ?: false,
            appLanguage = preferences[keyAppLanguage] ?: "en"
        )
    }

    /**
     * Only the appearance fields of prefs are written; its notification, motion, media, density
     * and language fields are ignored, so this call never changes those settings.
     */
    suspend fun saveAppearance(prefs: AppearancePrefs) {
        context.dlPreferencesDataStore.edit { pref ->
            pref[keyTheme] = prefs.themeMode
            pref[keyAccent] = prefs.accentColorHex
            pref[keyBubble] = prefs.bubbleStyle
            pref[keyFontScale] = prefs.fontScale.toDouble()
            pref[keyWallpaper] = prefs.wallpaperId
        }
    }

    /**
     * A null argument leaves its key untouched, while false is written as a real value; calling
     * with only wifiOnlyMedia = true changes that one key.
     */
    suspend fun saveLocalUiPreferences(
        reducedMotion: Boolean? = null,
        messageNotifications: Boolean? = null,
        groupNotifications: Boolean? = null,
        callNotifications: Boolean? = null,
        vibrationEnabled: Boolean? = null,
        wifiOnlyMedia: Boolean? = null,
        compactDensity: Boolean? = null,
        appLanguage: String? = null
    ) {
        context.dlPreferencesDataStore.edit { pref ->
            reducedMotion?.let { pref[keyReducedMotion] = it }
            messageNotifications?.let { pref[keyMessageNotifications] = it }
            groupNotifications?.let { pref[keyGroupNotifications] = it }
            callNotifications?.let { pref[keyCallNotifications] = it }
            vibrationEnabled?.let { pref[keyVibrationEnabled] = it }
            wifiOnlyMedia?.let { pref[keyWifiOnlyMedia] = it }
            compactDensity?.let { pref[keyCompactDensity] = it }
            appLanguage?.let { pref[keyAppLanguage] = it }
        }
    }
}
