/*
 * Presents the sign-in portal: it creates a login view model and a register view model from one
 * repository, collects their UI state, and keeps the visible tab as local Compose state. The
 * stateless container then draws a language selector, a two-segment tab switcher, an optional
 * error banner and either the login or register form. State flows down as collected UI state
 * objects, and user actions flow back up as callbacks bound to view model methods. Every tab
 * change clears both view models' errors before the route switches, and an auto sign-in check runs
 * once when the screen first enters composition.
 */
package com.example.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.core.CountryDialCode
import com.example.core.findActivity
import com.example.data.model.OtpChannel
import com.example.data.repository.AuthRepository
import com.example.ui.components.DlLanguageSelector
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

@Composable
fun AuthScreen(
    authRepository: AuthRepository,
    onAuthSuccess: () -> Unit,
    route: AuthRoute = AuthRoute.LOGIN,
    errorMessage: String? = null,
    language: String = "en",
    onLanguageChanged: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // The activity is resolved once per composition and handed to Google sign-in, registration and
    // OTP sending, which need an activity rather than a plain context.
    val activity = context.findActivity()
    // The initializer lambda runs only when no LoginViewModel exists yet in the current
    // ViewModelStoreOwner, so the same instance survives recomposition and configuration changes,
    // and a different authRepository passed later is not picked up by an existing instance.
    val loginViewModel: LoginViewModel = viewModel {
        LoginViewModel(authRepository)
    }
    val registerViewModel: RegisterViewModel = viewModel {
        RegisterViewModel(authRepository)
    }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new emission triggers recomposition of the readers below.
    val loginState by loginViewModel.uiState.collectAsStateWithLifecycle()
    val registerState by registerViewModel.uiState.collectAsStateWithLifecycle()

    // The route parameter only seeds this value: remember has no key, so a later change to route
    // is ignored, and because this is not rememberSaveable the tab resets to route when the
    // activity is recreated.
    var currentRoute by remember { mutableStateOf(route) }

    // Back is intercepted only on the register tab, where it returns to login and drops register
    // errors; on the login tab the handler is disabled, so back reaches the next handler or the
    // activity's default behaviour.
    BackHandler(enabled = currentRoute == AuthRoute.REGISTER) {
        registerViewModel.clearErrors()
        currentRoute = AuthRoute.LOGIN
    }

    // Keyed on Unit, the effect starts once when AuthScreen enters composition and is not
    // restarted by recomposition; it runs again only if the screen leaves and re-enters
    // composition.
    LaunchedEffect(Unit) {
        loginViewModel.checkAutoSignIn(context, onAuthSuccess)
    }

    // Both error sets are cleared on every route change so a message from one form never carries
    // over to the other, and sending versus resending an OTP differ only in the boolean passed as
    // the third argument.
    AuthPortalContainer(
        currentRoute = currentRoute,
        onRouteChange = { next ->
            loginViewModel.clearError()
            registerViewModel.clearErrors()
            currentRoute = next
        },
        loginState = loginState,
        registerState = registerState,
        onGoogleLoginClick = {
            loginViewModel.signInWithGoogle(activity, onAuthSuccess, context)
        },
        onDisplayNameChanged = registerViewModel::onDisplayNameChanged,
        onUsernameChanged = registerViewModel::onUsernameChanged,
        onBioChanged = registerViewModel::onBioChanged,
        onAvatarColorSelected = registerViewModel::onAvatarColorSelected,
        onDiscoverableChanged = registerViewModel::onDiscoverableChanged,
        onSubmitRegister = {
            registerViewModel.registerWithGoogle(activity, onAuthSuccess, context)
        },
        errorMessage = errorMessage,
        language = language,
        onLanguageChanged = onLanguageChanged,
        onCountrySelected = loginViewModel::selectCountry,
        onPhoneInputChanged = loginViewModel::onPhoneInputChanged,
        onOtpCodeChanged = loginViewModel::onOtpCodeChanged,
        onSelectOtpChannel = loginViewModel::onSelectOtpChannel,
        onWhatsAppOptInChanged = loginViewModel::onWhatsAppOptInChanged,
        onSendOtp = { loginViewModel.sendPhoneOtp(activity, onAuthSuccess, false) },
        onResendOtp = { loginViewModel.sendPhoneOtp(activity, onAuthSuccess, true) },
        onVerifyOtp = { loginViewModel.verifyOtpCode(context, onAuthSuccess) },
        onEditPhone = loginViewModel::editPhoneNumber
    )
}

/**
 * Lays out the portal from the state and callbacks it is given; its only own state is an error
 * reported by the login form, which takes precedence over the errorMessage parameter. The many
 * defaulted callbacks let it be composed with just the login and register essentials, for example
 * in previews or tests.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthPortalContainer(
    currentRoute: AuthRoute,
    onRouteChange: (AuthRoute) -> Unit,
    loginState: LoginUiState,
    registerState: RegisterUiState,
    onGoogleLoginClick: () -> Unit,
    onDisplayNameChanged: (String) -> Unit,
    onUsernameChanged: (String) -> Unit,
    onBioChanged: (String) -> Unit,
    onAvatarColorSelected: (String) -> Unit,
    onDiscoverableChanged: (Boolean) -> Unit,
    onSubmitRegister: () -> Unit,
    errorMessage: String? = null,
    language: String = "en",
    onLanguageChanged: (String) -> Unit = {},
    onCountrySelected: (CountryDialCode) -> Unit = {},
    onPhoneInputChanged: (String) -> Unit = {},
    onOtpCodeChanged: (String) -> Unit = {},
    onSelectOtpChannel: (OtpChannel) -> Unit = {},
    onWhatsAppOptInChanged: (Boolean) -> Unit = {},
    onSendOtp: () -> Unit = {},
    onResendOtp: () -> Unit = {},
    onVerifyOtp: () -> Unit = {},
    onEditPhone: () -> Unit = {}
) {
    // Remembered here rather than inside the animated content, so an error reported by LoginScreen
    // through onErrorChange persists while the form switches between routes.
    val emailState = remember { mutableStateOf<String?>(null) }
    // The form-reported error wins over the caller's message: with emailState holding "A" and
    // errorMessage "B" the banner shows "A"; once LoginScreen reports null, "B" shows again.
    val localError = emailState.value ?: errorMessage
    val tokens = LocalDlTokens.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn(max = 520.dp) before fillMaxWidth makes the column fill narrow screens but stop
        // at 520dp on wide ones, where the Box's TopCenter alignment centres it; verticalScroll
        // precedes padding so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            DlLanguageSelector(language, onLanguageChanged)

            Spacer(modifier = Modifier.height(DlSpacing.md))

            // The test tags on the row and each segment give UI tests stable handles for switching
            // modes.
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("auth_mode_switcher")
            ) {
                // itemShape with index 0 of 2 rounds only the outer corners of the left segment,
                // so the two buttons read as one pill.
                SegmentedButton(
                    selected = currentRoute == AuthRoute.LOGIN,
                    onClick = { onRouteChange(AuthRoute.LOGIN) },
                    shape = SegmentedButtonDefaults.itemShape(
                        index = 0,
                        count = 2,
                        baseShape = RoundedCornerShape(12.dp)
                    ),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        activeContentColor = MaterialTheme.colorScheme.primary,
                        inactiveContainerColor = tokens.surfaceSubtle,
                        inactiveContentColor = tokens.textSecondary
                    ),
                    modifier = Modifier.testTag("auth_tab_login")
                ) {
                    // FontWeight.ExtraBold overrides the weight from labelLarge while keeping its
                    // size and spacing.
                    Text(
                        text = loginTabLabel,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                // Index 1 of 2 rounds the right segment's outer corners to match the left one.
                SegmentedButton(
                    selected = currentRoute == AuthRoute.REGISTER,
                    onClick = { onRouteChange(AuthRoute.REGISTER) },
                    shape = SegmentedButtonDefaults.itemShape(
                        index = 1,
                        count = 2,
                        baseShape = RoundedCornerShape(12.dp)
                    ),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        activeContentColor = MaterialTheme.colorScheme.primary,
                        inactiveContainerColor = tokens.surfaceSubtle,
                        inactiveContentColor = tokens.textSecondary
                    ),
                    modifier = Modifier.testTag("auth_tab_register")
                ) {
                    Text(
                        text = registerTabLabel,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(DlSpacing.base))

            // The banner takes space only when an error exists, and its bottom padding separates
            // it from the form below.
            if (localError != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = DlSpacing.md),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    border = BorderStroke(
                        1.dp,
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
                    )
                ) {
                    Text(
                        text = localError,
                        modifier = Modifier.padding(DlSpacing.md),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // AnimatedContent keys on currentRoute, so during a transition both the outgoing and
            // incoming forms are composed; with reducedMotion set, the None transitions swap the
            // forms instantly.
            AnimatedContent(
                targetState = currentRoute,
                transitionSpec = {
                    if (tokens.reducedMotion) {
                        // togetherWith pairs the enter and exit so they run at the same time.
                        EnterTransition.None togetherWith ExitTransition.None
                    } else {
                        (fadeIn() togetherWith fadeOut())
                    }
                },
                label = "AuthRouteTransition"
            ) { targetRoute ->
                when (targetRoute) {
                    // The create-account link goes through onRouteChange, so it clears errors
                    // exactly as a tap on the register tab does, while onErrorChange feeds the
                    // local error that the banner prefers.
                    AuthRoute.LOGIN -> LoginScreen(
                        uiState = loginState,
                        onGoogleSignInClick = onGoogleLoginClick,
                        onCreateAccountClick = { onRouteChange(AuthRoute.REGISTER) },
                        onErrorChange = { emailState.value = it },
                        onCountrySelected = onCountrySelected,
                        onPhoneInputChanged = onPhoneInputChanged,
                        onOtpCodeChanged = onOtpCodeChanged,
                        onSelectOtpChannel = onSelectOtpChannel,
                        onWhatsAppOptInChanged = onWhatsAppOptInChanged,
                        onSendOtp = onSendOtp,
                        onResendOtp = onResendOtp,
                        onVerifyOtp = onVerifyOtp,
                        onEditPhone = onEditPhone
                    )

                    // onGoToLogin also routes through onRouteChange, keeping error clearing and
                    // the back handler's state consistent with tab taps.
                    AuthRoute.REGISTER -> RegisterScreen(
                        uiState = registerState,
                        onUsernameChanged = onUsernameChanged,
                        onDisplayNameChanged = onDisplayNameChanged,
                        onBioChanged = onBioChanged,
                        onAvatarColorSelected = onAvatarColorSelected,
                        onDiscoverableChanged = onDiscoverableChanged,
                        onSubmitRegister = onSubmitRegister,
                        onNavigateToLogin = { onRouteChange(AuthRoute.LOGIN) }
                    )
                }
            }
        }
    }
}

/**
 * These labels are fixed strings that do not change with the language parameter.
 */
private val loginTabLabel = "Log In"
private val registerTabLabel = "Register"
