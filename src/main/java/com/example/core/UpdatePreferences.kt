/*
 * Keeps update-check settings in the context's updateDataStore and exposes them as a flow of
 * UpdatePrefs with defaults filled in. Each setter runs its own edit of one key, and current()
 * reads the first emitted snapshot.
 */
package com.example.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Gives each Context one shared preferences DataStore; the delegate keeps a single instance per
 * process for this file name.
 */
private val Context.updateDataStore: DataStore<Preferences> by preferencesDataStore(name = "dl_update_prefs")

class UpdatePreferences(private val context: Context) {

    /**
     * Missing keys fall back to defaults, so a fresh store reads as the stable channel with
     * auto-check and Wi-Fi-only on and a last check of 0L.
     */
    val flow: Flow<UpdatePrefs> = context.updateDataStore.data.map { preferences ->
        val channel = preferences[Keys.CHANNEL] ?: "stable"
        val autoCheck = preferences[Keys.AUTO_CHECK] ?: true
        val wifiOnly = preferences[Keys.WIFI_ONLY] ?: true
        val lastCheck = preferences[Keys.LAST_CHECK] ?: 0L
        UpdatePrefs(
            channel,
            autoCheck,
            wifiOnly,
            lastCheck
        )
    }

    /**
     * Suspends until the store emits once and returns that snapshot; later edits do not reach the
     * caller.
     */
    suspend fun current(): UpdatePrefs = flow.first()

    suspend fun setChannel(channel: String) {
        // Only "beta" is kept; any other value falls back to "stable".
        val safe = if (channel == "beta") "beta" else "stable"
        context.updateDataStore.edit { preferences ->
            preferences[Keys.CHANNEL] = safe
        }
    }

    suspend fun setAutoCheckEnabled(enabled: Boolean) {
        context.updateDataStore.edit { preferences ->
            preferences[Keys.AUTO_CHECK] = enabled
        }
    }

    suspend fun setWifiOnly(enabled: Boolean) {
        context.updateDataStore.edit { preferences ->
            preferences[Keys.WIFI_ONLY] = enabled
        }
    }

    /**
     * Stores wall-clock epoch milliseconds, so changing the device clock shifts the recorded
     * value.
     */
    suspend fun markCheckedNow() {
        context.updateDataStore.edit { preferences ->
            preferences[Keys.LAST_CHECK] = System.currentTimeMillis()
        }
    }

    /**
     * These names are the stored identifiers; renaming one leaves values saved under the old name
     * unread.
     */
    private object Keys {
        val CHANNEL = stringPreferencesKey("update_channel")
        val AUTO_CHECK = booleanPreferencesKey("update_auto_check")
        val WIFI_ONLY = booleanPreferencesKey("update_wifi_only")
        val LAST_CHECK = longPreferencesKey("update_last_check_ms")
    }
}
