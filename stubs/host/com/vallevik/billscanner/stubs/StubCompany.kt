// Stands in for: the company's server's own work on one company: its cards (bills, the company card,
// people, departments, projects, roles, join requests, Ask, exports), feed queries, card actions, uploads and the
// reading of bills. The reading is a plain stand-in computed from the uploaded bytes.
package com.vallevik.billscanner.stubs

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.CountedText
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.aoa.net.aoaJson
import com.vallevik.billscanner.stubs.StubAccounts.Companion.ACME
import com.vallevik.billscanner.stubs.StubAccounts.Companion.BIRCH
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** One company's state on [server]; every method runs under the company's lock. */
class StubCompany(private val server: AoaServerStub, val id: String, val name: String) {
    /** Stored cards by id, without actions: those follow from the card's state ([actionsFor]). */
    private val cards = LinkedHashMap<String, Card>()
    private val documents = HashMap<String, Document>()
    /** The reading in flight per card; a newer run (or a stop) makes older steps void. */
    private val readings = HashMap<String, Int>()
    /** Questions asked so far; numbers the Ask runs. */
    private var asked = 0

    class Document(val id: String, val type: String, val cardId: String, load: () -> ByteArray) {
        val bytes by lazy(load)
        val hash by lazy { hashOf(bytes) }
    }

    @Synchronized internal fun document(id: String) = documents[id]

    @Synchronized internal fun waiting(userId: String) = cards.values.any { it.type == "join_request" && it.body.text("user_id") == userId }

    @Synchronized fun card(id: String): Card? = cards[id]?.let(::out) ?: LISTS.keys.map { list(it, null, emptyList()) }.firstOrNull { it.id == id }

    @Synchronized fun change(cardId: String, edit: (Card) -> Card): Card =
        edit(cards.getValue(cardId)).also { store(it) }.let(::out)

    /** A feed page for the query parameters of GET /feed. */
    @Synchronized fun feed(query: Map<String, List<String>>): JsonObject {
        fun one(key: String) = query[key]?.firstOrNull()?.takeIf { it.isNotBlank() }
        val types = one("types")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val words = one("q")?.trim()?.lowercase()
        val filters = query["filter"].orEmpty().filter { it.isNotBlank() }
        val ask = one("ask")
        val cardId = one("card_id")
        val all = cards.values.map(::out) + LISTS.keys.map { list(it, words, filters) }
        if (ask != null && all.none { it.id == ask }) throw Refusal(404, "not_found", "No card $ask.")
        val found = all.filter { card ->
            (types.isEmpty() || card.type in types) && (cardId == null || card.id == cardId) && (ask == null || card.id == ask) &&
                // A list card filters its rows instead.
                (card.type in LISTS || (words == null || text(card).contains(words)) && filters.all { matches(card.body, it) })
        }.sortedByDescending { Instant.parse(it.createdAt ?: SEEDED) }
        val window = one("window")?.toIntOrNull()?.coerceIn(1, 500) ?: 50
        val from = one("cursor")?.toIntOrNull() ?: 0
        val page = found.drop(from).take(window)
        return obj(
            "cards" to page.map(::encode),
            "filter_options" to if ("people" in types) peopleOptions() else null,
            "next_cursor" to (from + page.size).takeIf { it < found.size }?.toString(),
        )
    }

    /** Runs an action the card offers, answers with the card as it is now, and tells the streams. */
    @Synchronized fun act(user: StubAccounts.User, request: ActionRequest): Pair<Int, JsonElement> {
        // A batch names its cards under card_ids: the action runs on each of them in turn.
        (request.payload?.get("card_ids") as? JsonArray)?.let { ids ->
            val done = ids.map { act(user, request.copy(cardId = (it as JsonPrimitive).content, payload = request.payload?.let { p -> p - "card_ids" })).second as JsonObject }
            return 200 to obj("message" to "${done.first().text("message")} (${done.size} bills)", "cards" to done.flatMap { it["cards"] as JsonArray })
        }
        val card = cards[request.cardId] ?: throw Refusal(404, "not_found", "This card is no longer on the server.")
        val actionId = if (card.type == "join_request" && request.action == "approve") "accept" else request.action
        actionsFor(card).firstOrNull { it.id == actionId && !it.disabled }
            ?: throw Refusal(409, "action_not_allowed", "“${request.action}” can't be done on this card now.")
        val payload = request.payload ?: JsonObject(emptyMap())
        val now = now()
        val body = merge(card.body, payload)
        fun moved(stage: String, status: String? = null, newBody: JsonObject = body) = card.copy(stage = stage, status = status, body = newBody, updatedAt = now)
        val (message, next) = when (actionId) {
            "cancel" -> "Reading stopped" to moved("READ_FAILED", newBody = card.body - "reading" +
                obj("status_word" to "Stopped", "read_failed" to obj("message" to "Reading was stopped.", "stopped" to now)))
            "retry" -> "Reading again" to moved("READING", newBody = card.body - "read_failed" + reading("Waiting to be read", "0/3", "Queued"))
            "delete" -> "Deleted" to null.also { card.body.text("document_id")?.let(documents::remove) }
            "check" -> {
                val vendor = body.text("vendor")
                val total = body.text("total")?.toDoubleOrNull()
                if (vendor == null || total == null) throw Refusal(400, "invalid_input", "Vendor and total are needed.")
                val checked = body + obj("total" to money(total), "checked_by" to user.name)
                val oneStep = cards["company:$id"]?.body?.text("approval_mode") == "one_step"
                (if (oneStep) "Checked and approved" else "Checked — waiting for approval") to
                    (if (oneStep) moved("APPROVED", "APPROVED", checked + obj("approved_by" to user.name)) else moved("NEEDS_REVIEW", newBody = checked))
                        .copy(title = vendor, subtitle = subtitle(checked))
            }
            "approve" -> "Approved" to moved("APPROVED", "APPROVED", body + obj("approved_by" to user.name))
            "reject" -> "Rejected" to moved("REJECTED", "REJECTED")
            "ask" -> null to card.copy(body = card.body + obj("turns" to (card.body.text("turns")?.toIntOrNull() ?: 0) + 1, "last_asked_at" to now), updatedAt = now)
                .also { answer(payload.text("question").orEmpty()) }
            "set_approval_mode" -> {
                if (payload.text("approval_mode") !in MODES) throw Refusal(400, "invalid_input", "The approval mode is one of ${MODES.joinToString()}.")
                "Approval mode changed" to card.copy(body = body, updatedAt = now)
            }
            "accept" -> {
                val joining = server.accounts.users[card.body.text("user_id")] ?: throw Refusal(404, "not_found", "That user is gone.")
                joining.memberships[id] = "Member"
                store(entity("person", "p" + (cards.keys.count { it.startsWith("person:") } + 1), joining.name, "email" to joining.email, "status_label" to "Active",
                    "start_date" to LocalDate.now().toString(), "access" to obj("role" to "Member", "status_label" to "Active"), "user_id" to joining.id))
                "${joining.name} can now use $name" to null
            }
            "decline" -> "Request declined" to null
            else -> "Saved" to card.copy(title = body.text("name") ?: card.title, body = body, updatedAt = now) // save
        }
        if (next == null) {
            cards.remove(card.id)
            server.emit(id, "card_removed", obj("id" to card.id))
        } else {
            store(next)
        }
        if (card.type in ENTITIES) LISTS.keys.forEach { server.emit(id, "card_updated", encode(list(it, null, emptyList()))) }
        if (actionId == "retry") read(card.id)
        return 200 to obj("message" to message, "cards" to listOfNotNull(next?.let { encode(out(it)) }))
    }

    /**
     * The stand-in Ask: the read bills of the vendors [question] names, streamed back as a search
     * step, typing, then the answer word by word, each bill linked as `[label](bill:REF)`.
     */
    private fun answer(question: String) {
        val run = "run-${++asked}"
        val named = cards.values.filter { it.type == "bill_summary" && it.body.text("vendor") != null && question.contains(it.title, ignoreCase = true) }
        val text = if (named.isEmpty()) "None of your bills is from a supplier named in the question." else
            "I found ${named.size} bill${if (named.size == 1) "" else "s"}: " +
                named.joinToString(", ") { "[${it.title} (${it.body.text("currency")} ${it.body.text("total")})](bill:${it.id.substringAfter(':')})" } + "."
        val frames = listOf(obj("type" to "STEP_STARTED", "run_id" to run, "step_name" to "Searching the bills"),
            obj("type" to "CUSTOM", "name" to "typing", "value" to obj("run_id" to run, "message_id" to run))) +
            Regex("""\S+\s*""").findAll(text).map { obj("type" to "TEXT_MESSAGE_CONTENT", "message_id" to run, "delta" to it.value) }
        frames.forEachIndexed { i, frame -> server.reader.schedule(Runnable { server.emit(id, frame) }, 80L * (i + 1), TimeUnit.MILLISECONDS) }
    }

    /** An export's file: the approved bills as CSV, by the bill's own date or the day it was scanned, oldest first. */
    @Synchronized internal fun exportFile(basis: String): ByteArray? {
        if ("export:$basis" !in cards) return null
        val rows = cards.values.filter { it.type == "bill_summary" && it.stage == "APPROVED" }
            .map { (if (basis == "bill") it.body.text("date") else it.createdAt?.take(10)).orEmpty() to it }.sortedBy { it.first }
        return (listOf("date,vendor,total,currency") + rows.map { (date, bill) -> "$date,${bill.title},${bill.body.text("total")},${bill.body.text("currency")}" })
            .joinToString("\n").toByteArray()
    }

    /** A page sent to POST /documents: a new document and its bill, read in the background; or the duplicate. */
    @Synchronized internal fun upload(parts: Map<String, AoaServerStub.Part>): Pair<Int, JsonElement> {
        val file = parts["file"] ?: throw Refusal(400, "bad_request", "The page (part “file”) is missing.")
        val hash = hashOf(file.bytes)
        documents.values.firstOrNull { it.hash == hash && it.cardId in cards }?.let { doc ->
            val bill = cards.getValue(doc.cardId)
            return 200 to obj("document_id" to doc.id, "card_id" to bill.id, "duplicate" to true,
                "label" to listOfNotNull(bill.title, bill.subtitle).joinToString(" · "),
                "message" to "This page was sent before: it is in “${bill.title}”.")
        }
        val docId = server.nextDocumentId()
        val payment = parts["payment"]?.text ?: cards["company:$id"]?.body?.obj("payment_default")?.text("payment_status")
        val bill = bill(docId, "READING", null, null, 0, "session_id" to parts["session_id"]?.text,
            "department_id" to parts["department_id"]?.text, "project_id" to parts["project_id"]?.text,
            "captured_at" to parts["captured_at"]?.text, "payment_status" to payment,
            "payment" to payment?.let { obj("label" to it.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase), "state" to it) },
        ) + reading("Waiting to be read", "0/3", "Queued")
        documents[docId] = Document(docId, file.type ?: "image/jpeg", bill.id) { file.bytes }
        store(bill, "card_created")
        read(bill.id)
        return 201 to obj("document_id" to docId, "card_id" to bill.id, "duplicate" to false)
    }

    /** Three steps with a `bill_reading` event each, then the result; a stopped or newer reading voids them. */
    private fun read(cardId: String) {
        val run = (readings[cardId] ?: 0) + 1
        readings[cardId] = run
        val steps = listOf(Triple("Reading the page", "1/3", "Page"), Triple("Reading the totals", "2/3", "Totals"), Triple("Reading the vendor", "3/3", "Vendor"))
        (steps + null).forEachIndexed { i, step ->
            server.reader.schedule(Runnable {
                synchronized(this) {
                    val card = cards[cardId]?.takeIf { it.stage == "READING" && readings[cardId] == run } ?: return@Runnable
                    if (step != null) {
                        store(card + reading(step.first, step.second, step.third), null)
                        server.emit(id, "bill_reading", obj("id" to cardId, "document_id" to card.body.text("document_id"),
                            "status_word" to step.first, "position" to step.second, "label" to step.third))
                    } else {
                        store(readResult(card))
                    }
                }
            }, server.readStepMs * (i + 1), TimeUnit.MILLISECONDS)
        }
    }

    /** The stand-in reading: vendor from the page's hash, total from its byte count; an empty page fails. */
    private fun readResult(card: Card): Card {
        val doc = documents[card.body.text("document_id")]
        val body = card.body - "reading"
        if (doc == null || doc.bytes.isEmpty()) return card.copy(stage = "READ_FAILED", updatedAt = now(), body = body +
            obj("status_word" to "Could not read", "read_failed" to obj("message" to "The page could not be read: it is empty.")))
        val vendor = VENDORS[doc.hash.take(4).toInt(16) % VENDORS.size]
        val date = body.text("captured_at")?.toLongOrNull()?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() } ?: LocalDate.now()
        val read = body + obj("vendor" to vendor, "total" to money(doc.bytes.size % 500_000 / 100.0), "currency" to "NOK",
            "date" to date.toString(), "status_word" to "Read", "read_by" to READ_BY)
        return card.copy(stage = "TO_CHECK", title = vendor, subtitle = subtitle(read), body = read, updatedAt = now(),
            confidence = 0.6 + doc.bytes.size % 40 / 100.0)
    }

    private fun store(card: Card, event: String? = "card_updated") {
        cards[card.id] = card.copy(actions = emptyList())
        if (event != null) server.emit(id, event, encode(out(card)))
    }

    /** The card as the app sees it: with its actions, and the company card with its scan options. */
    private fun out(card: Card): Card = card.copy(actions = actionsFor(card), body = if (card.type != "company") card.body else card.body +
        obj("scan_options" to obj("departments" to options("department"), "projects" to options("project"))))

    private fun options(type: String) = cards.values.filter { it.type == type }.map { obj("id" to it.id.substringAfter(':'), "name" to it.title) }

    /** A list card (people, departments, …): one row per entity card, the rows filtered by the query. */
    private fun list(type: String, words: String?, filters: List<String>): Card {
        val (entity, key, title) = LISTS.getValue(type)
        // The users are the people with app access.
        val rows = cards.values.filter { it.type == entity && (type != "users" || "access" in it.body) }.map { e ->
            JsonObject(mapOf("card_id" to JsonPrimitive(e.id), "name" to JsonPrimitive(e.title)) + e.body.filterKeys { it in ROW_KEYS })
        }.filter { row -> (words == null || words in text(row)) && filters.all { matches(row, it) } }
        return Card(id = "$type:$id", type = type, title = title, subtitle = "${rows.size} in $name",
            body = obj(key to rows), createdAt = SEEDED, updatedAt = now())
    }

    private fun peopleOptions() = obj(
        "access" to listOf(obj("value" to "access:yes", "label" to "Has app access"), obj("value" to "access:no", "label" to "No app access")),
        "department" to cards.values.filter { it.type == "department" }.map { obj("value" to "department:${it.title}", "label" to it.title) },
    )

    private fun actionsFor(card: Card): List<CardAction> = when (card.type) {
        "bill_summary" -> when (card.stage) {
            "READING" -> listOf(CardAction("cancel", "Stop reading"))
            "READ_FAILED" -> listOf(CardAction("retry", "Read again", ActionStyle.PRIMARY), DELETE)
            "TO_CHECK" -> listOf(CardAction("check", "Checked", ActionStyle.PRIMARY, checkSchema(card.body), editsBesideSource = true), REJECT)
            "NEEDS_REVIEW", "TO_APPROVE" -> listOf(APPROVE, REJECT)
            "REJECTED" -> listOf(DELETE)
            else -> emptyList()
        }
        "company" -> listOf(
            CardAction("set_approval_mode", "Change approval mode", inputSchema = schema("Approval mode", "approval_mode" to
                obj("type" to "string", "title" to "Approval mode", "enum" to MODES, "default" to card.body["approval_mode"]), required = listOf("approval_mode"))),
            CardAction("save", "Edit the payment default", inputSchema = schema("Payment default", "payment_default" to
                schema("Payment default", *strings(card.body.obj("payment_default") ?: JsonObject(emptyMap())).toTypedArray()))),
        )
        "join_request" -> listOf(CardAction("accept", "Let them in", ActionStyle.PRIMARY),
            CardAction("decline", "Decline", ActionStyle.DESTRUCTIVE, confirm = CardAction.Confirm("Decline this request?", confirmLabel = "Decline")))
        "conversation" -> listOf(CardAction("ask", "Ask", ActionStyle.PRIMARY, schema("Ask", "question" to obj("type" to "string", "title" to "Question"), required = listOf("question"))))
        in ENTITIES -> listOf(CardAction("save", "Edit", inputSchema = schema("Edit ${card.title}", *strings(card.body).toTypedArray())))
        else -> emptyList()
    }

    private fun checkSchema(body: JsonObject) = schema("Check the bill",
        "vendor" to obj("type" to "string", "title" to "Vendor", "default" to body["vendor"]),
        "total" to obj("type" to "number", "title" to "Total", "default" to body.text("total")?.toDoubleOrNull()),
        "date" to obj("type" to "string", "format" to "date", "title" to "Date", "default" to body["date"]),
        required = listOf("vendor", "total"))

    /** A bill card, stored as read (or as being read when [vendor] is null). */
    private fun bill(doc: String, stage: String, vendor: String?, total: Double?, daysAgo: Long, vararg extra: Pair<String, Any?>): Card {
        val at = Instant.now().minus(daysAgo, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
        val body = obj("document_id" to doc, "vendor" to vendor, "total" to total?.let(::money), "currency" to vendor?.let { "NOK" },
            "date" to vendor?.let { at.take(10) }, "status_word" to if (vendor == null) "Waiting to be read" else "Read",
            "read_by" to vendor?.let { READ_BY }, *extra)
        return Card("bill_summary:$doc", "bill_summary", vendor ?: "New bill", if (vendor != null) subtitle(body) else if (stage == "READING") "Being read" else "Not read",
            stage, body = body, createdAt = at, updatedAt = at, confidence = vendor?.let { 0.92 },
            sourceLinks = listOf(SourceLink("Page 1", "/documents/$doc/image", doc, isImage = true)))
    }

    private fun entity(type: String, key: String, name: String, vararg body: Pair<String, Any?>) =
        Card("$type:$key", type, name, body = obj("name" to name, *body), createdAt = SEEDED, updatedAt = SEEDED)

    private fun seedBill(doc: String, stage: String, vendor: String?, total: Double?, daysAgo: Long, vararg extra: Pair<String, Any?>) {
        val card = bill(doc, stage, vendor, total, daysAgo, *extra)
        cards[card.id] = card
        documents[doc] = Document(doc, "image/png", card.id) { page(doc, total ?: 0.0) }
    }

    companion object {
        const val SEEDED_DOCUMENTS = 6 // d1…d6; uploads continue at d7
        private val SEEDED = Instant.now().minus(60, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
        private val MODES = listOf("two_step", "one_step")
        private val VENDORS = listOf("Rema 1000", "Kiwi", "Biltema", "Circle K", "Elkjøp", "Byggmakker")
        private val READ_BY = obj("badge" to "L", "label" to "Read on the server", "model" to "stub-reader-1",
            "reason_text" to "A plain stand-in reading made from the upload")
        /** List type → (entity type, body key, title). */
        private val LISTS = mapOf(
            "people" to Triple("person", "people", "People"),
            "users" to Triple("person", "users", "App users"),
            "departments" to Triple("department", "departments", "Departments"),
            "projects" to Triple("project", "projects", "Projects"),
            "roles" to Triple("role", "roles", "Roles"),
            "join_requests" to Triple("join_request", "requests", "Requests to join"),
        )
        private val ENTITIES = LISTS.values.map { it.first }.toSet()
        private val ROW_KEYS = setOf("job_title", "department", "projects", "access", "status_label", "code", "status", "description", "email", "message")
        private val REJECT = CardAction("reject", "Reject", ActionStyle.DESTRUCTIVE,
            confirm = CardAction.Confirm("Reject this bill?", "It will not be paid or posted.", "Reject", "Keep"))
        private val APPROVE = CardAction("approve", "Approve", ActionStyle.PRIMARY,
            confirm = CardAction.Confirm("Approve this bill?", confirmLabel = "Approve"),
            selection = CardAction.Selection(CountedText("Approve 1 bill?", "Approve {count} bills?"), "All {count} bills will be approved.", "Approve all"))
        private val DELETE = CardAction("delete", "Delete", ActionStyle.DESTRUCTIVE,
            confirm = CardAction.Confirm("Delete this bill?", "The page is deleted from the server too.", "Delete", "Keep"))

        /** The seed: Acme AS (everything) and Birch Bygg AS (a company card and one bill). */
        internal fun seed(server: AoaServerStub): Map<String, StubCompany> {
            val acme = StubCompany(server, ACME, "Acme AS").apply {
                cards["company:$ACME"] = entity("company", ACME, name, "org_number" to "912 345 678", "approval_mode" to "two_step",
                    "payment_default" to obj("label" to "Paid with the company card", "payment_status" to "PAID", "paid_by" to "Company", "payment_method" to "Company card"))
                val ops = obj("id" to "dep1", "name" to "Operations")
                listOf(
                    entity("department", "dep1", "Operations", "code" to "OPS"),
                    entity("department", "dep2", "Sales", "code" to "SAL"),
                    entity("project", "prj1", "Harbour build", "code" to "P-101", "status" to "Active"),
                    entity("project", "prj2", "Office move", "code" to "P-102", "status" to "Planned"),
                    entity("role", "r1", "Owner", "description" to "Everything"),
                    entity("role", "r2", "Approver", "description" to "Approves checked bills"),
                    entity("role", "r3", "Member", "description" to "Scans and checks bills"),
                    entity("person", "p1", "Ada Demo", "job_title" to "Managing director", "email" to "ada.demo@example.com", "department" to ops,
                        "projects" to listOf("Harbour build"), "status_label" to "Active", "start_date" to "2019-04-01",
                        "access" to obj("role" to "Owner", "status_label" to "Active"), "user_id" to StubAccounts.ADA),
                    entity("person", "p2", "Bo Berg", "job_title" to "Accountant", "email" to "bo.berg@example.com", "department" to
                        obj("id" to "dep2", "name" to "Sales"), "status_label" to "Active", "access" to obj("role" to "Approver"), "user_id" to StubAccounts.BO),
                    entity("person", "p3", "Kari Nord", "job_title" to "Electrician", "department" to ops, "projects" to listOf("Harbour build", "Office move"), "status_label" to "Active"),
                    entity("join_request", "jr1", "Nina Ny", "email" to "nina.ny@example.com", "message" to "I started in Operations this week.",
                        "requested_at" to SEEDED, "user_id" to StubAccounts.NINA),
                ).forEach { cards[it.id] = it }
                seedBill("d1", "READING", null, null, 0, "status_word" to "Reading the totals", "reading" to obj("position" to "2/3", "label" to "Totals", "started_at" to now(), "expected_seconds" to 30))
                seedBill("d2", "READ_FAILED", null, null, 1, "status_word" to "Could not read", "read_failed" to obj("message" to "The page is too dark to read."))
                seedBill("d3", "TO_CHECK", "Rema 1000", 245.5, 2, "department_id" to "dep1", "payment_status" to "PAID", "payment" to obj("label" to "Company card", "state" to "PAID"))
                seedBill("d4", "NEEDS_REVIEW", "Biltema", 1299.0, 5, "project_id" to "prj1", "payment_status" to "UNPAID", "payment" to obj("label" to "Invoice", "state" to "UNPAID"), "checked_by" to "Bo Berg")
                seedBill("d5", "APPROVED", "Circle K", 612.4, 12, "payment_status" to "PAID", "payment" to obj("label" to "Company card", "state" to "PAID"), "approved_by" to "Ada Demo")
                cards["bill_summary:d5"] = cards.getValue("bill_summary:d5").copy(status = "APPROVED")
                cards["conversation:$ACME"] = entity("conversation", ACME, "Ask about Acme AS", "conversation_id" to ACME, "title" to "Ask about Acme AS", "turns" to 0)
                listOf("bill", "scanned").forEach { basis ->
                    cards["export:$basis"] = entity("export", basis, "Approved bills by $basis date", "date_basis" to basis, "format" to "CSV")
                        .copy(sourceLinks = listOf(SourceLink("approved-by-$basis-date.csv", "/exports/$basis", basis)))
                }
            }
            val birch = StubCompany(server, BIRCH, "Birch Bygg AS").apply {
                cards["company:$BIRCH"] = entity("company", BIRCH, name, "org_number" to "998 877 665", "approval_mode" to "one_step",
                    "payment_default" to obj("label" to "Paid by the employee", "payment_status" to "UNPAID", "paid_by" to "Employee", "payment_method" to "Own card"))
                seedBill("d6", "TO_CHECK", "Byggmakker", 3480.0, 3, "payment_status" to "UNPAID")
            }
            return mapOf(ACME to acme, BIRCH to birch)
        }

        private fun hashOf(bytes: ByteArray) = sha256(bytes).joinToString("") { "%02x".format(it) }
        private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        private fun money(v: Double) = String.format(Locale.ROOT, "%.2f", v)
        private fun subtitle(body: JsonObject) = listOfNotNull(listOfNotNull(body.text("currency"), body.text("total")).joinToString(" ").ifEmpty { null },
            body.text("date")?.let { runCatching { LocalDate.parse(it).format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)) }.getOrDefault(it) }).joinToString(" · ")
        private fun reading(word: String, position: String, label: String) = obj("status_word" to word,
            "reading" to obj("position" to position, "label" to label, "started_at" to now(), "expected_seconds" to 3))
        private fun schema(title: String, vararg props: Pair<String, JsonObject>, required: List<String> = emptyList()) =
            obj("type" to "object", "title" to title, "properties" to mapOf(*props), "required" to required)
        /** Form fields for the plain text values of [body]. */
        private fun strings(body: JsonObject) = body.filter { (it.value as? JsonPrimitive)?.isString == true && it.key != "user_id" }
            .map { (k, v) -> k to obj("type" to "string", "title" to k.replace('_', ' ').replaceFirstChar(Char::uppercase), "default" to v) }
        private fun encode(card: Card) = aoaJson.encodeToJsonElement(Card.serializer(), card)
        private operator fun Card.plus(more: JsonObject) = copy(body = body + more)
        private operator fun JsonObject.plus(more: JsonObject) = JsonObject(this as Map<String, JsonElement> + more)
        private operator fun JsonObject.minus(key: String) = JsonObject(filterKeys { it != key })
        /** [payload] over [body]; an object in both is merged one level down. */
        private fun merge(body: JsonObject, payload: JsonObject) = body + JsonObject(payload.mapValues { (k, v) ->
            val old = body[k]
            if (old is JsonObject && v is JsonObject) old + v else v
        })
        private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.takeIf { it.isNotBlank() }
        private fun JsonObject.obj(key: String) = this[key] as? JsonObject
        private fun text(card: Card) = "${card.title} ${card.subtitle.orEmpty()} ${text(card.body)}".lowercase()
        private fun text(e: JsonElement): String = when (e) {
            is JsonPrimitive -> e.content.lowercase()
            is JsonArray -> e.joinToString(" ") { text(it) }
            is JsonObject -> e.values.joinToString(" ") { text(it) }
        }

        /** `key:value` holds when the body's key is that value, a list holding it, an object of that id or name,
         *  or any object for `yes`; a missing key counts as `no`. */
        private fun matches(body: JsonObject, filter: String): Boolean {
            val want = filter.substringAfter(':', "")
            fun hit(e: JsonElement?): Boolean = when (e) {
                null, JsonNull -> want.equals("no", true)
                is JsonPrimitive -> e.content.equals(want, true) || e.booleanOrNull?.let { if (it) "yes" else "no" }.equals(want, true)
                is JsonArray -> e.any(::hit)
                is JsonObject -> want.equals("yes", true) || listOf("id", "name").any { e.text(it).equals(want, true) }
            }
            return hit(body[filter.substringBefore(':')])
        }

        /** A plain page image for a seeded bill: a receipt of lines, the total bar as long as the total. */
        private fun page(doc: String, total: Double): ByteArray {
            System.setProperty("java.awt.headless", "true")
            val image = BufferedImage(300, 420, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                color = Color.WHITE; fillRect(0, 0, 300, 420)
                color = Color(80, 80, 80); (0 until 12).forEach { fillRect(30, 40 + it * 24, 120 + (doc.hashCode() + it * 37).mod(110), 8) }
                color = Color.BLACK; fillRect(30, 360, 40 + (total % 200).toInt(), 14)
                dispose()
            }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
