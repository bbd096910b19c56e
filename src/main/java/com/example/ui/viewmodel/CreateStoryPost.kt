/*
 * Publishes a story through the chat repository, encoding an optional picked image as base64 first
 * and showing the result on the view model's status banner.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import com.example.R
import com.example.core.ImageUtils

internal suspend fun createStoryPost(
  model: DlChatViewModel,
  imageUri: Uri?,
  meName: String,
  text: String,
  bgHex: String,
  hiddenFrom: List<String>,
  context: Context
) {
  val b64 = if (imageUri != null) {
    ImageUtils.compressUriToBase64(context, imageUri)
  } else {
    null
  }
  // Any null base64 result, including a failed compression, makes the story TEXT, so its text
  // still gets published.
  val type = if (b64 != null) "IMAGE" else "TEXT"
  model.chatRepository.createStory(
    authorName = meName,
    type = type,
    text = text,
    bgColor = bgHex,
    imageBase64 = b64,
    hiddenFrom = hiddenFrom
  ).onSuccess {
    model._statusBanner.value = model.s(R.string.vm_story_published)
  }.onFailure {
    model._statusBanner.value = it.message ?: model.s(R.string.vm_story_failed)
  }
}
