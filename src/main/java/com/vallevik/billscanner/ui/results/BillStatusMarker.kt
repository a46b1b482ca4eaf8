/*
 * Maps a bill to a marker color by passing its status and the two configured colors to
 * statusMarker.
 */
package com.vallevik.billscanner.ui.results

import androidx.compose.ui.graphics.Color

import com.vallevik.billscanner.data.db.BillEntity

internal class BillStatusMarker(
    private val errorColor: Color,
    private val reviewColor: Color,
) : (BillEntity) -> Color {
    override fun invoke(bill: BillEntity): Color =
        statusMarker(bill.status, errorColor, reviewColor)
}
