// Stand-in for Firebase AI (not served): a local "model" whose replies are built from the prompt it gets (the text
// after the instruction is summarised, tagged with the target language, explained, tidied, searched or labelled
// as the instruction asks; JSON of the requested schema filled from the prompt's sentences), streamed in pieces by
// Chat.sendMessageStream.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.content
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONArray
import org.json.JSONObject

val Firebase.ai: FirebaseAI get() = FirebaseAI.instance

class FirebaseAI private constructor() {
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        systemInstruction: Content? = null,
    ): GenerativeModel = GenerativeModel(modelName, generationConfig, systemInstruction)

    internal companion object {
        val instance = FirebaseAI()
    }
}

/**
 * The model name and system instruction are stored but never read here, whereas the real
 * GenerativeModel sends both with each request to the served Gemini model.
 */
class GenerativeModel internal constructor(
    val modelName: String,
    private val generationConfig: GenerationConfig?,
    private val systemInstruction: Content?,
) {
    /**
     * The reply is computed locally with no network call. Of the config, only responseSchema is
     * read, so responseMimeType has no effect and JSON comes back whenever a schema is set.
     */
    suspend fun generateContent(prompt: String): GenerateContentResponse =
        GenerateContentResponse(Composer.reply(prompt, generationConfig?.responseSchema, emptyList()))

    fun startChat(history: List<Content> = emptyList()): Chat = Chat(this, history.toMutableList())

    internal fun reply(prompt: String, history: List<Content>) = Composer.reply(prompt, generationConfig?.responseSchema, history)
}

class Chat internal constructor(private val model: GenerativeModel, val history: MutableList<Content>) {
    /** The reply arrives in pieces of a few words; prompt and reply join the history afterwards. */
    fun sendMessageStream(prompt: String): Flow<GenerateContentResponse> = flow {
        val reply = model.reply(prompt, history)
        Regex("""(?:\S+\s*){1,4}""").findAll(reply).forEach { emit(GenerateContentResponse(it.value)) }
        history += content("user") { text(prompt) }
        history += content("model") { text(reply) }
    }
}

private object Composer {
    fun reply(prompt: String, schema: Schema?, history: List<Content>): String {
        val cut = prompt.indexOf("\n\n").takeIf { it >= 0 } ?: prompt.indexOf(":\n").takeIf { it >= 0 }
        val instruction = if (cut != null) prompt.substring(0, cut) else prompt
        val quoted = Regex("\"([^\"]+)\"").findAll(instruction).map { it.groupValues[1] }.toList()
        val material = (if (cut != null) prompt.substring(cut).trimStart(':', '\n') else quoted.joinToString(". ")).trim().ifEmpty { prompt.trim() }
        val sentences = material.split(Regex("""(?<=[.!?])\s+|\n+""")).map { it.trim().trimStart('-', '•', '*', ' ') }.filter { it.isNotBlank() }
        if (schema != null) return fill(schema, sentences.reversed(), 0).toString()
        val lower = instruction.lowercase()
        return when {
            "translate" in lower -> {
                val language = Regex("""into ([\p{L} -]+?)(?: so |[.,:]|$)""").find(instruction)?.groupValues?.get(1) ?: "translation"
                "[$language] $material"
            }
            "bullet" in lower -> sentences.take(5).joinToString("\n") { "• $it" }
            "summar" in lower || "recap" in lower -> sentences.take(2).joinToString(" ")
            "explain" in lower -> "In plain words: " + sentences.joinToString(" ")
            "rewrite" in lower -> material.replace(Regex("\\s+"), " ").replaceFirstChar { it.uppercase() }
                .let { if (it.last() in ".!?") it else "$it." }
            "reply with only the" in lower -> {
                val options = Regex("""\(such as ([^)]*)\)""").find(instruction)?.groupValues?.get(1)
                    ?.split(Regex(",\\s*(?:or\\s+)?|\\s+or\\s+"))?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
                options.firstOrNull { material.contains(it, ignoreCase = true) }
                    ?: options.getOrNull(Math.floorMod(material.hashCode(), options.size.coerceAtLeast(1)))
                    ?: material.split(Regex("\\W+")).maxByOrNull { it.length }.orEmpty().replaceFirstChar { it.uppercase() }
            }
            quoted.isNotEmpty() && "answer" in lower -> {
                val words = quoted.first().lowercase().split(Regex("\\W+")).filter { it.length > 2 }
                val hits = sentences.filter { s -> words.any { s.lowercase().contains(it) } }
                if (hits.isEmpty()) "Nothing matched \"${quoted.first()}\"." else "Matched: " + hits.take(3).joinToString("; ")
            }
            else -> "You asked: ${prompt.trim()}" + if (history.isEmpty()) "" else " (after ${history.size} earlier messages)"
        }
    }

    /** JSON for [schema]; strings are taken from the prompt's sentences, arrays get the count their description names. */
    private fun fill(schema: Schema, sentences: List<String>, index: Int): Any = when (schema.type) {
        "object" -> JSONObject().apply { schema.properties.orEmpty().forEach { (key, s) -> put(key, fill(s, sentences, index)) } }
        "array" -> JSONArray().apply {
            val count = Regex("\\d+").find(schema.description.orEmpty())?.value?.toInt() ?: 3
            repeat(count) { put(fill(schema.items!!, sentences, it)) }
        }
        else -> {
            val limit = Regex("""under (\d+) words""").find(schema.description.orEmpty())?.groupValues?.get(1)?.toInt()?.minus(1) ?: 8
            val clauses = sentences.flatMap { it.split(Regex(",\\s+")) }.map { it.split(Regex("\\s+")).take(limit).joinToString(" ") }
            clauses.getOrElse(index % clauses.size.coerceAtLeast(1)) { "" }
        }
    }
}
