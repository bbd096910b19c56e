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
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.core.DeathLegionOAuthClient
import com.example.core.LocaleHelper
import com.example.core.MultiAccountManager
import com.example.core.configureAppCheck
import com.example.core.findActivity
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.model.UserSetting
import com.example.data.repository.AppearancePrefs
import com.example.data.repository.AuthRepository
import com.example.data.repository.BusinessEcosystemRepository
import com.example.data.repository.ChatRepository
import com.example.data.repository.DeveloperEcosystemRepository
import com.example.data.repository.DlAiRepository
import com.example.data.repository.GroupForumRepository
import com.example.data.repository.LinkedDevicesRepository
import com.example.data.repository.PreferencesRepository
import com.example.data.repository.SupportRepository
import com.example.data.repository.TrustSafetyRepository
import com.example.data.repository.UserWorkspaceRepository
import com.example.data.repository.authStateFlow
import com.example.ui.auth.AuthScreen
import com.example.ui.screens.MainShellScreen
import com.example.ui.theme.DlChatTheme
import com.example.ui.viewmodel.DlChatViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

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
                            prefsRepo = repository,
                            locale = appearancePrefs.appLanguage,
                            pendingDeepLink = pendingDeepLinkState.value,
                            onConsumeDeepLink = { pendingDeepLinkState.value = null }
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

/*
 * Chooses between the sign-in screen and the signed-in app shell based on Firebase auth state, and
 * ties the signed-in shell to a view model scoped to one user. Auth state is collected as a flow.
 * Once a user is present, everything is scoped to the uid: the view model, the saved account
 * record, the window's screenshot flag, the auto-lock lifecycle observer and handling of a pending
 * deep link. A pending URI goes one of two ways. If it parses as an OAuth callback, the view model
 * handles it and it is consumed here. Any other URI is handed to the shell as a string.
 */
/**
 * Compose routes between [AuthScreen] and the signed-in shell. While signed out, a pending OAuth
 * callback deep link only shows a notice asking the user to sign in first.
 */
@Composable
fun AppNavigation(
    prefsRepo: PreferencesRepository,
    locale: String = "en",
    pendingDeepLink: Uri? = null,
    onConsumeDeepLink: () -> Unit = {}
) {
    val context = LocalContext.current
    val activity = context.findActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val auth = Firebase.auth
    // Seeding with auth.currentUser makes the first composition use the user already known, so a
    // signed-in user is not briefly shown AuthScreen while the flow starts.
    val firebaseUser by authStateFlow(auth).collectAsStateWithLifecycle(initialValue = auth.currentUser)
    val firestore = remember {
        // The key-less remember builds this Firestore handle once for this composition, using the
        // database id from resources rather than the default database.
        FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id))
    }
    val authRepository = remember(firestore) { AuthRepository(firestore, auth) }

    val user = firebaseUser
    if (user == null) {
        // While signed out, the screenshot block is cleared, so a secure flag set by a previous
        // session's settings does not stay on the sign-in screen.
        LaunchedEffect(activity) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Only a URI that parses as an OAuth callback produces the notice. Any other pending link
        // is ignored here and not consumed while signed out.
        val callback = pendingDeepLink?.let { DeathLegionOAuthClient.parseCallbackUri(it) }
        AuthScreen(
            authRepository = authRepository,
            onAuthSuccess = {},
            errorMessage = if (callback != null) {
                stringResource(R.string.auth_legion_need_signin_first)
            } else {
                null
            },
            language = locale,
            onLanguageChanged = { code ->
                scope.launch {
                    prefsRepo.saveLocalUiPreferences(appLanguage = LocaleHelper.normalizeCode(code))
                }
            }
        )
        // The early return keeps everything below from composing without a user.
        return
    }

    val uid = user.uid
    // key(uid) drops all remembered state and effects below when the account changes, so one
    // user's state is never reused for another.
    key(uid) {
        val vmFactory = viewModelFactory {
            initializer {
                // checkNotNull throws if the creation extras carry no Application.
                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                val fs =
                    FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
                // This initializer runs only when the store holds no view model under this key.
                // Each repository is built on the same Firestore handle and auth instance.
                DlChatViewModel(
                    authRepository = AuthRepository(fs, auth),
                    chatRepository = ChatRepository(fs, auth),
                    workspaceRepository = UserWorkspaceRepository(fs, auth),
                    preferencesRepository = prefsRepo,
                    aiRepository = DlAiRepository(),
                    currentUserId = uid,
                    currentUserEmail = user.email,
                    isEmailVerified = user.isEmailVerified,
                    appContext = app.applicationContext,
                    linkedDevicesRepository = LinkedDevicesRepository(fs, auth),
                    groupForumRepository = GroupForumRepository(fs, auth),
                    trustSafetyRepository = TrustSafetyRepository(fs, auth),
                    supportRepository = SupportRepository(fs, auth),
                    businessEcosystemRepository = BusinessEcosystemRepository(fs, auth),
                    developerEcosystemRepository = DeveloperEcosystemRepository(fs, auth)
                )
            }
        }
        // Using uid as the key gives each account its own entry in the store, so returning to an
        // earlier account in the same store reuses its view model.
        val viewModel: DlChatViewModel = viewModel(key = uid, factory = vmFactory)
        val settingsUi by viewModel.settingsState.collectAsStateWithLifecycle()
        val profileUi by viewModel.myProfileState.collectAsStateWithLifecycle()
        val setting = (settingsUi as? UiState.Success)?.data
        // rememberUpdatedState lets the lifecycle observer, registered once per owner and view
        // model, read the latest settings instead of the value captured at registration.
        val securityPolicyRef = rememberUpdatedState(setting)
        val profile = (profileUi as? UiState.Success)?.data
        val profileUser = profile?.username
        val profileName = profile?.displayName
        // Keyed on username and display name, so the account record is rewritten whenever either
        // one changes. While the profile is not yet a success, nothing is recorded.
        LaunchedEffect(uid, profileUser, profileName) {
            if (profile != null) {
                MultiAccountManager.recordAccount(context.applicationContext, uid, user.email.orEmpty(), profile.displayName, profile.username)
            }
        }

        // Settings that are null (loading or not a success) count as protection off, so the window
        // stays unsecured until a success state enables it.
        val secureWindow = setting?.screenshotProtectionEnabled == true
        LaunchedEffect(secureWindow, activity) {
            if (secureWindow) {
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        // On stop, the view model records that the app went to the background. On start, it
        // decides whether auto-lock applies, using the current security settings.
        DisposableEffect(lifecycleOwner, viewModel) {
            val obs = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> viewModel.v3.recordBackgroundForAutoLock()
                    Lifecycle.Event.ON_START -> viewModel.v3.checkAutoLockOnForeground(securityPolicyRef.value)
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(obs)
            // Removing the observer on dispose keeps an old view model from getting lifecycle
            // events after an account switch.
            onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
        }

        // For example, a callback URI sets this to true and goes to the OAuth handler below. Any
        // other non-null URI leaves it false and reaches the shell as pendingLaunchXSubmitUrl.
        val isOAuthUri = pendingDeepLink != null && DeathLegionOAuthClient.parseCallbackUri(pendingDeepLink) != null
        // The link is consumed only after the handler returns, and only for OAuth callbacks. Other
        // links are left to the shell, which receives the same consume callback.
        LaunchedEffect(uid, pendingDeepLink) {
            if (pendingDeepLink != null && isOAuthUri) {
                viewModel.v3.handleDeathLegionOAuthCallback(context, pendingDeepLink)
                onConsumeDeepLink()
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            MainShellScreen(
                viewModel = viewModel,
                preferencesRepository = prefsRepo,
                pendingLaunchXSubmitUrl = if (!isOAuthUri && pendingDeepLink != null) pendingDeepLink.toString() else null,
                onConsumeDeepLink = onConsumeDeepLink
            )
        }
    }
}
