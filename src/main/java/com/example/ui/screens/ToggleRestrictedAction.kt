/*
 * Forwards the captured uid to the restrict toggle callback on every invocation, and keeps no
 * state of its own.
 */
package com.example.ui.screens

/** Per-row restrict/unrestrict button action (captured dependencies). */
internal class ToggleRestrictedAction(
    private val onToggleRestrictedUid: (String) -> Unit,
    private val uid: String
) : () -> Unit {
    override fun invoke() {
        onToggleRestrictedUid(uid)
    }
}
