package com.vallevik.billscanner.ui.cards

import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.CardAction

/**
 * Decides which of a card's actions get inline buttons: enabled actions before disabled ones,
 * then by style (primary, secondary, link, destructive); the server's order breaks ties.
 */
object ActionRank {
    /** The two top-ranked actions (null where there are fewer) and the rest, in rank order. */
    fun split(actions: List<CardAction>): Triple<CardAction?, CardAction?, List<CardAction>> {
        // sortedWith is stable, so equal ranks keep the order the server sent.
        val ranked = actions.sortedWith(compareBy({ it.disabled }, { styleRank(it.actionStyle) }))
        return Triple(ranked.getOrNull(0), ranked.getOrNull(1), ranked.drop(2))
    }

    // A destructive action ranks last, so it is the first to fall into the overflow menu.
    private fun styleRank(style: ActionStyle): Int = when (style) {
        ActionStyle.PRIMARY -> 0
        ActionStyle.SECONDARY -> 1
        ActionStyle.LINK -> 2
        ActionStyle.DESTRUCTIVE -> 3
    }
}
