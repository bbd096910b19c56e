// Stand-in for Firebase App Check's reCAPTCHA provider (not served): a plain no-op factory holding its site key.
package com.google.firebase.appcheck.recaptcha

import com.google.firebase.appcheck.AppCheckProviderFactory

class RecaptchaAppCheckProviderFactory private constructor(val siteKey: String) : AppCheckProviderFactory {
    companion object {
        @JvmStatic
        fun getInstance(siteKey: String): RecaptchaAppCheckProviderFactory = RecaptchaAppCheckProviderFactory(siteKey)
    }
}
