package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Keys that name a list row, in the order they are tried. */
private val NAME_KEYS = listOf("name", "title", "label")

/**
 * Any card's body as a table: each value as a label/value row, a nested object under its own
 * heading, and a list of records as one block per record. A record with a `card_id` opens that
 * card when the screen can open cards ([LocalOpenCard]). Keys in [skip] are left out.
 */
@Composable
fun GenericTableBodyView(card: Card, skip: Set<String> = emptySet()) {
    val openCard = LocalOpenCard.current
    card.body.forEach { (key, value) ->
        if (key !in skip) JsonRows(labelOf(key), value, openCard)
    }
}

@Composable
private fun JsonRows(label: String, value: JsonElement, openCard: ((String) -> Unit)?) {
    when (value) {
        is JsonPrimitive -> KeyValueRow(label, shownText(value))
        is JsonObject -> {
            SectionLabel(label)
            value.forEach { (key, inner) -> JsonRows(labelOf(key), inner, openCard) }
        }
        is JsonArray -> {
            val rows = value.map { JsonElementRow(it) }
            if (rows.all { it.obj == null }) {
                // A list of plain values reads as one row.
                KeyValueRow(label, rows.mapNotNull { it.text }.joinToString(", ").ifEmpty { null })
            } else {
                SectionLabel(label)
                rows.forEachIndexed { index, row ->
                    if (index > 0) HorizontalDivider()
                    val obj = row.obj
                    if (obj != null) RecordRow(obj, openCard) else row.text?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }
    }
}

/** One record of a list: its name as the heading, its other values below, tappable when it links a card. */
@Composable
private fun RecordRow(record: JsonObject, openCard: ((String) -> Unit)?) {
    val nameKey = NAME_KEYS.firstOrNull { key -> record[key]?.let { JsonElementRow(it).text } != null }
    val cardId = record["card_id"]?.let { JsonElementRow(it).text }
    val open: (() -> Unit)? = if (cardId != null && openCard != null) ({ openCard(cardId) }) else null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(if (open != null) Modifier.clickable(onClick = open) else Modifier)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            nameKey?.let { Text(JsonElementRow(record.getValue(it)).text.orEmpty(), style = MaterialTheme.typography.titleSmall) }
            record.forEach { (key, value) ->
                // The name is the heading and the link is the tap, so neither repeats as a row.
                if (key != nameKey && key != "card_id") JsonRows(labelOf(key), value, openCard)
            }
        }
        if (open != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Open")
    }
}

/** A value as text: true/false as Yes/No, anything else as sent (null when blank). */
private fun shownText(value: JsonPrimitive): String? {
    val flag = value.takeIf { !it.isString }?.booleanOrNull
    return if (flag != null) (if (flag) "Yes" else "No") else JsonElementRow(value).text
}

/** A wire key as a label: "start_date" reads "Start date". */
private fun labelOf(key: String): String = key.replace('_', ' ').replaceFirstChar { it.uppercase() }
