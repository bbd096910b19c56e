/*
 * Provides one preferences DataStore per Context, visible only inside this file.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates this store once per process, so only one DataStore should use this name.
 */
private val Context.dlPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "dl_chat_appearance"
)
