package com.vallevik.billscanner.ui.results

import androidx.compose.ui.graphics.Color
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillItem
import com.vallevik.billscanner.data.db.BillStatus

/** Which bills a list or an export covers: the latest scan session's, or all on the phone. */
enum class Scope(val label: String) {
    SESSION("This session"),
    ALL("All bills"),
}

/** One item line shown with the bill it belongs to. */
data class ItemRow(val bill: BillEntity, val item: BillItem)

/** The edge colour of a bill or item row: failed and doubtful bills stand out, the rest show none. */
fun statusMarker(status: BillStatus, errorColor: Color, reviewColor: Color): Color = when (status) {
    BillStatus.FAILED -> errorColor
    BillStatus.NEEDS_REVIEW -> reviewColor
    else -> Color.Transparent
}
