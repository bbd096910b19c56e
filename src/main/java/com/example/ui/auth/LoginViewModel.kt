/*
 * Runs a login screen's phone-code and Google sign-in flows and publishes every change as an
 * immutable LoginUiState through a StateFlow. Input handlers keep the phone, code and channel
 * fields up to date. sendPhoneOtp picks an SMS or WhatsApp provider and moves the screen to code
 * entry. verifyOtpCode then exchanges the verification id and code for a credential. Every path
 * ends in setError or in the Authenticated status plus the caller's onAuthenticated callback. The
 * resend token and countdown job are kept between calls so that a resend can reuse the token and a
 * new countdown replaces the old one.
 */
package com.example.ui.auth

import android.app.Activity
import android.content.Context
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.core.BackendGatewayClient
import com.example.core.BackendGatewayResult
import com.example.core.CountryDialCode
import com.example.core.PhoneNumberHelper
import com.example.data.model.OtpChannel
import com.example.data.repository.AuthRepository
import com.example.data.repository.FirebaseSmsOtpProvider
import com.example.data.repository.OtpAuthProvider
import com.example.data.repository.OtpSendResult
import com.example.data.repository.PhoneAuthErrorMapper
import com.example.data.repository.WhatsAppOtpProvider
import com.google.firebase.Firebase
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Single source of screen state; every mutation goes through update with copy, so concurrent
     * coroutines each apply their change to the latest value.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Guards checkAutoSignIn so the stored-session check runs at most once per ViewModel instance,
     * even if the screen calls it again.
     */
    private var autoCheckStarted = false
    /**
     * The running resend timer; it is cancelled on success, on editing the number, and before a
     * new timer starts, so two timers never write resendCountdown at once.
     */
    private var countdownJob: Job? = null
    /**
     * Token from the last CodeSent result; it is passed back to the provider only when
     * sendPhoneOtp is called with isResend = true.
     */
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null

    private val smsOtpProvider by lazy {
        FirebaseSmsOtpProvider(Firebase.auth)
    }

    /**
     * Built on top of the SMS provider, so both channels share one FirebaseSmsOtpProvider
     * instance.
     */
    private val whatsappOtpProvider by lazy {
        WhatsAppOtpProvider(smsOtpProvider)
    }

    init {
        viewModelScope.launch {
            // WhatsApp stays unavailable unless the gateway is configured and the health check
            // succeeds with all three flags true; any other result leaves the flag at its default.
            if (!BackendGatewayClient.isConfigured) return@launch
            when (val health = BackendGatewayClient.getWhatsAppHealth()) {
                is BackendGatewayResult.Success -> {
                    if (health.data.configured &&
                        health.data.otpProviderEnabled &&
                        health.data.otpTemplateApproved
                    ) {
                        _uiState.update { it.copy(whatsappOtpAvailable = true) }
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Re-normalizes the digits already typed under the new country, so normalizedPhone always
     * matches the selected dial code.
     */
    fun selectCountry(country: CountryDialCode) {
        _uiState.update { state ->
            state.copy(
                selectedCountry = country,
                e164Preview = PhoneNumberHelper.normalizeToE164(country, state.phoneInput),
                errorMessage = null
            )
        }
    }

    fun onPhoneInputChanged(raw: String) {
        // Caps the raw text at 24 characters before normalizing; nothing else is stripped here,
        // and invalid input simply yields a null normalizedPhone.
        val sanitized = raw.take(24)
        _uiState.update { state ->
            state.copy(
                phoneInput = sanitized,
                e164Preview = PhoneNumberHelper.normalizeToE164(state.selectedCountry, sanitized),
                errorMessage = null
            )
        }
    }

    fun onOtpCodeChanged(raw: String) {
        // Keeps only digits and at most six of them, so "12-34 567" becomes "123456".
        val digits = raw.filter { it.isDigit() }.take(6)
        _uiState.update { it.copy(otpCode = digits, errorMessage = null) }
    }

    fun onSelectOtpChannel(channel: OtpChannel) {
        _uiState.update { it.copy(selectedOtpChannel = channel, errorMessage = null) }
    }

    fun onWhatsAppOptInChanged(enabled: Boolean) {
        _uiState.update { it.copy(whatsappOptIn = enabled) }
    }

    /**
     * Returns to number entry and drops verificationId, so verifyOtpCode refuses to run until a
     * new code is sent.
     */
    fun editPhoneNumber() {
        countdownJob?.cancel()
        _uiState.update {
            it.copy(
                otpStep = PhoneOtpStep.ENTER_PHONE,
                otpCode = "",
                verificationId = null,
                resendSecondsRemaining = 0,
                errorMessage = null,
                infoMessage = null
            )
        }
    }

    fun sendPhoneOtp(activity: Activity?, onAuthenticated: () -> Unit, isResend: Boolean = false) {
        // The snapshot taken here is reused inside the coroutine, so the channel, country and
        // opt-in used are the ones present when the send was started.
        val state = _uiState.value
        val e164 = PhoneNumberHelper.normalizeToE164(state.selectedCountry, state.phoneInput)
        if (e164 == null) {
            setError(
                "Enter a valid phone number for ${state.selectedCountry.name} " +
                    "(${state.selectedCountry.dialCode})."
            )
            return
        }

        // Phone verification needs an Activity, so a null one ends the send before the loading
        // state is set.
        if (activity == null) {
            setError("Unable to open phone verification right now.")
            return
        }

        _uiState.update {
            it.copy(
                isLoading = true,
                errorMessage = null,
                infoMessage = null,
                e164Preview = e164,
                authStatus = LoginAuthStatus.Authenticating
            )
        }

        viewModelScope.launch {
            // WHATSAPP_TEMPLATE is honored only while the health check has marked WhatsApp
            // available; otherwise SMS is used even if WhatsApp was selected.
            val provider: OtpAuthProvider = if (
                state.selectedOtpChannel == OtpChannel.WHATSAPP_TEMPLATE &&
                state.whatsappOtpAvailable
            ) {
                whatsappOtpProvider
            } else {
                smsOtpProvider
            }

            val sendResult = provider.requestOtp(
                activity = activity,
                phoneE164 = e164,
                resendToken = if (isResend) resendToken else null
            )

            when (sendResult) {
                is OtpSendResult.CodeSent -> {
                    // The new token replaces any earlier one, and the 60-second resend timer
                    // restarts.
                    resendToken = sendResult.resendingToken
                    startResendCountdown()
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            otpStep = PhoneOtpStep.VERIFY_CODE,
                            verificationId = sendResult.verificationId,
                            otpCode = "",
                            infoMessage = "Verification code sent to ${PhoneNumberHelper.formatReadable(e164)}."
                        )
                    }
                }
                is OtpSendResult.InstantVerified -> {
                    // The provider verified the number without a typed code, so sign-in happens at
                    // once using the channel reported by the result rather than the selected one.
                    val authResult = authRepository.signInWithPhoneCredential(
                        activity = activity,
                        credential = sendResult.credential,
                        country = state.selectedCountry,
                        channel = sendResult.channel,
                        whatsappOptIn = state.whatsappOptIn
                    )
                    authResult
                        .onSuccess {
                            countdownJob?.cancel()
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    errorMessage = null,
                                    authStatus = LoginAuthStatus.Authenticated
                                )
                            }
                            onAuthenticated()
                        }
                        .onFailure { err ->
                            setError(err.localizedMessage ?: "Couldn't complete instant verification.")
                        }
                }
                is OtpSendResult.Error -> {
                    // When the provider suggests SMS and SMS was not already chosen, the screen
                    // switches channel and shows the message as info, not as an error; the user
                    // must send again to use SMS.
                    if (sendResult.fallbackToSmsSuggested &&
                        state.selectedOtpChannel != OtpChannel.FIREBASE_SMS
                    ) {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                selectedOtpChannel = OtpChannel.FIREBASE_SMS,
                                infoMessage = sendResult.message,
                                authStatus = LoginAuthStatus.Idle
                            )
                        }
                    } else {
                        setError(sendResult.message)
                    }
                }
            }
        }
    }

    /**
     * Runs only after a CodeSent result has stored a verificationId; the code must be complete
     * before anything is sent.
     */
    fun verifyOtpCode(context: Context, onAuthenticated: () -> Unit) {
        val state = _uiState.value
        val verificationId = state.verificationId
        val code = state.otpCode.trim()

        if (verificationId.isNullOrBlank()) {
            setError("Request a verification code first.")
            return
        }
        // onOtpCodeChanged caps the code at six digits, so passing this check means exactly six.
        if (code.length < 6) {
            setError("Enter the full 6-digit verification code.")
            return
        }

        _uiState.update {
            it.copy(
                isLoading = true,
                errorMessage = null,
                authStatus = LoginAuthStatus.Authenticating
            )
        }

        viewModelScope.launch {
            // Both a failed Result and a thrown exception, such as one from getCredential, end in
            // PhoneAuthErrorMapper so the user sees one kind of message.
            try {
                val credential = PhoneAuthProvider.getCredential(verificationId, code)
                // The context goes in the activity slot, and the channel is the one selected when
                // verification started.
                val authResult = authRepository.signInWithPhoneCredential(
                    activity = context,
                    credential = credential,
                    country = state.selectedCountry,
                    channel = state.selectedOtpChannel,
                    whatsappOptIn = state.whatsappOptIn
                )
                authResult
                    .onSuccess {
                        countdownJob?.cancel()
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = null,
                                authStatus = LoginAuthStatus.Authenticated
                            )
                        }
                        onAuthenticated()
                    }
                    .onFailure { err ->
                        setError(PhoneAuthErrorMapper.map(context, err))
                    }
            } catch (t: Exception) {
                setError(PhoneAuthErrorMapper.map(context, t))
            }
        }
    }

    /**
     * Publishes 60, 59, …, 0 with a one-second delay after each value except the last, so the
     * countdown ends on 0 after about 60 seconds.
     */
    private fun startResendCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            for (remaining in 60 downTo 0) {
                _uiState.update { it.copy(resendSecondsRemaining = remaining) }
                if (remaining > 0) delay(1000L)
            }
        }
    }

    /**
     * On success the status becomes Authenticated and the callback fires; otherwise the status
     * falls back to Idle, and either way autoSignInInProgress is cleared.
     */
    fun checkAutoSignIn(context: Context, onAuthenticated: () -> Unit) {
        if (autoCheckStarted) return
        autoCheckStarted = true
        viewModelScope.launch {
            val restored = authRepository.attemptAutoSignIn(context)
            if (restored) {
                _uiState.update {
                    it.copy(
                        isCheckingAuto = false,
                        authStatus = LoginAuthStatus.Authenticated
                    )
                }
                onAuthenticated()
            } else {
                _uiState.update {
                    it.copy(
                        isCheckingAuto = false,
                        authStatus = LoginAuthStatus.Idle
                    )
                }
            }
        }
    }

    fun signInWithGoogle(
        activity: Activity?,
        onAuthenticated: () -> Unit,
        localizedContext: Context? = activity
    ) {
        // Context used to resolve the cancel/failure strings; falls back
        // to the activity when none is passed.
        val ctx = localizedContext ?: activity
        // Without an Activity the sign-in window can't open; the message is localized when a
        // context exists, or falls back to English.
        if (activity == null) {
            val msg = ctx?.getString(R.string.auth_activity_unavailable)
                ?: "Unable to open the sign-in window right now."
            setError(msg)
            return
        }
        _uiState.update {
            it.copy(
                isLoading = true,
                errorMessage = null,
                authStatus = LoginAuthStatus.Authenticating
            )
        }
        viewModelScope.launch {
            // The second argument is always null on this path, and ctx is forwarded so the
            // repository can resolve its own strings.
            val result = authRepository.signInInteractive(activity, null, ctx)
            result
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            authStatus = LoginAuthStatus.Authenticated
                        )
                    }
                    onAuthenticated()
                }
                .onFailure { err ->
                    val msg = when (err) {
                        is GetCredentialCancellationException ->
                            ctx?.getString(R.string.auth_signin_cancelled)
                                ?: "Sign-in was canceled. Tap below whenever you're ready."
                        else -> err.localizedMessage
                            ?: ctx?.getString(R.string.auth_signin_failed)
                            ?: "We couldn't sign you in. Check your connection and try again."
                    }
                    setError(msg)
                }
        }
    }

    /**
     * Resets the status to Idle along with the message, so the screen leaves the Error state.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null, authStatus = LoginAuthStatus.Idle) }
    }

    /**
     * Every failure path uses this, so loading always stops and errorMessage and the Error status
     * always carry the same text.
     */
    private fun setError(message: String) {
        _uiState.update {
            it.copy(
                isLoading = false,
                errorMessage = message,
                authStatus = LoginAuthStatus.Error(message)
            )
        }
    }
}
