/*
 * Turns a JSON string into indented display lines, one per primitive value and one per container
 * bracket. appendElement and appendContainer recurse through the parsed tree, handing down the
 * dotted path, the depth, the key label placed before a value and the comma placed after it. Only
 * primitive lines carry a path.
 */
package app.profiles

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonLineFormatter {

    private class JsonEntry(
        val label: String,
        val path: String,
        val element: JsonElement
    )

    fun format(json: String): List<JsonLine> {
        /**
         * Text that cannot be parsed falls back to its raw lines at depth 0, with no path.
         */
        val element = JsonTree.parse(json)
            ?: return json.lines().map { JsonLine(0, it, null) }
        val lines = mutableListOf<JsonLine>()
        appendElement(lines, element, "", 0, "", "")
        return lines
    }

    private fun appendElement(
        lines: MutableList<JsonLine>,
        element: JsonElement,
        path: String,
        indent: Int,
        prefix: String,
        suffix: String
    ) {
        when (element) {
            is JsonObject -> {
                // Keys are quoted and escaped as JSON strings for the label, while the path uses
                // the raw key.
                val entries = element.entries.map { (key, value) ->
                    JsonEntry(
                        label = JsonPrimitive(key).toString() + ": ",
                        path = joinPath(path, key),
                        element = value
                    )
                }
                appendContainer(lines, entries, '{', '}', indent, prefix, suffix)
            }
            is JsonArray -> {
                // Array items get no label, and their path segment is the index, so in {"a":[1]}
                // the value 1 has path a.0.
                val entries = element.mapIndexed { index, value ->
                    JsonEntry("", joinPath(path, index.toString()), value)
                }
                appendContainer(lines, entries, '[', ']', indent, prefix, suffix)
            }
            is JsonPrimitive -> {
                lines.add(JsonLine(indent, prefix + element.toString() + suffix, path))
            }
        }
    }

    private fun appendContainer(
        lines: MutableList<JsonLine>,
        entries: List<JsonEntry>,
        open: Char,
        close: Char,
        indent: Int,
        prefix: String,
        suffix: String
    ) {
        // An empty container fits on one line, so a non-final entry with key x and an empty object
        // prints as "x": {},.
        if (entries.isEmpty()) {
            lines.add(JsonLine(indent, prefix + open + close + suffix, null))
            return
        }
        lines.add(JsonLine(indent, prefix + open, null))
        entries.forEachIndexed { idx, entry ->
            val entrySuffix = if (idx < entries.lastIndex) "," else ""
            appendElement(lines, entry.element, entry.path, indent + 1, entry.label, entrySuffix)
        }
        lines.add(JsonLine(indent, close + suffix, null))
    }

    private fun joinPath(base: String, segment: String): String =
        if (base.isEmpty()) segment else "$base.$segment"
}
