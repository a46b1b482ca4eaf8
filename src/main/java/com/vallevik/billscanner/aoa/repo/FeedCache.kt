package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.aoaJson
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Keeps feed pages in memory and, sealed by a [Sealer], on disk.
 *
 * Pages are keyed by `company|server|person|query`; the file for a page starts with a
 * hash of its company, so one company's pages can be deleted on their own.
 *
 * Only the newest page per feed is kept. Pages are replaced, never mutated in place.
 */
class FeedCache(
    private val dir: File?,
    private val sealer: Sealer,
    private val writer: Executor = Executors.newSingleThreadExecutor(),
) {
    interface Sealer {
        fun seal(plain: ByteArray): ByteArray
        fun open(sealed: ByteArray): ByteArray
    }

    /**
     * Access order: a get moves the entry to the end, so the least recently used page is dropped
     * past 64. Reads change the map, so every access takes the lock.
     */
    private val memory = object : LinkedHashMap<String, FeedPage>(MEMORY_PAGES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FeedPage>?) =
            size > MEMORY_PAGES
    }

    init {
        // Pages are kept as sealed .bin files; leftover .json files are deleted.
        writer.execute { dir?.listFiles { f -> f.name.endsWith(".json") }?.forEach { it.delete() } }
    }

    operator fun get(key: String): FeedPage? {
        synchronized(memory) { memory[key] }?.let { return it }
        val file = fileFor(key) ?: return null
        if (!file.exists()) return null
        return try {
            val json = sealer.open(file.readBytes()).decodeToString()
            aoaJson.decodeFromString(FeedPage.serializer(), json).also {
                synchronized(memory) { memory[key] = it }
            }
        } catch (e: Exception) {
            AppLog.w(TAG, "A kept page did not open; dropped (${e::class.simpleName})")
            // Deleting the file keeps a page that cannot be opened from being read again on every
            // get.
            file.delete()
            null
        }
    }

    /** Replaces what is kept for this feed. */
    fun put(key: String, page: FeedPage) {
        synchronized(memory) { memory[key] = page }
        write(key, page)
    }

    /**
     * Folds one event into every kept page that holds the card, and writes the pages
     * that changed.
     */
    fun apply(event: FeedEvent) {
        val changed = mutableListOf<Pair<String, FeedPage>>()
        synchronized(memory) {
            // setValue is not a structural change, so iteration stays valid; memory[key] = next
            // would reorder this access-ordered map and throw ConcurrentModificationException.
            memory.entries.forEach { entry ->
                val page = entry.value
                // Only pages in memory change, and an Upsert only replaces a card a page already
                // holds; it never adds one.
                val next = when (event) {
                    is FeedEvent.Upsert -> if (page.cards.any { it.id == event.card.id }) {
                        page.copy(cards = page.cards.map { if (it.id == event.card.id) event.card else it })
                    } else {
                        null
                    }
                    is FeedEvent.Removed -> if (page.cards.any { it.id == event.cardId }) {
                        page.copy(cards = page.cards.filterNot { it.id == event.cardId })
                    } else {
                        null
                    }
                    else -> null
                }
                if (next != null) {
                    entry.setValue(next)
                    changed += entry.key to next
                }
            }
        }
        for ((key, page) in changed) write(key, page)
    }

    fun clear() {
        synchronized(memory) { memory.clear() }
        writer.execute { dir?.listFiles()?.forEach { it.delete() } }
    }

    /**
     * Deletes one company's pages, in memory and on disk.
     */
    fun clearCompany(company: String) {
        val memoryPrefix = "$company|"
        // The trailing '|' keeps company "ab" from matching "abc".
        synchronized(memory) { memory.keys.removeAll { it.startsWith(memoryPrefix) } }
        val filePrefix = company.partPrefix()
        writer.execute { dir?.listFiles { f -> f.name.startsWith(filePrefix) }?.forEach { it.delete() } }
    }

    private fun write(key: String, page: FeedPage) {
        val file = fileFor(key) ?: return
        // Written off the caller's thread, through a temporary file.
        writer.execute {
            try {
                file.parentFile?.mkdirs()
                // Writing a .tmp file and then renaming it means a reader does not meet a
                // half-written .bin.
                val part = File(file.parentFile, "${file.name}.tmp")
                part.writeBytes(sealer.seal(aoaJson.encodeToString(FeedPage.serializer(), page).encodeToByteArray()))
                part.renameTo(file)
            } catch (e: Exception) {
                AppLog.w(TAG, "Could not keep a page: ${e::class.simpleName}")
            }
        }
    }

    private fun fileFor(key: String): File? = dir?.let {
        // Key "acme|s|p|q" gives 16 hex digits of sha1("acme"), '-', 40 of sha1 of the whole key,
        // then ".bin".
        File(it, key.substringBefore('|').partPrefix() + key.sha1() + ".bin")
    }

    // File names start with a short hash of the company, so its files can be found again.
    private fun String.partPrefix(): String = sha1().take(16) + '-'
    private fun String.sha1(): String =
        MessageDigest.getInstance("SHA-1").digest(toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "FeedCache"
        private const val MEMORY_PAGES = 64

        /**
         * Null means the page is not kept: no person or company, or a later page (cursor set).
         */
        fun key(server: String, person: String?, company: String?, query: FeedQuery): String? =
            if (person.isNullOrBlank() || company.isNullOrBlank() || query.cursor != null) null
            else "$company|$server|$person|$query"
    }
}
