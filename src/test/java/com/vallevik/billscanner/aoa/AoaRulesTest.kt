package com.vallevik.billscanner.aoa

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.HostRule
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.AoaApi
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.SessionProvider
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.aoa.repo.FakeAoaRepository
import com.vallevik.billscanner.stubs.AoaServerStub
import com.vallevik.billscanner.stubs.StubAccounts
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The server layer's own rules: token refresh, error wording, and the demo server's answers. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AoaRulesTest {
    @get:Rule val host = HostRule()

    @Test
    fun aRefusedTokenIsRefreshedOnceThenTellsTheUserToSignIn() = runBlocking {
        val server = AoaServerStub().start()
        var token = "expired"
        var refreshes = 0
        // What the next refresh hands back; null stands for a refresh that fails.
        var fresh: String? = StubAccounts.ADA_TOKEN
        val api = AoaApi(OkHttpClient(), object : SessionProvider {
            override suspend fun baseUrl() = server.baseUrl
            override suspend fun companyId() = StubAccounts.ACME
            override suspend fun token() = token
            // Counts every refresh, even one that yields null, and replaces the token only when a
            // new one comes back.
            override suspend fun refreshToken() = fresh.also { refreshes++; if (it != null) token = it }
        })
        try {
            assertEquals(StubAccounts.ADA, api.me().userId)
            assertEquals(1, refreshes)
            // Back to a refused token, and this time the refresh gives nothing, so the call cannot
            // recover.
            token = "expired"
            fresh = null
            // If me() succeeded, exceptionOrNull would be null and the cast itself would throw,
            // failing the test.
            val e = runCatching { api.me() }.exceptionOrNull() as ApiException
            assertEquals(401, e.statusCode)
            assertEquals(2, refreshes)
            assertEquals("You are signed out. Sign in again to continue.", e.userMessage())
        } finally {
            // In finally so the stub's port and threads are freed even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun theDemoServerSearchesListRowsActsAndTakesUploads() = runBlocking {
        val fake = FakeAoaRepository {
            ApplicationProvider.getApplicationContext<Context>().assets.open("fake/feed.json").bufferedReader().use { it.readText() }
        }
        // A filter narrows the rows of a list card, not the card.
        val people = fake.feed(FeedQuery(types = listOf("people"), filters = listOf("access:yes"))).cards.single()
        // single() fails unless exactly one card comes back; the filter only shrinks its people
        // array, here to 2 rows.
        assertEquals(2, (people.body["people"] as JsonArray).size)
        assertEquals(listOf("person:kari"), fake.feed(FeedQuery(types = listOf("person"), query = "ACCOUNTANT")).cards.map { it.id })
        // Approving moves the bill on; the same key again answers the first result.
        val approve = ActionRequest("bill_summary:demo-approve", "approve", null)
        assertEquals("APPROVED", fake.act(approve, "k1").cards.single().stage)
        // The approve above already used key k1, so both calls here must replay that first answer.
        assertEquals(fake.act(approve, "k1"), fake.act(approve, "k1"))
        // A form's answers land in its fields.
        val answer = JsonObject(mapOf("purpose" to kotlinx.serialization.json.JsonPrimitive("Team dinner")))
        val form = fake.act(ActionRequest("generic_form:demo-expense", "save", answer), "k2").cards.single()
        assertTrue(form.body.toString().contains("Team dinner"))
        // An upload becomes a bill being read.
        val accepted = fake.upload(DocumentUpload(ByteArray(3), "p.jpg"), "upload-1")
        val bill = fake.feed(FeedQuery(cardId = accepted.cardId)).cards.single()
        // A JSON string prints with its quotes, so the trim strips them; pairing stage with id
        // checks both in one assertion.
        assertEquals("READING" to accepted.documentId, bill.stage to bill.body["document_id"].toString().trim('"'))
    }
}
