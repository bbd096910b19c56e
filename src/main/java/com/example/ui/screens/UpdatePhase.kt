package com.example.ui.screens

/** Visual phase for the update pipeline. */
enum class UpdatePhase { IDLE, CHECKING, NOT_CONFIGURED, ERROR, UP_TO_DATE, AVAILABLE }
