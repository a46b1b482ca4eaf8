/*
 * Renders a list of field descriptions as Compose editors and reports every edit back as a key and
 * a string value, leaving all stored values with the caller. FormEditor skips hidden fields, draws
 * any heading, and hands each field its current string and error to FormFieldEditor.
 * FormFieldEditor picks an editor by the field's kind: a switch, a select, a date field, filter
 * chips, a checklist, or a text field. Multi-value kinds keep their choices as one string joined
 * with MULTI_SEPARATOR and split it again on each render. Selects with more than SEARCH_FROM
 * options open a searchable dialog instead of a dropdown. The only local state is whether a menu
 * or dialog is open and the dialog's query.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Labels up to this length float inside the field; longer ones move to a separate line above
 * the field. */
private const val LABEL_IN_BOX_AT_MOST = 28

/**
 * Renders a form of [FormField]s and reports `(key, value)` edits.
 *
 * [values] maps field key to its current display string (toggle as "true"/"false", multiselect
 * joined with [MULTI_SEPARATOR]); [errors] maps field key to a message. [onChange] reports every edit.
 */
@Composable
fun FormEditor(
    fields: List<FormField>,
    values: Map<String, String>,
    errors: Map<String, String>,
    onChange: (key: String, value: String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Hidden fields are neither drawn nor reported, and their entries in values are left as
        // they are.
        fields.filter { !it.hidden }.forEach { field ->
            field.heading?.let { heading ->
                Text(
                    heading,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // A key missing from values reaches the editor as an empty string, so a toggle reads
            // as off and a multiselect has nothing picked. The lambda binds the key, so each
            // editor reports only the new value.
            FormFieldEditor(
                field = field,
                value = values[field.key].orEmpty(),
                error = errors[field.key],
                onChange = { onChange(field.key, it) },
                enabled = enabled,
            )
        }
    }
}

@Composable
private fun FormFieldEditor(
    field: FormField,
    value: String,
    error: String?,
    onChange: (String) -> Unit,
    enabled: Boolean,
) {
    val help = field.help
    // An error takes the supporting slot ahead of help text, and null or blank help gives no
    // supporting line at all. With error "Required" and help "Shown on the bill", only "Required"
    // appears.
    val support: (@Composable () -> Unit)? = when {
        error != null -> {
            {
                Text(text = error)
            }
        }

        !help.isNullOrBlank() -> {
            {
                Text(text = help)
            }
        }

        else -> null
    }

    when (field.kind) {
        // The switch treats exactly "true" as on and anything else, including an empty string, as
        // off. It writes back "true" or "false" through Boolean.toString.
        FieldKind.BOOLEAN -> Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The label column takes all remaining width, so the switch stays at the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(field.label, style = MaterialTheme.typography.bodyLarge)
                // In this branch, help shows under the label whenever it is non-null.
                if (help != null) {
                    Text(
                        help,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Switch(checked = value == "true", onCheckedChange = { onChange(it.toString()) }, enabled = enabled)
        }

        // The select gets the raw error as well as the support slot, so it can colour a label it
        // moves above the field.
        FieldKind.SELECT -> SelectField(
            field = field,
            value = value,
            error = error,
            supporting = support,
            onChange = onChange,
            enabled = enabled,
        )

        // The date editor gets only whether there is an error; the message reaches it through the
        // supporting slot.
        FieldKind.DATE -> DateField(
            field = field,
            value = value,
            supporting = support,
            isError = error != null,
            onChange = onChange,
            enabled = enabled,
            label = fieldLabel(field),
        )

        FieldKind.MULTISELECT -> Column(modifier = Modifier.fillMaxWidth()) {
            Text(fieldLabel(field), style = MaterialTheme.typography.labelLarge)
            // Empty pieces are dropped, so an empty value gives an empty set rather than a set
            // holding "". "a" joined with "b" parses to {a, b}.
            val selected = value.split(MULTI_SEPARATOR).filter { it.isNotEmpty() }.toSet()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips follow the options' order. A stored value that matches no option stays in
                // the set but gets no chip.
                field.options.forEach { opt ->
                    val isSelected = opt.value in selected
                    // The result keeps the set's insertion order, so a new pick is appended. With
                    // value "b", tapping "a" stores "b" then "a". Stored values that match no
                    // option survive the edit.
                    FilterChip(
                        selected = isSelected,
                        onClick = {
                            val next = if (isSelected) selected - opt.value else selected + opt.value
                            onChange(next.joinToString(MULTI_SEPARATOR))
                        },
                        label = { Text(opt.label) },
                        enabled = enabled,
                    )
                }
            }
            // FlowRow has no supporting slot, so the error is drawn under the chips in the error
            // colour.
            if (error != null) {
                Text(
                    error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        FieldKind.CHECKLIST -> Column(modifier = Modifier.fillMaxWidth()) {
            Text(fieldLabel(field), style = MaterialTheme.typography.labelLarge)
            val selected = value.split(MULTI_SEPARATOR).filter { it.isNotEmpty() }.toSet()
            field.options.forEachIndexed { index, opt ->
                // Group banner on the first option of a run.
                val group = opt.group
                // A banner appears when an option's group differs from the previous option's
                // group. getOrNull(-1) is null, so a grouped first option always gets one. Groups
                // A, A, B, A give banners at indexes 0, 2 and 3, so a group split by another group
                // repeats.
                if (group != null && group != field.options.getOrNull(index - 1)?.group) {
                    Text(
                        group,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                    )
                }
                val isSelected = opt.value in selected
                // A disabled option that is currently ticked stays tappable, so the user can clear
                // it. Once cleared, it cannot be ticked again.
                val disabledRow = opt.disabled && !isSelected
                // The form-wide enabled flag overrides the per-option rule.
                val rowEnabled = enabled && !disabledRow
                // The whole row toggles. The handler ignores the value passed in and flips
                // isSelected itself. The result is rebuilt in the options' order, which drops any
                // stored value that matches no option. With options x, y, z and value "z", ticking
                // x stores "x" then "z".
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        // >=48dp tap target; the whole row toggles.
                        .heightIn(min = 48.dp)
                        .padding(vertical = 4.dp)
                        .toggleable(
                            value = isSelected,
                            enabled = rowEnabled,
                            role = Role.Checkbox,
                            onValueChange = {
                                val next = if (isSelected) selected - opt.value else selected + opt.value
                                // Canonical option order, so the stored value does not depend
                                // on ticking order.
                                onChange(field.options.map { o -> o.value }.filter { it in next }.joinToString(MULTI_SEPARATOR))
                            },
                        )
                        .testTag("checklist-${field.name}-${opt.value}"),
                ) {
                    // A null onCheckedChange leaves the checkbox purely visual, so the row's
                    // toggleable is the only tap target and carries the checkbox semantics.
                    Checkbox(checked = isSelected, onCheckedChange = null, enabled = rowEnabled)
                    Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                        Text(
                            opt.label,
                            style = MaterialTheme.typography.bodyMedium,
                            color = when {
                                // Disabled options are dimmed even when they are ticked and still
                                // tappable.
                                opt.disabled -> MaterialTheme.colorScheme.onSurfaceVariant
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                        )
                        // The optional note is a smaller second line under the option's label.
                        opt.note?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            if (error != null) {
                Text(
                    error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        else -> {
            // Secondary fields use a smaller style for the input text and, below, for the floating
            // label.
            val textStyle = if (field.secondary) {
                MaterialTheme.typography.bodySmall
            } else {
                LocalTextStyle.current
            }
            // Long labels cannot share the floating-label slot with the border; they move to a
            // label line above instead.
            val labelAbove = field.label.length > LABEL_IN_BOX_AT_MOST
            // The threshold counts only the raw label, without the required asterisk. A
            // 28-character label floats in the box; a 29-character one moves above it.
            Column(modifier = Modifier.fillMaxWidth()) {
                if (labelAbove) {
                    LabelAbove(field, error)
                }
                // A currency prefix, made of the currency followed by a space, appears only on
                // MONEY fields that set one. TEXTAREA alone is multi-line, starting at three
                // lines. The keyboard type is a hint and does not restrict what can be typed.
                OutlinedTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    textStyle = textStyle,
                    label = if (labelAbove) null else {
                        { Text(fieldLabel(field), style = if (field.secondary) MaterialTheme.typography.labelSmall else LocalTextStyle.current) }
                    },
                    placeholder = placeholderOf(field)?.let { hint -> { Text(hint) } },
                    prefix = (field.currency?.takeIf { field.kind == FieldKind.MONEY })?.let { currency ->
                        { Text("$currency ") }
                    },
                    supportingText = support,
                    isError = error != null,
                    singleLine = field.kind != FieldKind.TEXTAREA,
                    minLines = if (field.kind == FieldKind.TEXTAREA) 3 else 1,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardOf(field.kind)),
                )
            }
        }
    }
}

/** The field's label as a line above it, for labels too long for the floating slot. */
@Composable
private fun LabelAbove(field: FormField, error: String?) {
    // The line turns the error colour when the field has an error, standing in for the floating
    // label's own error state.
    Text(
        fieldLabel(field),
        style = MaterialTheme.typography.labelLarge,
        color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}

/** The label as shown — a required field carries a trailing asterisk. */
private fun fieldLabel(field: FormField): String =
    if (field.required) "${field.label} *" else field.label

/**
 * The placeholder shown on an empty field: the field's own placeholder, else the `YYYY-MM-DD`
 * format example for date fields.
 */
private fun placeholderOf(field: FormField): String? = when {
    // A blank placeholder counts as absent, so a date field with a blank placeholder still gets
    // the format example.
    !field.placeholder.isNullOrBlank() -> field.placeholder
    field.kind == FieldKind.DATE -> "YYYY-MM-DD"
    else -> null
}

/**
 * NUMBER and MONEY get a decimal keyboard, DATE a plain number keyboard, and every other kind the
 * text keyboard.
 */
private fun keyboardOf(kind: FieldKind): KeyboardType = when (kind) {
    FieldKind.NUMBER, FieldKind.MONEY -> KeyboardType.Decimal
    FieldKind.DATE -> KeyboardType.Number
    else -> KeyboardType.Text
}

/**
 * Above [SEARCH_FROM] options a select opens a searchable type-to-filter dialog instead of a
 * dropdown. [SELECT_FIELD_TAG]/[SELECT_SEARCH_TAG] are the test tags of the select field and of
 * the dialog's search box.
 */
private const val SEARCH_FROM = 10
const val SELECT_FIELD_TAG = "select-field"
const val SELECT_SEARCH_TAG = "select-search"

/** Fallback label of the empty-valued option that leads a nullable [FieldKind.SELECT]'s list,
 * used when the field's [FormField.noneLabel] is not set. */
const val NONE_LABEL = "None"

/**
 * Builds the displayed option list, works out which label the closed field shows, then places the
 * field label inside the box or on a line above it.
 */
@Suppress("kotlin:S3776")
@Composable
private fun SelectField(
    field: FormField,
    value: String,
    error: String?,
    supporting: (@Composable () -> Unit)?,
    onChange: (String) -> Unit,
    enabled: Boolean,
) {
    // Nullable pick-lists lead with an empty-valued option meaning "absent"; its label comes
    // from the field.
    val options = if (field.nullable) {
        // The leading option has an empty value, so an empty field value matches it and shows the
        // none label. For a non-nullable field, an empty value matches nothing and falls through
        // below.
        listOf(FormOption("", field.noneLabel ?: NONE_LABEL)) + field.options
    } else {
        field.options
    }
    // When no option matches, the raw value itself is shown, so a value absent from the list stays
    // visible rather than blank.
    val selectedLabel = options.firstOrNull { it.value == value }?.label ?: value
    val (primary, secondary) = splitChoiceLabel(selectedLabel)
    // The second part of the split label becomes supporting text only when neither an error nor
    // help already fills that slot.
    val support: (@Composable () -> Unit)? = supporting ?: secondary?.let { hint -> { Text(hint) } }
    // Long labels move to a line above the field instead of the floating-label slot.
    if (field.label.length > LABEL_IN_BOX_AT_MOST) {
        Column(modifier = Modifier.fillMaxWidth()) {
            LabelAbove(field, error)
            // The label is already drawn above, so the box is told not to repeat it.
            SelectBox(field, options, value, primary, error, support, onChange, enabled, labelInBox = false)
        }
    } else {
        SelectBox(field, options, value, primary, error, support, onChange, enabled)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Suppress("kotlin:S3776")
@Composable
private fun SelectBox(
    field: FormField,
    options: List<FormOption>,
    value: String,
    primary: String,
    error: String?,
    support: (@Composable () -> Unit)?,
    onChange: (String) -> Unit,
    enabled: Boolean,
    labelInBox: Boolean = true,
) {
    // A null label lets the text field draw no floating label.
    val boxLabel: (@Composable () -> Unit)? = if (labelInBox) {
        { Text(fieldLabel(field)) }
    } else {
        null
    }
    // The count uses field.options, so the prepended none entry is not counted. Ten real options
    // still use the dropdown, and eleven open the dialog.
    if (field.options.size > SEARCH_FROM) {
        // Open state is remembered per call site and starts closed.
        val pickerOpen = remember { mutableStateOf(false) }
        // The text field itself is read-only; a transparent overlay takes the tap and opens
        // the dialog.
        Box(modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = primary,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().testTag(SELECT_FIELD_TAG),
                enabled = enabled,
                readOnly = true,
                label = boxLabel,
                trailingIcon = {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                supportingText = support,
                isError = error != null,
            )
            // The field is read-only and would only take focus, so this overlay, the same size as
            // its parent, catches the tap. It is inert while the form is disabled.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(enabled = enabled, onClickLabel = "Choose ${field.label}") {
                        pickerOpen.value = true
                    },
            )
        }
        // The dialog gets the full list, including any none entry. Choosing reports the value and
        // then closes the dialog; dismissing only closes it.
        if (pickerOpen.value) {
            SearchableChoiceDialog(
                title = field.label,
                options = options,
                selected = value,
                onDismiss = { pickerOpen.value = false },
                onChosen = {
                    onChange(it)
                    pickerOpen.value = false
                },
            )
        }
    } else {
        // Dropdown branch for lists of at most SEARCH_FROM options.
        val expanded = remember { mutableStateOf(false) }
        // Passing expanded only while enabled hides the menu if the form turns disabled while it
        // is open. Expansion requests are ignored while disabled.
        ExposedDropdownMenuBox(
            expanded = expanded.value && enabled,
            onExpandedChange = { if (enabled) expanded.value = it },
        ) {
            OutlinedTextField(
                value = primary,
                onValueChange = {},
                readOnly = true,
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                label = boxLabel,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                supportingText = support,
                isError = error != null,
            )
            // Tapping outside the menu closes it without changing the value.
            ExposedDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                // A divider goes between rows, never above the first one.
                options.forEachIndexed { i, opt ->
                    if (i > 0) HorizontalDivider()
                    // Each menu row splits its label into a main line plus a smaller hint line.
                    val (name, hint) = splitChoiceLabel(opt.label)
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(name)
                                if (hint != null) {
                                    Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        },
                        onClick = {
                            onChange(opt.value)
                            expanded.value = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * The type-to-filter dialog for a long choice list. Local UI state only (the query); the chosen
 * option's value is reported through [onChosen].
 */
@Composable
private fun SearchableChoiceDialog(
    title: String,
    options: List<FormOption>,
    selected: String,
    onDismiss: () -> Unit,
    onChosen: (String) -> Unit,
) {
    // The query lives inside the dialog, which leaves composition when it closes, so every opening
    // starts with an empty search.
    val query = remember { mutableStateOf("") }
    val q = query.value
    // Filter by label, and by value too.
    val listed = remember(q, options) {
        // The query is trimmed, so a query of only spaces lists every option.
        val needle = q.trim()
        // Matching is a case-insensitive substring test on the label or the value. "ab" matches
        // the label "Tab" and also the value "ab1".
        if (needle.isEmpty()) options else options.filter {
            it.label.contains(needle, ignoreCase = true) || it.value.contains(needle, ignoreCase = true)
        }
    }
    // There is no confirm button: tapping a row chooses. Cancel and outside taps both dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = q,
                    onValueChange = { query.value = it },
                    singleLine = true,
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth().testTag(SELECT_SEARCH_TAG),
                )
                // The search field and list stay in place when nothing matches; only this message
                // is added.
                if (listed.isEmpty()) {
                    Text(
                        "Nothing matches.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }
                // The first visible row starts at the selected option's index in the full list,
                // with -1 clamped to 0. The list is still unfiltered at that point, so the index
                // is valid. It applies only when the state is first created.
                val listState = rememberLazyListState(initialFirstVisibleItemIndex = options.indexOfFirst { it.value == selected }.coerceAtLeast(0))
                // This effect also runs on the first composition with an empty query and does
                // nothing then, keeping the initial scroll. Every later non-empty query jumps to
                // the top of the filtered list; clearing the query leaves the scroll where it is.
                LaunchedEffect(q) {
                    if (query.value.isNotEmpty()) {
                        listState.scrollToItem(0)
                    }
                }
                // The list is capped at 360dp, so a long list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.padding(top = 8.dp).heightIn(max = 360.dp), state = listState) {
                    // Keys are built from option values, and LazyColumn rejects duplicate keys.
                    // That means option values, including any empty none entry, must be distinct
                    // within one list.
                    items(listed, key = { "opt-" + it.value }) { opt ->
                        Text(
                            opt.label,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (opt.value == selected) {
                                // The currently selected option is drawn in the primary colour.
                                // Every row is tappable, including the selected one.
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                            modifier = Modifier.fillMaxWidth().clickable { onChosen(opt.value) }.padding(vertical = 14.dp),
                        )
                    }
                }
            }
        },
    )
}
