/*
 * Renders one tappable radio row per option into a lazy list and reports taps through onChosen
 * without changing any selection itself, so the caller must hold the chosen value and pass it back
 * as selected. A row is checked when its option value equals selected; when nothing matches, no
 * row is checked.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One radio row per option; the row whose value equals [selected] is checked. */
internal fun LazyListScope.searchableChoiceItems(
    items: List<FormOption>,
    onChosen: (FormOption) -> Unit,
    selected: String,
) {
    // No key is given, so each row is identified by its position in the list.
    items(items) { option ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable { onChosen(option) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The match is on value, not label, so options sharing a value are all checked
            // together.
            RadioButton(selected = option.value == selected, onClick = { onChosen(option) })
            // The label may carry a secondary line shown beneath the main text.
            val (main, sub) = splitChoiceLabel(option.label)
            // The weight gives the text the width left after the radio, so long labels wrap.
            Column(
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(main, style = MaterialTheme.typography.bodyLarge)
                // Without a secondary part the row shows only the main line.
                if (sub != null) {
                    Text(
                        sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
