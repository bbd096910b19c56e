/*
 * Checks that PreferencesRepository keeps locally saved UI preferences apart from appearance.
 * Language and density saved first survive a later saveAppearance that carries its own language,
 * while theme and font scale come from that later call.
 */
package com.example.data.repository

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesRepositoryTest {
    @Test
    fun languageAndAppearanceAreSavedApart() = runBlocking {
        val preferences = PreferencesRepository(ApplicationProvider.getApplicationContext())
        preferences.saveLocalUiPreferences(appLanguage = "si", compactDensity = true)
        // The ta language here is ignored, and the earlier si stays.
        preferences.saveAppearance(AppearancePrefs(themeMode = "LIGHT", fontScale = 1.2f, appLanguage = "ta"))
        val saved = preferences.appearanceFlow.first()
        assertEquals("si", saved.appLanguage)
        assertTrue(saved.compactDensity)
        assertEquals("LIGHT", saved.themeMode)
        assertEquals(1.2f, saved.fontScale)
        // wallpaperId was never set, so the default nebula is expected.
        assertEquals("nebula", saved.wallpaperId)
    }
}
