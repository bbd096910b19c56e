/*
 * Outcome of checking whether biometric authentication can be used.
 */
package com.example.core

enum class BiometricAvailability {
    AVAILABLE,
    NONE_ENROLLED,
    UNAVAILABLE
}
