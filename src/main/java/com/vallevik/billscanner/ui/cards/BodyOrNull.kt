package com.vallevik.billscanner.ui.cards

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.net.aoaJson
import kotlinx.serialization.KSerializer

/** The card's body decoded as [serializer]'s type, or null when it does not decode. */
fun <T> Card.bodyOrNull(serializer: KSerializer<T>): T? =
    runCatching { aoaJson.decodeFromJsonElement(serializer, body) }.getOrNull()
