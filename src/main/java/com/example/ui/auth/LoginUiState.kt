/*
 * Holds one immutable snapshot of login state. It covers loading flags, messages, phone entry with
 * an E.164 preview, the OTP step and code, the resend countdown and the chosen OTP channel.
 */
package com.example.ui.auth

import com.example.core.CountryDialCode
import com.example.core.PhoneNumberHelper
import com.example.data.model.OtpChannel

/**
 * By default the state is on phone entry with SMS selected and WhatsApp unavailable and not opted
 * in, while isCheckingAuto starts true.
 */
data class LoginUiState(
    val isLoading: Boolean = false,
    val isCheckingAuto: Boolean = true,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val isEmailPasswordEnabled: Boolean = false,
    val authStatus: LoginAuthStatus = LoginAuthStatus.Idle,
    val selectedCountry: CountryDialCode = PhoneNumberHelper.defaultCountry,
    val phoneInput: String = "",
    val e164Preview: String? = null,
    val otpCode: String = "",
    val verificationId: String? = null,
    val otpStep: PhoneOtpStep = PhoneOtpStep.ENTER_PHONE,
    val resendSecondsRemaining: Int = 0,
    val selectedOtpChannel: OtpChannel = OtpChannel.FIREBASE_SMS,
    val whatsappOtpAvailable: Boolean = false,
    val whatsappOptIn: Boolean = false
)
