/*
 * Names the states of an update check; private, so usable only within this file.
 */
package com.example.ui.screens

private enum class UpdateStage {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    NOT_CONFIGURED,
    ERROR
}
