package com.example.ui.viewmodel

import com.example.core.CryptoIdentityHelper

/** Decrypts the raw backup text with the passphrase into plain JSON. */
internal suspend fun restorePlainJson(raw: String, passphrase: String): String? =
  CryptoIdentityHelper.decryptBackupJson(raw, passphrase)
