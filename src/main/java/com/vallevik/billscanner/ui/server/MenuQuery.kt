package com.vallevik.billscanner.ui.server

import com.vallevik.billscanner.aoa.model.FeedQuery

/**
 * The feed query behind a settings menu entry for cards of [type]. It is the same query the card
 * list for that type asks first, so the list's cached page answers it too.
 */
internal fun menuQuery(type: String): FeedQuery = FeedQuery(types = listOf(type), windowSize = 100)
