package app.profiles

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Parses JSON text into a tree. */
object JsonTree {
    /** The JSON tree of [json], or null when it is not JSON. */
    fun parse(json: String): JsonElement? = try {
        Json.parseToJsonElement(json)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/** Reads one value out of a JSON response. */
object JsonParser {
    /**
     * The value at [path] in [json]: dotted, with numeric segments for array items, as
     * JsonLineFormatter writes paths (`data.items.0.id`). An empty path gives the whole text.
     * Strings come without quotes, objects and arrays as JSON; null when the path is not there.
     */
    fun extract(json: String, path: String): String? {
        if (path.isEmpty()) return json
        var element = JsonTree.parse(json) ?: return null
        for (segment in path.split('.')) {
            element = when (element) {
                is JsonObject -> element[segment]
                is JsonArray -> segment.toIntOrNull()?.let { element.getOrNull(it) }
                is JsonPrimitive -> null
            } ?: return null
        }
        return when (element) {
            JsonNull -> null
            is JsonPrimitive -> element.content
            else -> element.toString()
        }
    }
}

/** The JSON check of a request body as typed. */
object JsonBodyValidator {
    /** Why [text] is not JSON, or null when it is (or is blank). */
    fun validate(text: String): String? {
        if (text.isBlank()) return null
        return try {
            Json.parseToJsonElement(text)
            null
        } catch (e: IllegalArgumentException) {
            "Not valid JSON: " + (e.message?.lineSequence()?.firstOrNull() ?: "check the brackets and quotes.")
        }
    }
}
