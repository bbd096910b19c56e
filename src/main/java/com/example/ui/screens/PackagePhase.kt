/*
 * Names the states of a package download and its verification.
 */
package com.example.ui.screens

private enum class PackagePhase {
    NONE,
    DOWNLOADING,
    VERIFYING,
    VERIFIED,
    VERIFY_FAILED,
    READY,
}
