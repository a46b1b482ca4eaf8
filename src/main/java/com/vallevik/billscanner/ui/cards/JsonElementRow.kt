package com.vallevik.billscanner.ui.cards

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One element of a JSON array as the body views read it: either an object or a plain value. */
class JsonElementRow(val element: JsonElement) {
    /** The element as an object; null for a value or an array. */
    val obj: JsonObject? get() = element as? JsonObject

    /** A primitive's text (a number or boolean as its literal); null for JSON null, blank text or a structure. */
    val text: String?
        get() = (element as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.ifBlank { null }
}
