// Stand-in for Firebase AI (not served): the request/response types and builders of the generative model as the
// app calls them (content { text() }, generationConfig { responseMimeType; responseSchema }, Schema.str/obj/array).
package com.google.firebase.ai.type

class TextPart(val text: String)

class Content(val role: String? = "user", val parts: List<TextPart>) {
    class Builder {
        var role: String? = "user"
        private val parts = ArrayList<TextPart>()

        fun text(text: String): Builder = apply { parts += TextPart(text) }

        fun build(): Content = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content.Builder().apply { this.role = role }.apply(init).build()

class GenerationConfig private constructor(val responseMimeType: String?, val responseSchema: Schema?) {
    class Builder {
        @JvmField
        var responseMimeType: String? = null

        @JvmField
        var responseSchema: Schema? = null

        fun build(): GenerationConfig = GenerationConfig(responseMimeType, responseSchema)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig = GenerationConfig.Builder().apply(init).build()

/**
 * Only string, object and array schemas can be built here, while the real Schema class also has
 * builders for numeric, boolean and enum types.
 */
class Schema private constructor(
    val type: String,
    val description: String? = null,
    val properties: Map<String, Schema>? = null,
    val items: Schema? = null,
) {
    companion object {
        @JvmStatic
        fun str(description: String? = null): Schema = Schema("string", description)

        @JvmStatic
        fun obj(properties: Map<String, Schema>, description: String? = null): Schema = Schema("object", description, properties)

        @JvmStatic
        fun array(items: Schema, description: String? = null): Schema = Schema("array", description, items = items)
    }
}

class GenerateContentResponse internal constructor(val text: String?)
