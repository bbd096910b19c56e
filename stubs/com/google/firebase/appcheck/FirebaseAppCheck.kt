// Stand-in for Firebase App Check (not served): a plain no-op that only records the installed provider factory.
package com.google.firebase.appcheck

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    @Volatile
    private var factory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        this.factory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
