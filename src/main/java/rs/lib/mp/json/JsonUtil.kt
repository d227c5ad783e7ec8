package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reads kotlinx JsonObject values. */
object JsonUtil {
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /** The string or number at key as text, or null when missing or null. */
    @JvmStatic
    fun getString(obj: JsonObject?, key: String): String? {
        val e = obj?.get(key) ?: return null
        if (e is JsonNull) return null
        return (e as? JsonPrimitive)?.content ?: e.toString()
    }
}
