/*
 * Colors an item row by its parent bill's status, through the same statusMarker call that bills
 * use.
 */
package com.vallevik.billscanner.ui.results

import androidx.compose.ui.graphics.Color

internal class ItemRowStatusMarker(
    private val errorColor: Color,
    private val reviewColor: Color,
) : (ItemRow) -> Color {
    override fun invoke(row: ItemRow): Color =
        statusMarker(row.bill.status, errorColor, reviewColor)
}
