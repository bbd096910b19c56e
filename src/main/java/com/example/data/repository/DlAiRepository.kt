/*
 * Wraps two Firebase AI Gemini models behind suspend functions and one Flow for the chat app's
 * assistant features. The lazily built chatModel carries a fixed system instruction and serves the
 * streaming assistant and every one-shot text task, while smartReplyModel is limited to JSON
 * output that matches a schema. Each call runs under withTimeout and logs failures, and all but
 * the stream turn a timeout or blank output into a Result.failure with a user-facing message.
 * Coroutine cancellation is always rethrown so the caller's scope cancels normally. The catch
 * order matters: TimeoutCancellationException is a subclass of CancellationException, so it must
 * be caught first or timeouts would escape as plain cancellation.
 */
package com.example.data.repository

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

class DlAiRepository {
    /**
     * By default, lazy initialization is synchronized, so each model is built once even if its
     * first use comes from several threads at the same time.
     */
    private val chatModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-2.5-flash",
            systemInstruction = content {
                // This instruction applies to every request sent through chatModel, including the
                // summary, translation, rewrite and folder prompts, so its tone and
                // language-matching rules shape those outputs too.
                text(
                    "You are DL Helper, the helpful assistant built into DL Chat. " +
                        "Write like a thoughtful, down-to-earth person—clear, direct, and easy to read. " +
                        "Match the length and depth of your reply to what the person actually needs: give short answers to quick questions and clear steps for complex ones. " +
                        "Skip filler intros like 'Certainly!' or 'As a helper', avoid repeating yourself, and explain any technical idea in everyday language. " +
                        "If the user writes in Sinhala, Tamil, or another language, reply naturally in that same language."
                )
            }
        )
    }

    private val smartReplyModel by lazy {
        // The descriptions guide the model but do not enforce a count or length, which is why
        // generateSmartReplies drops blank entries and caps the list itself.
        val schema = Schema.obj(
            mapOf(
                "replies" to Schema.array(
                    Schema.str("A natural, everyday reply under 10 words"),
                    description = "Exactly 3 suggested replies"
                )
            )
        )

        Firebase.ai.generativeModel(
            modelName = "gemini-2.5-flash-lite",
            generationConfig = generationConfig {
                // With a JSON MIME type and a schema, response.text comes back as a JSON string
                // that generateSmartReplies parses with JSONObject.
                responseMimeType = "application/json"
                responseSchema = schema
            }
        )
    }

    /**
     * Each pair is (isUser, text). The flow is cold, so every collection opens a fresh chat
     * session. It emits the growing full reply rather than deltas: chunks "Hel" then "lo" emit
     * "Hel" then "Hello".
     */
    fun streamAssistantReply(
        prompt: String,
        historyPairs: List<Pair<Boolean, String>>
    ): Flow<String> = flow {
        // Only the most recent turns are sent along as chat history.
        val chatHistory = historyPairs
            .takeLast(12)
            .map { (isUser, message) ->
                content(role = if (isUser) "user" else "model") {
                    text(message)
                }
            }

        // The new prompt is not part of the history; it goes separately through sendMessageStream,
        // so history holds at most 12 earlier turns.
        val chat = chatModel.startChat(history = chatHistory)
        val buffer = StringBuilder()

        try {
            // The 60-second limit covers the whole stream, not each chunk, so a slow but steady
            // reply can still be cut off partway.
            withTimeout(60_000L) {
                chat.sendMessageStream(prompt).collect { response ->
                    val chunk = response.text.orEmpty()
                    // Skipping empty chunks prevents emitting the same accumulated text twice.
                    if (chunk.isNotEmpty()) {
                        buffer.append(chunk)
                        emit(buffer.toString())
                    }
                }
            }

            // This check runs only after the stream completes, so a whitespace-only reply has
            // already reached collectors before the flow fails. It is also caught by the generic
            // handler below and logged there.
            if (buffer.isBlank()) {
                throw IllegalStateException("Nothing came back. Try asking again.")
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "AI assistant stream timed out", e)
            // The timeout is rethrown as an ordinary exception, with the original as cause, so
            // collectors see a failure rather than a silent cancellation.
            throw IllegalStateException("That took longer than expected. Please try again in a moment.", e)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation from the collector's side passes through unlogged.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "AI assistant stream failed", e)
            // Other errors, including the blank-reply exception above, are logged and rethrown
            // unchanged.
            throw e
        }
    }

    /**
     * The title and transcript are embedded verbatim in the prompt. This call gets 60 seconds,
     * while the shorter tasks get 45 or 30.
     */
    suspend fun summarizeConversation(chatTitle: String, transcript: String): Result<String> {
        return try {
            val response = withTimeout(60_000L) {
                chatModel.generateContent(
                    "Give a plain, easy-to-scan recap of the conversation \"$chatTitle\" in 3 to 5 short bullet points. " +
                        "Focus on what was decided, open questions, and next steps:\n\n$transcript"
                )
            }

            // response.text may be null, so it is trimmed and then checked; a null, empty or
            // whitespace-only reply all become a failure.
            val text = response.text?.trim()
            if (!text.isNullOrBlank()) {
                Result.success(text)
            } else {
                Result.failure(IllegalStateException("Couldn't create a summary right now."))
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "Summary timed out", e)
            // Unlike the stream, this failure does not carry the timeout as its cause.
            Result.failure(IllegalStateException("Creating the summary took too long. Try again."))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Summary failed", e)
            // Other exceptions are returned as-is inside the Result rather than thrown.
            Result.failure(e)
        }
    }

    /**
     * Same request-and-check flow as summarizeConversation, with a 45-second limit; targetLanguage
     * is inserted into the prompt as free text.
     */
    suspend fun translateMessage(messageText: String, targetLanguage: String): Result<String> {
        return try {
            val response = withTimeout(45_000L) {
                chatModel.generateContent(
                    "Translate this message naturally into $targetLanguage so it sounds like a real person wrote it. " +
                        "Reply with only the translation:\n\n$messageText"
                )
            }

            val text = response.text?.trim()
            if (!text.isNullOrBlank()) {
                Result.success(text)
            } else {
                Result.failure(IllegalStateException("Couldn't translate this message right now."))
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "Translation timed out", e)
            Result.failure(IllegalStateException("Translation took too long. Try again."))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Translation failed", e)
            Result.failure(e)
        }
    }

    /**
     * Same pattern; only the message text goes into the prompt.
     */
    suspend fun explainMessage(messageText: String): Result<String> {
        return try {
            val response = withTimeout(45_000L) {
                chatModel.generateContent(
                    "Explain what this message means in plain, everyday language without jargon:\n\n$messageText"
                )
            }

            val text = response.text?.trim()
            if (!text.isNullOrBlank()) {
                Result.success(text)
            } else {
                Result.failure(IllegalStateException("Couldn't explain this message right now."))
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "Explain timed out", e)
            Result.failure(IllegalStateException("Explanation took too long. Try again."))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Explain failed", e)
            Result.failure(e)
        }
    }

    /**
     * The tone is inserted into the prompt as free text, and the result is trimmed like the other
     * tasks.
     */
    suspend fun rewriteDraft(draft: String, tone: String): Result<String> {
        return try {
            val response = withTimeout(45_000L) {
                chatModel.generateContent(
                    "Rewrite this message in a natural, $tone tone while keeping the exact meaning and fixing any typos. " +
                        "Reply with only the rewritten message:\n\n$draft"
                )
            }

            val text = response.text?.trim()
            if (!text.isNullOrBlank()) {
                Result.success(text)
            } else {
                Result.failure(IllegalStateException("Couldn't rewrite your draft right now."))
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "Rewrite timed out", e)
            Result.failure(IllegalStateException("Rewriting took too long. Try again."))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Rewrite failed", e)
            Result.failure(e)
        }
    }

    /**
     * The method does no filtering of chatContext itself; which snippets are included is up to the
     * caller, and the prompt only tells the model to use them.
     */
    suspend fun aiSearchAssist(query: String, chatContext: String): Result<String> {
        return try {
            val response = withTimeout(45_000L) {
                chatModel.generateContent(
                    "Look ONLY at these non-encrypted chat snippets and answer \"$query\" in plain language. " +
                        "Mention which chat matched, or simply say nothing matched:\n\n$chatContext"
                )
            }

            val text = response.text?.trim()
            if (!text.isNullOrBlank()) {
                Result.success(text)
            } else {
                Result.failure(IllegalStateException("Couldn't finish the search right now."))
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "AI search timed out", e)
            Result.failure(IllegalStateException("Search took too long. Try again."))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "AI search failed", e)
            Result.failure(e)
        }
    }

    /**
     * Any failure while parsing is caught by the generic handler: malformed JSON, a missing
     * "replies" key or a null text all end as Result.failure.
     */
    suspend fun generateSmartReplies(recentContext: String): Result<List<String>> {
        return try {
            val response = withTimeout(30_000L) {
                smartReplyModel.generateContent(
                    "Suggest 3 short, natural replies someone might actually send in chat for this context:\n" +
                        recentContext
                )
            }

            val json = response.text ?: throw IllegalStateException("No suggestions returned.")
            val parsed = JSONObject(json)
            val array = parsed.getJSONArray("replies")
            // Blank entries are dropped before capping: ["Sure", "", "On my way", "Thanks!", "Ok"]
            // becomes ["Sure", "On my way", "Thanks!"]. A list shorter than three, or an empty
            // one, still counts as success.
            val suggestions = (0 until array.length())
                .mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
                .take(3)

            Result.success(suggestions)
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "Smart replies timed out", e)
            Result.failure(IllegalStateException("Suggestions took too long. Try again."))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Smart replies failed", e)
            Result.failure(e)
        }
    }

    /**
     * Same shape as the other tasks with a 45-second limit.
     */
    suspend fun summarizeVoiceTranscript(transcript: String): Result<String> {
        return try {
            val response = withTimeout(45_000L) {
                chatModel.generateContent(
                    "Summarize this voice note in 1 or 2 plain sentences and list any next steps:\n\n$transcript"
                )
            }
            val text = response.text?.trim()
            if (!text.isNullOrBlank()) Result.success(text)
            else Result.failure(IllegalStateException("Couldn't summarize that voice note."))
        } catch (e: TimeoutCancellationException) {
            // This timeout branch returns a message without logging.
            Result.failure(IllegalStateException("Voice summary took too long. Try again."))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Voice summary failed", e)
            Result.failure(e)
        }
    }

    /**
     * The 30-second limit and the length cap keep this a quick, short label request.
     */
    suspend fun categorizeChatSuggestion(chatTitle: String, recentMessage: String): Result<String> {
        return try {
            val response = withTimeout(30_000L) {
                chatModel.generateContent(
                    "Pick one simple 1-2 word folder name (such as Friends, Work, Updates, Support, or Priority) " +
                        "for the chat \"$chatTitle\" with recent message: \"$recentMessage\". " +
                        "Reply with only the folder name."
                )
            }
            val text = response.text?.trim()
            // take(24) caps the label: a 30-character reply keeps only its first 24 characters.
            if (!text.isNullOrBlank()) Result.success(text.take(24))
            else Result.failure(IllegalStateException("Couldn't suggest a folder name."))
        } catch (e: TimeoutCancellationException) {
            // Here the timeout exception itself is returned, with no user-facing message and no
            // log entry.
            Result.failure(e)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private companion object {
        /**
         * Log tag shared by every error log in this class.
         */
        const val TAG = "DlAiRepository"
    }
}
