/*
 * Splits phone sign-in into two steps: entering the number, then verifying the code.
 */
package com.example.ui.auth

enum class PhoneOtpStep {
    ENTER_PHONE,
    VERIFY_CODE
}
