package com.vallevik.billscanner.ui.cards

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.GenericFormBody
import com.vallevik.billscanner.aoa.model.ReviewNeededBody
import com.vallevik.billscanner.aoa.net.aoaJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * CardForm.kt — turn a decoded card into labelled, typed fields, and turn edited answers back into
 * the body the card posts.
 *
 * A blank option label falls back to the option's value, so a select always shows some text while
 * `value` still posts unchanged.
 */

/** Schema flag for a property the form never shows; its `default` is posted back as sent (see [withCarried]). */
const val CARRIED_KEY = "x-aoa-carried"

/** Separator between the values of a CHECKLIST or MULTISELECT answer. */
const val MULTI_SEPARATOR = "\u001f"

/** Convert a generic_form body into [FormField]s, resolving each option's label. */
fun formFieldsOf(body: GenericFormBody): List<FormField> =
    body.fields.map { field ->
        FormField(
            name = field.name,
            label = field.label.ifBlank { field.name },
            kind = kindOf(field.type),
            initial = field.value,
            required = field.required,
            placeholder = field.placeholder,
            help = field.help,
            currency = field.currency,
            options = field.options.map { FormOption(it.value, it.label.ifBlank { it.value }) },
        )
    }

/** Maps a wire `type` hint to a [FieldKind]; an unknown hint is TEXT. */
private fun kindOf(wire: String): FieldKind = when (wire) {
    "textarea" -> FieldKind.TEXTAREA
    "number" -> FieldKind.NUMBER
    "date" -> FieldKind.DATE
    "boolean" -> FieldKind.BOOLEAN
    "select" -> FieldKind.SELECT
    "multiselect" -> FieldKind.MULTISELECT
    "money" -> FieldKind.MONEY
    else -> FieldKind.TEXT
}

/**
 * Read the fields out of a card whose body is a JSON Schema rather than a [GenericFormBody].
 *
 * Carried properties are skipped. A nested object flattens into fields grouped under its key; an
 * object with `additionalProperties` lists the fields the card itself describes; an array whose
 * items are an enum becomes a CHECKLIST (unless the schema also has `card_ids`); any other array
 * becomes one set of fields per default line; everything else is a single field typed from the
 * schema. [card] supplies labels, suggestions, catalogue groups and refused rows.
 */
fun formFieldsOf(
    schema: JsonObject?,
    card: Card? = null,
): List<FormField> {
    // A schema without an object `properties` yields no fields.
    val properties = schema?.get("properties") as? JsonObject ?: return emptyList()
    val required = (schema?.get("required") as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
    // What the card itself says about each field, by name.
    val known = card?.let { knownFields(it) }.orEmpty()
    val labels = codeLabels(card)
    return properties.flatMap { (key, raw) ->
        val prop = raw as? JsonObject ?: return@flatMap emptyList()
        // Carried values are never shown; withCarried posts them back.
        if (prop.isCarried()) return@flatMap emptyList()
        val field = known[key]
        val additional = prop["additionalProperties"] as? JsonObject
        val nested = prop["properties"] as? JsonObject
        val type = typeOf(prop)
        when {
            type == "object" && nested != null -> {
                // A nested object flattens one level: each child becomes a field grouped under [key],
                // and the first child carries the object's title as its heading.
                val heading = (prop["title"] as? JsonPrimitive)?.contentOrNull
                // The recursive call also runs withPicks on the children, and any group set at a
                // deeper level is replaced by [key].
                formFieldsOf(prop, card).mapIndexed { i, child ->
                    child.copy(group = key, heading = heading?.takeIf { i == 0 })
                }
            }
            // This lists every field the card describes, not only those under [key], and groups
            // each one under [key]. The suggested value wins over the current one.
            type == "object" && additional != null -> known.values.map { f ->
                val initial = f.suggested ?: f.value
                FormField(
                    name = f.name, label = f.label, kind = kindOf(f.inputType),
                    initial = initial,
                    help = f.problem,
                    options = f.options.map { FormOption(it, it) },
                    group = key, confidence = f.confidence,
                )
            }
            else -> {
                val items = prop["items"] as? JsonObject
                // `card_ids` is looked up among the sibling properties, not inside this one. When
                // it is there, the array goes to arrayFieldsOf, which yields no fields for enum
                // items because they have no `properties`.
                if (type == "array" && items != null && items["enum"] is JsonArray && !properties.containsKey("card_ids")) {
                    // An array of enum values is a checklist: catalogue groups head its options and
                    // rows the server refused are shown disabled with their reason.
                    val groups = catalogue(card).mapValues { it.value.second }
                    val blocked = refusedRows(card)
                    val choices = choicesOf(items, labels)
                    // A refused row with an empty reason is disabled with no reason shown.
                    val optionsList = choices.options.map { option ->
                        val refusal = blocked[option.value]
                        option.copy(
                            group = groups[option.value],
                            disabled = refusal != null,
                            note = refusal?.ifEmpty { null },
                        )
                    }
                    listOf(
                        FormField(
                            name = key, label = field?.label ?: (prop["title"] as? JsonPrimitive)?.content ?: prettify(key),
                            kind = FieldKind.CHECKLIST,
                            initial = (prop["default"] as? JsonArray)?.strings().orEmpty().joinToString(MULTI_SEPARATOR),
                            required = key in required,
                            help = (prop["description"] as? JsonPrimitive)?.content,
                            options = optionsList,
                        ),
                    )
                } else if (type == "array") arrayFieldsOf(key, prop, labels) else {
                    val choices = choicesOf(prop, labels)
                    val format = (prop["format"] as? JsonPrimitive)?.content
                    val pattern = (prop["pattern"] as? JsonPrimitive)?.content
                    // Order matters here. Declared choices win over every type, so an enum of
                    // numbers is a SELECT, while `numeric` below still posts the pick as a number.
                    val baseKind = when {
                        choices.options.isNotEmpty() -> FieldKind.SELECT
                        type == "boolean" -> FieldKind.BOOLEAN
                        type == "number" || type == "integer" -> FieldKind.NUMBER
                        format == "date" -> FieldKind.DATE
                        // MONEY is guessed from the literal text "[0-9]{1,2}" inside the pattern,
                        // as in ^[0-9]+(\.[0-9]{1,2})?$.
                        pattern != null && pattern.contains("[0-9]{1,2}") -> FieldKind.MONEY
                        // Past 120 characters a single line is too small.
                        (prop["maxLength"] as? JsonPrimitive)?.intOrNull?.let { it > 120 } == true -> FieldKind.TEXTAREA
                        // The card's own input type is used only when the schema gives no stronger
                        // hint.
                        field != null -> kindOf(field.inputType)
                        else -> FieldKind.TEXT
                    }
                    // The initial answer prefers the card's suggestion, then its current value,
                    // then the schema default.
                    listOf(
                        FormField(
                            name = key,
                            label = field?.label ?: (prop["title"] as? JsonPrimitive)?.content ?: prettify(key),
                            kind = baseKind,
                            initial = field?.suggested ?: field?.value ?: defaultOf(prop),
                            required = key in required,
                            help = (prop["description"] as? JsonPrimitive)?.content ?: field?.problem,
                            // The schema's own choices win; otherwise the card's option list is offered.
                            options = choices.options.ifEmpty {
                                field?.options.orEmpty().map { FormOption(it, it) }
                            },
                            maxLength = (prop["maxLength"] as? JsonPrimitive)?.intOrNull,
                            minLength = (prop["minLength"] as? JsonPrimitive)?.intOrNull,
                            pattern = pattern,
                            // A number field posts a JSON number, never a string.
                            numeric = type == "number" || type == "integer",
                            confidence = field?.confidence,
                            nullable = choices.nullable,
                            noneLabel = choices.noneLabel,
                        ),
                    )
                }
            }
        }
    }.withPicks()
}

/**
 * A grouped picker named `<value>:...` only matters when some checklist has `<value>` ticked, so it
 * is marked required only under that condition. A name without a colon gates nothing.
 */
private fun List<FormField>.withPicks(): List<FormField> {
    val checklists = filter { it.kind == FieldKind.CHECKLIST }
    if (checklists.isEmpty()) return this
    return map { field ->
        if (field.group == null || field.kind != FieldKind.SELECT || ':' !in field.name) field
        else {
            val owner = field.name.substringBefore(':')
            // The first checklist offering [owner] as an option gates this picker. Example:
            // "approve:level" is required only while that checklist has "approve" ticked.
            val gate = checklists.firstOrNull { list -> list.options.any { it.value == owner } }
            if (gate == null) field else field.copy(requiredWhen = gate.key to owner)
        }
    }
}

/**
 * Row ids the server marked `disabled: true` in the card's `rows`, each with its `disabled_reason`
 * (empty when none was given).
 */
fun refusedRows(card: Card?): Map<String, String> {
    val rows = card?.body?.get("rows") as? JsonArray ?: return emptyMap()
    return rows.mapNotNull { row ->
        val fields = row as? JsonObject ?: return@mapNotNull null
        // A row counts as refused only when `disabled` reads as true. Rows without a `row_id` are
        // skipped below.
        if (fields["disabled"]?.let { it as? JsonPrimitive }?.booleanOrNull != true) return@mapNotNull null
        val id = (fields["row_id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        // A repeated row id keeps its last reason.
        id to (fields["disabled_reason"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    }.toMap()
}

const val ENGLISH_NAME = "name_english"

const val WRITTEN_NAME = "name_as_written"

/**
 * This is used with matches(), so the whole answer must have this shape; month and day are not
 * range-checked.
 */
private val DATE_PATTERN = Regex("\\d{4}-\\d{2}-\\d{2}")

private const val EXPLAINED_FROM = 40

private const val NAME_AT_MOST = 40

/** Labels for a company card's approval-mode codes. */
val APPROVAL_MODE_LABELS = mapOf(
    "two_step" to "Two steps (recommended): Confirm a scanned bill, then someone approves it under To approve.",
    "one_step" to "One step: Confirm also approves. The bill goes straight to Approved.",
)

/** Moves the `name_english` entry ahead of `name_as_written` when it comes after it. */
fun <V> englishFirst(entries: Collection<Map.Entry<String, V>>): List<Map.Entry<String, V>> {
    val list = entries.toMutableList()
    val english = list.indexOfFirst { it.key == ENGLISH_NAME }
    val written = list.indexOfFirst { it.key == WRITTEN_NAME }
    // Removing at [english] first keeps [written] valid, because english lies after it. Example:
    // [a, name_as_written, b, name_english] becomes [a, name_english, name_as_written, b]. Nothing
    // moves when either key is missing.
    if (english > written && written >= 0) list.add(written, list.removeAt(english))
    return list
}

/** One array of objects as repeated form fields, one per item property, labelled by line. */
private fun arrayFieldsOf(key: String, prop: JsonObject, labels: Map<String, String>): List<FormField> {
    val columns = (prop["items"] as? JsonObject)?.get("properties") as? JsonObject ?: return emptyList()
    // Each `default` line gets one set of fields. With no default array there are no lines, and so
    // no fields.
    return (prop["default"] as? JsonArray).orEmpty().flatMapIndexed { i, line ->
        val cells = line as? JsonObject ?: JsonObject(emptyMap())
        englishFirst(columns.entries).flatMap { (name, cell) ->
            val sub = cell as? JsonObject ?: return@flatMap emptyList()
            val type = typeOf(sub)
            val format = (sub["format"] as? JsonPrimitive)?.content
            val pattern = (sub["pattern"] as? JsonPrimitive)?.content
            // JsonNull is itself a JsonPrimitive whose content is "null", so it is filtered out
            // here to keep that text from becoming the answer.
            val value: String? = ((cells[name] as? JsonPrimitive)
                ?.takeIf { it !is JsonNull })?.content
            val choices = choicesOf(sub, labels)
            val kind = when {
                choices.options.isNotEmpty() -> FieldKind.SELECT
                type == "boolean" -> FieldKind.BOOLEAN
                type == "number" || type == "integer" -> FieldKind.NUMBER
                format == "date" -> FieldKind.DATE
                pattern != null && pattern.contains("[0-9]{1,2}") -> FieldKind.MONEY
                else -> FieldKind.TEXT
            }
            // An integer `line_no` is the line's position counter.
            listOf(
                FormField(
                    name = name, label = "Line ${i + 1} — ${(sub["title"] as? JsonPrimitive)?.content ?: prettify(name)}",
                    kind = kind,
                    initial = value,
                    options = choices.options,
                    numeric = type == "number" || type == "integer",
                    arrayGroup = key, arrayIndex = i,
                    isLineNumber = type == "integer" && name == "line_no",
                    nullable = choices.nullable,
                    mirror = name == WRITTEN_NAME,
                ),
            )
        }
    }
}

/** The picker choices a schema property declares, through `oneOf` const + title or `enum` + `enumNames`. */
fun choicesOf(
    property: JsonObject,
    labels: Map<String, String> = emptyMap(),
): Choices {
    val raw = (property["enum"] as? JsonArray).orEmpty()
    // Nulls are dropped from the option values but stay in [raw], so enumNames can still be
    // matched by index.
    val enum = raw.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
    // {"oneOf":[{"const":"X","title":"…"},…]} pairs each value with a title; when present these are the options.
    val oneOfOptions = (property["oneOf"] as? JsonArray).orEmpty().mapNotNull { entry ->
        val obj = entry as? JsonObject ?: return@mapNotNull null
        val value = (obj["const"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            ?: return@mapNotNull null
        FormOption(value, (obj["title"] as? JsonPrimitive)?.content ?: value)
    }
    val names = (property["enumNames"] as? JsonArray).orEmpty().map { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
    // enumNames line up with enum only when both have the same length, null entries included.
    val aligned = names.size == raw.size
    val alignedEnumNames = if (aligned) raw.indices.filter { raw[it] !is JsonNull }.map { names[it] } else names.filterNotNull()
    // The name given to a null enum entry labels the "none" choice.
    val noneLabel = if (aligned) raw.indexOfFirst { it is JsonNull }.takeIf { it >= 0 }?.let { names[it] } else null
    // [labels] win over enumNames for plain enum codes.
    val options = oneOfOptions.ifEmpty { enum.mapIndexed { i, v -> FormOption(v, labels[v] ?: alignedEnumNames.getOrNull(i) ?: v) } }
    // A null in `enum` makes the field nullable only when there is at least one real option;
    // otherwise the none label is dropped too.
    val nullable = options.isNotEmpty() && raw.any { it is JsonNull }
    return Choices(options, nullable, noneLabel?.takeIf { nullable })
}

/**
 * Code → label for a card's pickers: the catalogue's labels when it has any, otherwise the
 * approval-mode labels on a company card; odoo account labels are added in every case.
 */
fun codeLabels(card: Card?): Map<String, String> {
    val body = card?.body ?: return emptyMap()
    val names = catalogue(card).mapValues { it.value.first }
    // On a clash of code, `+` keeps the right-hand side, so an account label overrides a catalogue
    // or approval-mode label.
    if (names.isNotEmpty()) return names + odooAccountLabels(body)
    if (card?.type == "company") return APPROVAL_MODE_LABELS + odooAccountLabels(body)
    return odooAccountLabels(body)
}

/**
 * The card's `catalogue` (or else `permissions`) rows as key → (label, group); a missing label falls
 * back to the key.
 */
fun catalogue(card: Card?): Map<String, Pair<String, String?>> {
    val body = card?.body ?: return emptyMap()
    // An empty `catalogue` array still wins. `permissions` is read only when `catalogue` is absent
    // or not an array.
    val rows = (body["catalogue"] as? JsonArray)
        ?: (body["permissions"] as? JsonArray)
        ?: return emptyMap()
    return rows.mapNotNull { row ->
        val cells = row as? JsonObject ?: return@mapNotNull null
        val key = (cells["key"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        // Rows without a string key are dropped, and a repeated key keeps its last row.
        key to (((cells["label"] as? JsonPrimitive)?.contentOrNull ?: key) to (cells["group"] as? JsonPrimitive)?.contentOrNull)
    }.toMap()
}

/**
 * Splits a long "title: detail" label at its first ": " into title and detail. Labels of 40
 * characters or fewer, or whose colon comes later than that, stay whole.
 */
fun splitChoiceLabel(label: String): Pair<String, String?> {
    val colon = label.indexOf(": ")
    // Example: "Two steps (recommended): Confirm …" is over 40 characters with its colon at 23, so
    // it splits into "Two steps (recommended)" and the rest. A colon at index 0 never splits, and
    // a blank detail becomes null.
    return if (label.length > EXPLAINED_FROM && colon in 1..NAME_AT_MOST) label.substring(0, colon) to label.substring(colon + 2).trim().ifEmpty { null } else label to null
}

/** An approval mode in words; an unknown mode reads as its code with spaces. */
fun approvalModeWords(mode: String?): String? = when (mode) {
    // Both null and an empty mode give no words.
    null, "" -> null
    "two_step" -> "two steps"
    "one_step" -> "one step (Confirm also approves)"
    else -> mode.replace('_', ' ')
}

/** Account code → "CODE Name" from the body's `odoo_accounts`, or else `odoo.accounts`. */
fun odooAccountLabels(body: JsonObject): Map<String, String> {
    // `odoo_accounts` wins when both lists are present.
    val accounts = (body["odoo_accounts"] as? JsonArray) ?: ((body["odoo"] as? JsonObject)?.get("accounts") as? JsonArray) ?: return emptyMap()
    return accounts.mapNotNull { row ->
        val obj = row as? JsonObject ?: return@mapNotNull null
        val code = (obj["code"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: return@mapNotNull null
        val name = (obj["name"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        // Example: code "400" with name "Sales" reads "400 Sales"; a blank name leaves just "400".
        code to (if (name.isNullOrBlank()) code else "$code $name")
    }.toMap()
}

/** A readable fallback label made from a wire name. */
private fun prettify(name: String): String =
    name.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** The first real type name from a schema object's `type`, which may be a string or an array. */
private fun typeOf(prop: JsonObject): String? =
    when (val t = prop["type"]) {
        is JsonPrimitive -> t.content
        is JsonArray -> t.mapNotNull { (it as? JsonPrimitive)?.content }.firstOrNull { it != "null" }
        else -> null
    }

/** A prop's `default` as text, or null when it has none. */
private fun defaultOf(prop: JsonObject): String? =
    (prop["default"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * The fields a review_needed or generic_form card body describes, by name; empty for any other card
 * or a body that does not decode.
 */
private fun knownFields(card: Card): Map<String, ReviewNeededBody.Field> = when {
    card.type == "review_needed" ->
        runCatching {
            // A body that fails to decode yields no known fields instead of an error.
            aoaJson.decodeFromJsonElement(ReviewNeededBody.serializer(), card.body).fields
        }.getOrElse { emptyList() }.associateBy { it.name }
    card.type != "generic_form" -> emptyMap()
    else -> runCatching {
        // A generic_form field has no suggestion, problem or confidence, so only its label, value,
        // type and options carry over.
        aoaJson.decodeFromJsonElement(GenericFormBody.serializer(), card.body).fields
    }.getOrElse { emptyList() }.associate { field ->
        field.name to ReviewNeededBody.Field(
            name = field.name,
            label = field.label.ifBlank { field.name },
            value = field.value,
            inputType = field.type,
            options = field.options.map { it.value },
        )
    }
}

/**
 * Field key → problem for every answer the form can already tell is wrong, before anything is
 * posted. A blank BOOLEAN never counts as missing.
 */
fun validate(fields: List<FormField>, values: Map<String, String>): Map<String, String> {
    val problems = mutableMapOf<String, String>()
    for (field in fields) {
        val raw = values[field.key].orEmpty().trim()
        // Each check ends with continue, so a field reports only its first problem, in this order:
        // missing, gated, length, date, number, pattern.
        if (raw.isEmpty() && field.required && field.kind != FieldKind.BOOLEAN) {
            problems[field.key] = "Needed"
            continue
        }
        // Conditional requirement: blank is fine unless the gating checklist has the value ticked.
        val gate = field.requiredWhen
        if (raw.isEmpty() && gate != null) {
            // Ticked values are stored joined by MULTI_SEPARATOR, so the gate holds when [owner]
            // is one of the split parts.
            val chosen = values[gate.first].orEmpty().split(MULTI_SEPARATOR)
            if (gate.second in chosen) {
                problems[field.key] = "Choose one, or untick that change"
                continue
            }
        }
        // A blank optional answer skips all the format checks.
        if (raw.isEmpty()) continue
        // Lengths are measured on the trimmed answer.
        field.maxLength?.let { cap ->
            if (raw.length > cap) { problems[field.key] = "At most $cap characters"; continue }
        }
        field.minLength?.let { floor ->
            if (raw.length < floor) { problems[field.key] = "At least $floor characters"; continue }
        }
        if (field.kind == FieldKind.DATE && !raw.matches(DATE_PATTERN)) {
            problems[field.key] = "Write the date as YYYY-MM-DD"
            continue
        }
        // Any text Kotlin parses as a double passes, such as "1e3"; "1,5" does not.
        if (field.kind == FieldKind.NUMBER && raw.toDoubleOrNull() == null) {
            problems[field.key] = "Numbers only"
            continue
        }
        field.pattern?.let { pattern ->
            // A pattern that does not compile is not held against the answer.
            if (runCatching { !Regex(pattern).containsMatchIn(raw) }.getOrDefault(false)) {
                problems[field.key] = "Not in the form the server expects"
                continue
            }
        }
    }
    return problems
}

/** The body posted back, in the schema's own shape. An unticked boolean posts `false`, never omitted. */
fun buildPayload(fields: List<FormField>, values: Map<String, String>): JsonObject {
    // Flat fields first, then each group as an object, then each array of lines.
    val flat = LinkedHashMap<String, JsonElement>()
    val nested = LinkedHashMap<String, LinkedHashMap<String, JsonElement>>()
    val rows = LinkedHashMap<String, LinkedHashMap<Int, LinkedHashMap<String, JsonElement>>>()
    for (field in fields) {
        val raw = values[field.key]?.trim()
        val value: JsonElement = when {
            // Only the exact text "true" posts true; a missing answer posts false.
            field.kind == FieldKind.BOOLEAN -> JsonPrimitive(raw == "true")
            // A blank grouped field posts null inside its group; a checklist posts its array below.
            raw.isNullOrEmpty() && field.group != null && field.kind != FieldKind.CHECKLIST -> JsonNull
            // Clearing a nullable field that started with a value posts null.
            raw.isNullOrEmpty() && field.nullable && !field.initial.isNullOrEmpty() -> JsonNull
            // A checklist always posts its array, empty when nothing is ticked.
            field.kind == FieldKind.CHECKLIST -> JsonArray((raw.orEmpty()).split(MULTI_SEPARATOR).filter { it.isNotEmpty() }.map { JsonPrimitive(it) })
            // Any other blank answer is left out of the body entirely, rather than posted as null
            // or as empty text.
            raw.isNullOrEmpty() -> continue
            field.kind == FieldKind.MULTISELECT ->
                JsonArray(raw.split(MULTI_SEPARATOR).filter { it.isNotEmpty() }.map { JsonPrimitive(it) })
            // Post as the schema expects: a number field posts a JSON number, never a string.
            field.numeric -> raw.toLongOrNull()?.let { JsonPrimitive(it) }
                ?: raw.toDoubleOrNull()?.let { JsonPrimitive(it) }
                ?: JsonPrimitive(raw)
            else -> JsonPrimitive(raw)
        }
        // Array cells are routed before groups: they nest as a line object inside an array.
        when {
            field.arrayGroup != null && field.arrayIndex != null ->
                rows.getOrPut(field.arrayGroup) { LinkedHashMap() }
                    .getOrPut(field.arrayIndex) { LinkedHashMap() }[field.name] = value
            field.group == null -> flat[field.name] = value
            else -> nested.getOrPut(field.group) { LinkedHashMap() }[field.name] = value
        }
    }
    // Groups and arrays are written after the flat fields, so one that shares a flat field's name
    // replaces it.
    for ((group, cells) in nested) flat[group] = JsonObject(cells)
    for ((group, lines) in rows) {
        // Lines are ordered by arrayIndex whatever order the fields came in, and a skipped index
        // leaves no gap in the array.
        flat[group] = JsonArray(lines.entries.sortedBy { it.key }.map { JsonObject(it.value) })
    }
    return JsonObject(flat)
}

/**
 * Starting answers by field key: a BOOLEAN starts as "true" or "false" (false unless its initial
 * value is exactly "true"), anything else as its initial text or blank.
 */
fun initialValues(fields: List<FormField>): Map<String, String> =
    buildMap {
        for (field in fields) {
            put(
                field.key,
                when (field.kind) {
                    // toBooleanStrictOrNull is case-sensitive, so "True" or "1" start as false.
                    FieldKind.BOOLEAN -> (field.initial?.toBooleanStrictOrNull() ?: false).toString()
                    else -> field.initial.orEmpty()
                },
            )
        }
    }

/** A BOOLEAN state read from its wire form: a primitive may arrive quoted, and either form must hold. */
internal fun JsonPrimitive.asBoolean(): Boolean = booleanOrNull ?: (content == "true")

/** True when the schema property is flagged [CARRIED_KEY] (see [withCarried]). */
internal fun JsonObject.isCarried(): Boolean = (this[CARRIED_KEY] as? JsonPrimitive)?.booleanOrNull == true

/**
 * The payload to post: the form's answers plus the schema `default` of every carried property the
 * answers don't already hold. With no carried defaults the payload is returned unchanged.
 */
fun withCarried(schema: JsonObject?, payload: JsonObject?): JsonObject? {
    val defaults = (schema?.get("properties") as? JsonObject)?.mapNotNull { (name, raw) ->
        (raw as? JsonObject)?.takeIf { it.isCarried() && "default" in it }?.let { name to it.getValue("default") }
    }?.toMap().orEmpty()
    // With nothing carried, a null payload stays null.
    if (defaults.isEmpty()) return payload
    val answers = payload ?: JsonObject(emptyMap())
    // Defaults come first in key order. Answers win any clash, because matching defaults were
    // already filtered out.
    return JsonObject(defaults.filterKeys { it !in answers } + answers)
}

/** The array's primitive elements as plain strings; other elements are skipped. */
fun JsonArray.strings(): List<String> = mapNotNull { (it as? JsonPrimitive)?.content }
