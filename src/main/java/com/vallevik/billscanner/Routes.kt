package com.vallevik.billscanner

import android.net.Uri

/**
 * Builds the routes of [AppNavHost] that carry arguments. Every argument is URL-encoded (a card id
 * like "person:7" or a document url holds characters a route cannot), and the navigation library
 * decodes it again before the screen reads it.
 */
object Routes {
    /** "card/{id}": one card, pinned. */
    fun card(id: String): String = "card/${Uri.encode(id)}"

    /** "ask/bill/{ref}": questions about one bill. */
    fun askBill(ref: String): String = "ask/bill/${Uri.encode(ref)}"

    /** "document?url={url}&label={label}": a source document. */
    fun document(url: String, label: String): String =
        "document?url=${Uri.encode(url)}&label=${Uri.encode(label)}"

    /** "session/{id}": the feed highlighting one scan session. */
    fun session(sid: String): String = "session/${Uri.encode(sid)}"

    /** "archive/bill/{id}": one bill of the local archive. */
    fun archiveBill(id: Long): String = "archive/bill/$id"
}
