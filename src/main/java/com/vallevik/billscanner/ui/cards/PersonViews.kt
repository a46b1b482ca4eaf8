/*
 * Draws the JSON bodies of person-related cards as Compose views: a people list, one person's
 * details, a single change record, and an intake of rows to be added. Each composable casts
 * card.body to a JsonObject, falls back to GenericTableBodyView when it is not one, and then reads
 * fields through the private text, obj, list and named helpers. Those helpers turn a missing key,
 * a JSON null, a wrong type or a blank string into null, so each section can be skipped. A row or
 * button that opens another card needs two things: LocalOpenCard must be non-null, and the body
 * must carry the target card id. intakeRowLines builds the extra lines and tones for one intake
 * row as plain data, and PeopleIntakeBodyView draws them.
 */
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Set on every person row in PeopleBodyView, so tests can find rows whether or not they are
 * clickable.
 */
const val PERSON_ROW_TAG = "person-row"

/**
 * JsonNull is itself a JsonPrimitive, and its content is the text "null", so the takeIf check
 * keeps a JSON null from rendering as that word. Numbers and booleans come back as their text, for
 * example 42 gives "42". Blank strings become null.
 */
private fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.ifBlank { null }

/**
 * Null when the key is absent or holds anything other than an object, such as an array or a
 * primitive.
 */
private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * A missing or non-array value gives an empty list, so callers iterate without null checks. Each
 * element is wrapped in JsonElementRow, and callers read it through that wrapper's obj and text.
 */
private fun JsonObject.list(key: String): List<JsonElementRow> =
    ((this[key] as? JsonArray) ?: emptyList()).map { JsonElementRow(it) }

/** A nested record's display string: its `name`, or the bare id string. */
private fun JsonObject.named(key: String): String? = obj(key)?.text("name") ?: text(key)

@Composable
fun PeopleBodyView(card: Card) {
    // A body that is not an object is drawn by GenericTableBodyView instead; returning that call's
    // Unit result ends this composable early.
    val body = card.body as? JsonObject ?: return GenericTableBodyView(card)

    // Only an explicit false hides the list. A missing, null or non-boolean "available" value is
    // treated as available.
    if ((body["available"] as? JsonPrimitive)?.booleanOrNull == false) {
        Text(
            text = body.text("reason") ?: "People is not available on this server.",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    val openCard = LocalOpenCard.current
    // Entries that are not objects are dropped before the empty check, so an array holding only
    // strings shows the empty message.
    val people = body.list("people").mapNotNull { it.obj }
    if (people.isEmpty()) {
        Text(
            text = "Nobody here yet.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }

    // The divider goes between rows, never before the first one.
    people.forEachIndexed { index, person ->
        if (index > 0) HorizontalDivider()
        // A row without a card_id still renders, but it gets neither the click handler nor the
        // arrow.
        val cardId = person.text("card_id")
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .then(
                    if (openCard != null && cardId != null) {
                        // This condition must stay the same as the one guarding the arrow icon
                        // below; otherwise a row could show an arrow without being clickable, or
                        // the reverse.
                        Modifier.clickable { openCard(cardId) }
                    } else {
                        Modifier
                    },
                )
                .padding(vertical = 8.dp)
                .testTag(PERSON_ROW_TAG),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = person.text("name").orEmpty(),
                    style = MaterialTheme.typography.titleSmall,
                )
                // For example, job_title "Engineer" with department {"name": "Sales"} gives
                // "Engineer · Sales". A department given as a bare string is used as it is.
                val subtitleParts = listOfNotNull(
                    person.text("job_title"),
                    person.named("department"),
                )
                if (subtitleParts.isNotEmpty()) {
                    Text(
                        text = subtitleParts.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A project may be a plain string or an object with a name; any other entry is
                // skipped.
                val projects = person.list("projects").mapNotNull { project ->
                    project.text ?: project.obj?.text("name")
                }
                if (projects.isNotEmpty()) {
                    Text(
                        text = projects.joinToString(", "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                val access = person.obj("access")
                // The role is prefixed, so status_label "Active" with role "admin" gives "Active ·
                // App: admin". When both are missing the line is empty and hidden.
                val accessBit = access?.text("role")?.let { role -> "App: $role" }
                val statusLine = listOfNotNull(person.text("status_label"), accessBit)
                    .joinToString(" · ")
                if (statusLine.isNotBlank()) {
                    Text(
                        text = statusLine,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            if (openCard != null && cardId != null) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Open")
            }
        }
    }
}

@Composable
fun PersonBodyView(card: Card) {
    val body = card.body as? JsonObject ?: return GenericTableBodyView(card)
    val openCard = LocalOpenCard.current

    // The badge shows only for an explicit true.
    if ((body["you"] as? JsonPrimitive)?.booleanOrNull == true) {
        Text(
            text = "This is you",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    // Values are passed even when null, so KeyValueRow receives the nullable value for each of
    // these fields.
    KeyValueRow("Job title", body.text("job_title"))
    KeyValueRow("Department", body.named("department"))
    KeyValueRow("Email", body.text("email"))
    KeyValueRow("Status", body.text("status_label"))
    KeyValueRow("Started", body.text("start_date"))
    KeyValueRow("Left", body.text("left_on"))

    // The button needs both the target id and an opener; without either, no link is offered.
    val joinCardId = body.text("join_request_card_id")
    if (joinCardId != null && openCard != null) {
        TextButton(onClick = { openCard(joinCardId) }) {
            Text("See the join request")
        }
    }

    body.obj("personal")?.let { personal ->
        SectionLabel("Personal")
        // The "Personal" label shows whenever the object exists, even an empty one. The fallback
        // message appears only when none of the four keys has text, and the four rows are still
        // called after it.
        val anyPersonal = listOf("phone", "address", "date_of_birth", "nic")
            .any { personal.text(it) != null }
        if (!anyPersonal) {
            Text(text = "No personal details held.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        KeyValueRow("Phone", personal.text("phone"))
        KeyValueRow("Address", personal.text("address"))
        KeyValueRow("Date of birth", personal.text("date_of_birth"))
        KeyValueRow("NIC", personal.text("nic"))
    }

    val projects = body.list("projects")
    if (projects.isNotEmpty()) {
        SectionLabel("Projects")
        // A string entry is drawn as a bullet. An object entry needs a name from "name", or from
        // "project" as a nested name or a bare string; otherwise it is skipped.
        projects.forEach { element ->
            val obj = element.obj
            if (obj == null) {
                element.text?.let { name ->
                    Text(text = "• $name", style = MaterialTheme.typography.bodyMedium)
                }
                return@forEach
            }
            val name = obj.text("name") ?: obj.named("project") ?: return@forEach
            // For example, role "Lead", allocation "50" and from "2023-01" give "Lead · 50% · from
            // 2023-01". Missing parts drop out without leaving separators.
            val details = listOfNotNull(
                obj.text("role"),
                obj.text("allocation")?.let { "$it%" },
                obj.text("from")?.let { "from $it" },
                obj.text("to")?.let { "to $it" },
            ).joinToString(" · ")
            // When the details are blank, only the name is drawn.
            LabelOrRow(name, details)
        }
    }

    body.obj("access")?.let { access ->
        SectionLabel("App access")
        KeyValueRow("Role", access.text("role"))
        // The readable status_label is preferred, and the raw status is used only when no label is
        // sent.
        KeyValueRow("Status", access.text("status_label") ?: access.text("status"))
        val memberCardId = access.text("member_card_id")
        if (memberCardId != null && openCard != null) {
            TextButton(onClick = { openCard(memberCardId) }) {
                Text("See the member record")
            }
        }
    }

    body.text("notes")?.let { notes ->
        SectionLabel("Notes")
        Text(text = notes, style = MaterialTheme.typography.bodyMedium)
    }

    // History entries that are not objects are ignored.
    val history = body.list("history").mapNotNull { it.obj }
    if (history.isNotEmpty()) {
        SectionLabel("History")
        history.forEach { entry ->
            val fields = entry.list("fields").mapNotNull {
                // Underscores become spaces, so fields ["job_title", "email"] with action
                // "updated" give "updated: job title, email". Blank fields become null, so no
                // trailing colon appears.
                it.text?.replace('_', ' ')
            }.joinToString(", ").ifBlank { null }
            val action = listOfNotNull(entry.text("action"), fields).joinToString(": ")
            // The byline joins the author and the humanized time with a middle dot. When both are
            // missing, LabelOrRow shows the action alone.
            LabelOrRow(action, listOfNotNull(entry.text("by"), entry.text("at")?.humanTimestamp()).joinToString(" · "))
            // The quoted remark goes under its entry, wrapped in typographic quotes.
            entry.text("said")?.let {
                Text(
                    text = "“$it”",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
fun PersonChangeBodyView(card: Card) {
    val body = card.body as? JsonObject ?: return GenericTableBodyView(card)
    val openCard = LocalOpenCard.current
    // Non-string entries are dropped. An empty result becomes null before it reaches KeyValueRow.
    val fields = body.list("fields").mapNotNull { it.text }.joinToString(", ")
    KeyValueRow("Changed", fields.ifBlank { null })
    KeyValueRow("When", body.text("at"))
    val personCardId = body.text("person_card_id")
    if (personCardId != null && openCard != null) {
        TextButton(onClick = { openCard(personCardId) }) {
            Text("See the person")
        }
    }
}

@Composable
private fun LabelOrRow(label: String, value: String) {
    // Picks a plain label when there is no value, so a label is never paired with an empty value.
    if (value.isBlank()) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
    } else {
        KeyValueRow(label, value)
    }
}

@Composable
fun PeopleIntakeBodyView(card: Card) {
    val body = card.body as? JsonObject ?: return GenericTableBodyView(card)

    // The whole page's message (a card-level failure, or "this isn't a list of people").
    val status = body.text("status")
    // The message uses the error colour only when status is "failed"; for any other status it uses
    // the normal text colour.
    body.text("message")?.let { message ->
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = if (status == "failed") MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurface,
        )
    }
    // No rows are shown while the card failed, is not a people list, or is still reading.
    if (status == "failed" || status == "not_people" || status == "reading") return

    // Rows that are not objects are skipped, both here and in the row-label map built from this
    // list.
    val rows = body.list("rows").mapNotNull { it.obj }

    // Line headings the card sends, keyed by the kind of line they head.
    val headings: Map<String, String>? = body.obj("labels")?.let { labels ->
        labels.entries
            .mapNotNull { (id, v) -> (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let { id to it } }
            .toMap()
    }
    // Each row's label by its row id, so a row's waiting-on line names rows, not ids.
    val rowLabels = rows.mapNotNull { row -> row.text("row_id")?.let { it to (row.text("label") ?: it) } }.toMap()

    // The first divider gets 8dp of vertical padding and the later ones 4dp.
    rows.forEachIndexed { index, row ->
        // A divider before every row, with more space before the first.
        HorizontalDivider(modifier = Modifier.padding(vertical = if (index == 0) 8.dp else 4.dp))
        // A row with no row_id gets the bare tag "intake-row-", so several such rows share one
        // tag.
        Column(
            modifier = Modifier.fillMaxWidth().testTag("intake-row-${row.text("row_id").orEmpty()}"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Field keys are turned into labels, so "date_of_birth" shows as "Date of birth". Null
            // and non-primitive values are skipped.
            Text(text = row.text("label").orEmpty(), style = MaterialTheme.typography.titleSmall)
            // The row's fields, then each of its extra lines in its own tone.
            row.obj("fields")?.let { fields ->
                fields.forEach { (key, value) ->
                    (value as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let { content ->
                        KeyValueRow(key.replace('_', ' ').replaceFirstChar { it.uppercase() }, content)
                    }
                }
            }
            // Lines are drawn in the order intakeRowLines returns them, each coloured by its tone.
            intakeRowLines(row, headings, rowLabels).forEach { (line, tone) ->
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodySmall,
                    color = when (tone) {
                        // STOP maps to the error colour, LOOK to primary, and QUIET to the muted
                        // variant colour.
                        IntakeTone.STOP -> MaterialTheme.colorScheme.error
                        IntakeTone.LOOK -> MaterialTheme.colorScheme.primary
                        IntakeTone.QUIET -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
    }

    // The roll-up line, when the card sends one.
    body.text("applied")?.let { Text(text = it, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * The extra lines shown under one intake row, each with its tone. [headings] are the card's own
 * line headings; [rowLabels] maps row ids to their labels, so a waiting-on line names rows and
 * not ids.
 */
fun intakeRowLines(
    row: JsonObject,
    headings: Map<String, String>?,
    rowLabels: Map<String, String>,
): List<Pair<String, IntakeTone>> {
    // Lines are added in a fixed order: replaces, evidence, duplicates, choices, needs, notes,
    // problems, then the disabled reason.
    val out = mutableListOf<Pair<String, IntakeTone>>()
    // When headings were sent, only a matching heading prefixes the value; otherwise the fallback does.
    fun headed(key: String, fallback: String?, value: String): String =
        if (headings != null) {
            // When headings were sent, the fallback is ignored. Headings {"evidence": "From"} turn
            // "scan.pdf" into "From: scan.pdf", and a key with no heading shows its bare value.
            headings[key]?.let { "$it: $value" } ?: value
        } else {
            // Without headings, the fallback already carries its colon and space, so "scan.pdf"
            // becomes "Source: scan.pdf".
            fallback?.let { "$it$value" } ?: value
        }
    // Replacement and evidence lines are informational, so they are QUIET.
    row.text("replaces")?.let { out += headed("replaces", "Replaces: ", it) to IntakeTone.QUIET }
    row.text("evidence")?.let { out += headed("evidence", "Source: ", it) to IntakeTone.QUIET }
    // People already on record that this row may duplicate.
    row.list("duplicates").mapNotNull { it.obj?.text("name") ?: it.text }
        .takeIf { it.isNotEmpty() }
        ?.let { out += headed("duplicates", "Maybe already here: ", it.joinToString(", ")) to IntakeTone.LOOK }
    // Ambiguity.
    row.list("choices").mapNotNull { it.obj }.forEach { choice ->
        val options = choice.list("options").mapNotNull { it.obj }.joinToString("; ") { option ->
            listOfNotNull(option.text("name"), option.text("detail")?.let { "($it)" }).joinToString(" ")
        }
        // The choice's own title, else the card's heading for choices, else the choice's name.
        val heading = choice.text("title") ?: headings?.get("choices")
        // Options are formatted like "Ana (Sales); Ana B". A heading is followed by a space;
        // otherwise the name and a colon are used, which gives ": Ana (Sales)" when the choice has
        // no name.
        val label = if (heading != null) "$heading " else choice.text("name").orEmpty() + ": "
        out += (label + options) to IntakeTone.LOOK
    }
    // The rows this one waits on, by label where known.
    row.list("needs").mapNotNull { it.text }.takeIf { it.isNotEmpty() }
        ?.let { needs -> out += headed("needs", "Only with: ", needs.joinToString(", ") { rowLabels[it] ?: it }) to IntakeTone.QUIET }
    // Each note becomes its own line. With headings sent but none for notes, the note shows bare.
    row.list("notes").mapNotNull { it.text }.forEach {
        // Notes have no fallback prefix.
        out += headed("notes", null, it) to IntakeTone.QUIET
    }
    // Problems, as plain text or as objects carrying a message.
    row.list("problems").mapNotNull { it.text ?: it.obj?.text("message") }
        .forEach { out += headed("problems", null, it) to IntakeTone.STOP }
    // The reason is added only when disabled is exactly true. It is never prefixed by a heading.
    if ((row["disabled"] as? JsonPrimitive)?.booleanOrNull == true) {
        row.text("disabled_reason")?.let { out += it to IntakeTone.QUIET }
    }
    // The list is empty when the row carries none of these keys.
    return out
}
