/*
 * Shows a date-valued form field as a read-only text box and edits it through a dialog that holds
 * a Material 3 date picker. DateField keeps an open flag: a tap on the overlay sets it, and while
 * it is set the dialog is composed, starting on the current value's day or on today if the text
 * does not parse. The dialog turns the picker's UTC-midnight milliseconds into ISO yyyy-MM-dd
 * text. OK passes that text back through onChosen and Unset passes an empty string; onChosen
 * closes the dialog and then calls onChange.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

// Read-only date field: tapping it opens a date picker dialog, and the chosen
// day is reported through onChange as ISO text.
@Composable
fun DateField(
    field: FormField,
    value: String,
    supporting: (@Composable () -> Unit)?,
    isError: Boolean,
    onChange: (String) -> Unit,
    enabled: Boolean,
    label: String
) {
    // Only a tap on the overlay sets this to true; dismissing, confirming and clearing all set it
    // back to false.
    var open by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        // The stored value stays ISO text and only the display is formatted, so "2026-05-01"
        // appears as "1 May 2026" and unparseable text appears unchanged; the no-op onValueChange
        // fits readOnly.
        OutlinedTextField(
            value = shownDate(value),
            onValueChange = remember<(String) -> Unit> { {} },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text(label, style = if (field.secondary) MaterialTheme.typography.labelSmall else LocalTextStyle.current) },
            trailingIcon = { Icon(Icons.Filled.CalendarMonth, contentDescription = null) },
            supportingText = supporting,
            isError = isError,
            singleLine = true
        )
        // This box is laid over the text field at the same size and takes the taps that open the
        // dialog; with enabled false it ignores clicks, so a disabled field cannot open the
        // dialog.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(
                    enabled = enabled,
                    onClickLabel = "Choose a date",
                    onClick = remember { { open = true } }
                )
                .testTag("date-field-${field.name}")
        )
    }
    if (open) {
        // A blank or malformed value falls back to today, so the picker always opens with a day
        // selected.
        val selected = parsedDate(value) ?: LocalDate.now()
        // A set value can be cleared again, unless the field is required.
        val canClear = !field.required && value.isNotBlank()
        val onDismiss = remember { { open = false } }
        // Keyed on onChange so the lambda is rebuilt when the caller passes a new callback; open
        // is cleared before onChange runs.
        val onChosen: (String) -> Unit = remember(onChange) {
            { iso: String ->
                open = false
                onChange(iso)
            }
        }
        DateDialog(
            title = field.label,
            initial = selected,
            canClear = canClear,
            onDismiss = onDismiss,
            onChosen = onChosen
        )
    }
}

// Full-screen on narrow windows, a rounded sheet otherwise: a header row with
// close, title, Unset and OK, the selected day below it, then the picker grid.
@Composable
private fun DateDialog(
    title: String,
    initial: LocalDate,
    canClear: Boolean,
    onDismiss: () -> Unit,
    onChosen: (String) -> Unit
) {
    // The start-of-day UTC conversion pairs with isoDate, so a day that is confirmed unchanged
    // comes back as the same ISO date whatever the device's time zone.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    )
    // Reading selectedDateMillis here recomposes the dialog whenever another day is tapped; since
    // an initial day is always given, it starts non-null and OK is enabled at once.
    val picked = state.selectedDateMillis
    val pickedIso = picked?.let { isoDate(it) }
    // With the platform default width off, the content can span the whole window, so
    // BoxWithConstraints below measures the real window width; a back press or outside tap calls
    // onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Under 600dp the sheet fills the screen, for example 411dp wide with sheetWidth
            // 411dp; at 800dp it becomes a 480dp-wide sheet at 80% of the height.
            val compact = this.maxWidth < 600.dp
            val sheetWidth = if (compact) this.maxWidth else 480.dp
            Surface(
                modifier = (if (compact) Modifier.fillMaxSize() else Modifier
                    .width(sheetWidth)
                    .fillMaxHeight(0.8f)).testTag(DATE_DIALOG_TAG),
                shape = if (compact) RectangleShape else RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh
            ) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 4.dp, end = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = onDismiss,
                            content = { Icon(Icons.Filled.Close, contentDescription = "Cancel") }
                        )
                        Text(
                            text = title,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 4.dp),
                            style = MaterialTheme.typography.titleLarge,
                            maxLines = 1,
                            softWrap = false
                        )
                        if (canClear) {
                            // Only shown for an optional field that has a value; the empty string
                            // it sends is the cleared value.
                            val clear = remember(onChosen) { { onChosen("") } }
                            TextButton(onClick = clear, content = { Text("Unset") })
                        }
                        // Keyed on pickedIso so the click handler sends the latest chosen day
                        // rather than the one from its first composition.
                        val confirm = remember(pickedIso, onChosen) {
                            { if (pickedIso != null) onChosen(pickedIso) }
                        }
                        TextButton(
                            onClick = confirm,
                            enabled = pickedIso != null,
                            content = { Text("OK") }
                        )
                    }
                    // Shows the chosen day in the same "d MMM yyyy" format as the field.
                    Text(
                        text = if (pickedIso == null) "Tap a day" else shownDate(pickedIso),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        softWrap = false
                    )
                    // The picker is laid out for a fixed width; on a narrower
                    // sheet scale the density down just for the picker so it fits.
                    val density = LocalDensity.current
                    // Dp divided by Dp gives a plain ratio, for example 320dp / 360dp ≈ 0.89; at
                    // 480dp the ratio of 1.33 is capped at 1, so the picker is shrunk but never
                    // enlarged.
                    val scale = (sheetWidth / DATE_GRID_WIDTH).coerceAtMost(1f)
                    // Only density is scaled and fontScale is kept, but sp text converts through
                    // density as well, so the picker's text shrinks by the same ratio.
                    CompositionLocalProvider(
                        LocalDensity provides Density(
                            density = density.density * scale,
                            fontScale = density.fontScale
                        )
                    ) {
                        // The title, headline and mode toggle are turned off; the header row and
                        // the line above show the title and chosen day, and the picker stays in
                        // calendar-grid mode.
                        DatePicker(
                            state = state,
                            title = null,
                            headline = null,
                            showModeToggle = false,
                            colors = DatePickerDefaults.colors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                            )
                        )
                    }
                }
            }
        }
    }
}

// How a date is shown in its field, e.g. "1 May 2026".
private val SHOWN = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

// Renders an ISO value the way the field shows it (unparseable values pass
// through as-is).
fun shownDate(value: String): String =
    parsedDate(value)?.format(SHOWN) ?: value

/**
 * Values are trimmed and then parsed as ISO yyyy-MM-dd, so " 2026-05-01 " parses, while "1 May
 * 2026" or a blank value makes the parse throw and gives null.
 */
private fun parsedDate(value: String): LocalDate? =
    runCatching { LocalDate.parse(value.trim()) }.getOrNull()

// The picker works in UTC-midnight milliseconds; the chosen day is read back the
// same way, so the ISO it reports is exactly the day selected.
private fun isoDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()

// Test tag on the date dialog's surface.
const val DATE_DIALOG_TAG = "date-dialog"

// Width the date picker is scaled against.
private val DATE_GRID_WIDTH = 360.dp
