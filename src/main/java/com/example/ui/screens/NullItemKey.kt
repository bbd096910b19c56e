package com.example.ui.screens

// Default per-item content type: every item yields null.
private val NullItemKey = { _: Any? -> null }
