/*
 * Gives each Context one shared preferences DataStore; the delegate keeps a single instance per
 * process for this file name.
 */
package com.example.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.updateDataStore: DataStore<Preferences> by preferencesDataStore(name = "dl_update_prefs")
