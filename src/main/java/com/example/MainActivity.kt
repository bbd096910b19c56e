/*
 * Hosts the Compose UI, localizing and theming it from stored appearance preferences, and passes
 * "dlchat" deep links on to navigation. Links from both the launch intent and onNewIntent go
 * through handleIncomingIntent, which stores the Uri in a Compose state. AppNavigation reads that
 * state and clears it through onDeepLinkHandled. App Check is configured before the first intent
 * is handled and before content is set.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.core.LocaleHelper
import com.example.core.configureAppCheck
import com.example.data.repository.AppearancePrefs
import com.example.data.repository.PreferencesRepository
import com.example.ui.theme.DlChatTheme

class MainActivity : FragmentActivity() {

    /**
     * Compose state, so a link written from onNewIntent recomposes AppNavigation with the new
     * value; null means no link is pending.
     */
    private val pendingDeepLinkState = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureAppCheck(this, intent)
        handleIncomingIntent(intent)
        enableEdgeToEdge()
        setContent {
            val context = LocalContext.current
            // remember keeps a single repository across recompositions, and it is built from
            // applicationContext rather than the activity.
            val repository = remember { PreferencesRepository(context.applicationContext) }
            // Defaults from AppearancePrefs() are used until the flow first emits, so the first
            // frame may use default theme and language.
            val appearancePrefs by repository.appearanceFlow.collectAsStateWithLifecycle(
                initialValue = AppearancePrefs()
            )
            // Rebuilt only when the context or the chosen language changes; switching language
            // produces a new context, and everything below reads its resources.
            val localizedContext = remember(context, appearancePrefs.appLanguage) {
                LocaleHelper.localizedContext(context, appearancePrefs.appLanguage)
            }

            // Overriding both locals makes string lookups and configuration-dependent code below
            // see the localized resources instead of the activity's own.
            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalConfiguration provides localizedContext.resources.configuration
            ) {
                DlChatTheme(
                    themeMode = appearancePrefs.themeMode,
                    accentColorHex = appearancePrefs.accentColorHex,
                    fontScale = appearancePrefs.fontScale,
                    reducedMotion = appearancePrefs.reducedMotion,
                    compactDensity = appearancePrefs.compactDensity,
                    appLanguage = appearancePrefs.appLanguage
                ) {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        AppNavigation(
                            repository = repository,
                            currentLanguage = appearancePrefs.appLanguage,
                            pendingDeepLink = pendingDeepLinkState.value,
                            onDeepLinkHandled = { pendingDeepLinkState.value = null }
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this newest one rather
        // than the launch intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        val data = intent?.data
        // Only the "dlchat" scheme is accepted; a null intent, missing data or another scheme
        // leaves any pending link untouched.
        if (data != null && data.scheme == "dlchat") {
            pendingDeepLinkState.value = data
        }
    }
}
