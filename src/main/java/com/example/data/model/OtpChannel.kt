/*
 * Ways a one-time code can be delivered, each with a label for display.
 */
package com.example.data.model

enum class OtpChannel(val label: String) {
    FIREBASE_SMS("SMS Verification"),
    WHATSAPP_TEMPLATE("WhatsApp OTP")
}
