/*
 * Builds a JSON snapshot of the view model's chats, saved notes and contact count, encrypts it
 * with a passphrase, and writes it to a user-chosen URI. It then records the backup in the
 * workspace repository. Every outcome, including errors, ends up on the status banner.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import com.example.R
import com.example.core.CryptoIdentityHelper
import com.example.data.model.UiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Encrypts a JSON snapshot with the passphrase and writes it to [uri] — see [CryptoIdentityHelper.encryptBackupJson]. */
internal suspend fun exportEncryptedBackup(
  passphrase: String,
  model: DlChatViewModel,
  context: Context,
  uri: Uri
) {
  try {
    // Passphrases under six characters stop the export before any data is read or written.
    if (passphrase.length < 6) {
      model._statusBanner.value = model.s(
                R.string.vm_backup_passphrase_short)
      return
    }
    // A list whose state is not Success, such as one still loading, is exported as empty rather
    // than blocking the export.
    val chats = (model.myChatsState.value as? UiState.Success)?.data.orEmpty()
    val saved = (model.savedMessagesState.value as? UiState.Success)?.data.orEmpty()
    val contacts = (model.contactsState.value as? UiState.Success)?.data.orEmpty()
    val root = JSONObject()
    root.put("exportedAtEpochMs", System.currentTimeMillis())
    root.put("uid", model.currentUserId)
    val chatsArr = JSONArray()
    chats.forEach { c ->
      chatsArr.put(
        JSONObject()
          .put("id", c.id)
          .put("title", c.title)
          .put("type", c.type)
          .put("last", c.lastMessageText)
      )
    }
    root.put("chats", chatsArr)
    val savedArr = JSONArray()
    saved.forEach { m ->
      savedArr.put(
        JSONObject()
          .put("id", m.id)
          .put("text", m.text)
          .put("source", m.sourceChatName)
      )
    }
    root.put("savedNotes", savedArr)
    // Only the number of contacts is stored, not their details.
    root.put("contactsCount", contacts.size)
    // Serialising and encrypting run on the Default dispatcher, keeping the CPU work off the
    // caller's thread.
    val payload = withContext(Dispatchers.Default) {
      val inner = root.toString()
      CryptoIdentityHelper.encryptBackupJson(inner, passphrase)
    }
    val bytes = payload.toByteArray(Charsets.UTF_8)
    withContext(Dispatchers.IO) {
      // A null output stream raises an error, and the catch below turns it into a banner message.
      context.contentResolver.openOutputStream(uri)?.use { out ->
        out.write(bytes)
      } ?: error(model.s(R.string.vm_backup_read_error))
    }
    // This count includes contacts. For example, 3 chats, 2 notes and 5 contacts give 10.
    val itemCount = chats.size + saved.size + contacts.size
    model.workspaceRepository.recordBackup(
      fileName = "dlchat_backup.dlbkp",
      itemCount = itemCount,
      sizeBytes = bytes.size.toLong()
    )
    model._statusBanner.value = model.s(R.string.vm_backup_saved)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    model._statusBanner.value = e.message ?: model.s(R.string.vm_backup_read_error)
  }
}
