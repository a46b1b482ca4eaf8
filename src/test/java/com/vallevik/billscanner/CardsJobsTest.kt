/*
 * Drives MainActivity through Compose finders on Robolectric and checks each step by the text it
 * should produce. The screens covered are home, the people, department and project lists, settings
 * and the card actions. The helpers tap, back, shows and waitGone wrap every interaction: each
 * waits for its target, acts on it, then lets the UI settle so the next finder sees the new
 * screen. HostRule has order 0, so it is set up before the compose rule launches the activity. Two
 * tests bypass the UI: one calls the form payload builder directly, and the others drive
 * CardsViewModel while pumping the main looper by hand.
 */
package com.vallevik.billscanner

import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.stubs.StandIns
import com.vallevik.billscanner.stubs.StubAccounts
import com.vallevik.billscanner.ui.cards.buildPayload
import com.vallevik.billscanner.ui.cards.formFieldsOf
import com.vallevik.billscanner.ui.company.CardsViewModel
import com.vallevik.billscanner.ui.feed.FEED_GRID_TAG
import com.vallevik.billscanner.ui.feed.FEED_SEARCH_TAG
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** Home, the card lists, company settings and the card-level jobs, run as a user would in fake mode. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
// 320dp wide: on a wider window Robolectric never settles a dialog holding a text field
// (robolectric/robolectric#8460), and the action forms are such dialogs.
@Config(qualifiers = "w320dp-h800dp-xhdpi")
class CardsJobsTest {
    /**
     * Order 0 makes this the outer rule: its setup runs before MainActivity is launched and its
     * teardown runs after.
     */
    @get:Rule(order = 0) val host = HostRule()
    /**
     * Launches MainActivity for each test; every finder and wait below goes through this rule.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Taps the first node showing [text] (exactly, or as part of its text when [part]). */
    private fun tap(text: String, part: Boolean = false) {
        // Waits up to ten seconds because the screen may still be loading; if no node ever
        // matches, waitUntil throws and the test fails at this step.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty() }
        // Only the first match is used, so when a label shows more than once the earlier node in
        // the semantics tree is the one tapped.
        val node = compose.onAllNodesWithText(text, substring = part)[0]
        // Scrolling is tried and its failure ignored, because a node outside any scrollable
        // container cannot be scrolled to and would otherwise throw.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Lets recomposition and pending main-thread work finish before the caller's next finder
        // runs.
        compose.waitForIdle()
    }

    private fun back() {
        // Sends Back through the activity's OnBackPressedDispatcher on the UI thread, the way a
        // system back gesture reaches the app.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Matches by substring, so "Ola Hansen" also counts when it is part of a longer line; negated,
     * it serves as the absence check.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test if the text is still on screen after ten seconds.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) { !shows(text) }

    /**
     * Waits for a line only the home screen shows, so each navigation starts from a settled home.
     */
    private fun home() = compose.waitForText("Staff, departments and projects")

    /**
     * Every settings sub-list is reached the same way: home, the Settings tile, then the named
     * entry.
     */
    private fun settingsList(entry: String) {
        home(); tap("Settings"); tap(entry)
    }

    @Test
    fun homeReachesEveryPart() {
        // Each pair is a home tile and a text that only its target screen shows.
        for ((tile, screen) in listOf(
            "Bills" to "Scanned", "Ask" to "Ask a question", "People" to "Kari Nordmann",
            "Settings" to "Show the All tab", "Costs" to "Costs is coming next.", "Reports" to "Reports is coming next.",
        )) {
            // Back after each check returns to home, so every tile is tapped from the same start.
            home(); tap(tile); compose.waitForText(screen); back()
        }
        // Confirms that the last Back also landed on home.
        home()
    }

    @Test
    fun peopleSearchFilterAndClear() {
        home(); tap("People")
        compose.waitForText("Ola Hansen")
        // Typing "kari" must drop Ola from the list.
        compose.onNodeWithTag(FEED_SEARCH_TAG).performTextInput("kari")
        waitGone("Ola Hansen")
        // Clearing the field must restore the full list.
        compose.onNodeWithTag(FEED_SEARCH_TAG).performTextClearance()
        compose.waitForText("Ola Hansen")
        // The server's chip: Ola has no app access.
        compose.onAllNodesWithContentDescription("Filter")[0].performClick()
        // Picking the access chip must hide Ola; Clear then removes the filter and Ola returns.
        tap("Has app access")
        waitGone("Ola Hansen")
        tap("Clear")
        compose.waitForText("Ola Hansen")
    }

    @Test
    fun drillDownToDepartmentsAndProjects() {
        // Goes People, then Departments, then Sales; the Manager label and Ola show that the Sales
        // card has opened.
        home(); tap("People"); tap("Departments"); tap("Sales")
        compose.waitForText("Manager"); compose.waitForText("Ola Hansen")
        tap("Rename")
        // The first text field is cleared before typing; otherwise the new name would be appended
        // to the old one.
        compose.onAllNodes(hasSetTextAction())[0].apply { performTextClearance() }.performTextInput("Field Sales")
        tap("Submit")
        // Waits for Done, so the rename has finished before its result is checked.
        compose.waitForText("Done")
        // The card's title takes the new name, beside the body's name field.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Field Sales", useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
        // Two Backs return to the screen that offers Projects.
        back(); back(); tap("Projects"); tap("Office move")
        compose.waitForText("Budget")
    }

    @Test
    fun personCardAndItsLinks() {
        home(); tap("People"); tap("Kari Nordmann")
        // The approval limit and the e-mail line show that the person card itself is open, not
        // only the list row.
        compose.waitForText("Approves bills up to NOK 10 000.")
        compose.waitForText("kari@example.com")
        back()
        // The change card links back to the person it is about.
        tap("See the person")
        compose.waitForText("Storgata 1, Oslo")
    }

    @Test
    fun usersOpenWithTheAccessFilterPreset() {
        settingsList("Users")
        compose.waitForText("App users")
        compose.waitForText("Kari Nordmann")
        // Checked at once, without a wait: once Kari has loaded, the preset filter must already
        // have left Ola out.
        assertFalse(shows("Ola Hansen"))
        compose.onAllNodesWithContentDescription("Filter")[0].performClick()
        // Clearing the preset filter brings back the users without app access.
        tap("Clear")
        compose.waitForText("Ola Hansen")
    }

    @Test
    fun aJoinRequestIsLetIn() {
        settingsList("Requests to join")
        // Let in runs without a confirmation; after Done the request line must disappear.
        tap("Let in")
        compose.waitForText("Done")
        waitGone("Per Olsen wants to join")
    }

    @Test
    fun declineAsksFirstThenRuns() {
        settingsList("Requests to join")
        tap("Decline")
        compose.waitForText("Decline Per Olsen?")
        // Two Decline nodes now show, the card's button and the prompt's; the second one confirms.
        compose.onAllNodesWithText("Decline")[1].performClick()
        compose.waitForText("Done")
        waitGone("Per Olsen wants to join")
    }

    @Test
    fun aRoleIsEditedThroughItsForm() {
        settingsList("Roles")
        tap("Edit")
        // The field is found by its current text, so the description field is the one cleared even
        // if other fields come first.
        compose.onAllNodes(hasSetTextAction() and hasText("Checks and approves bills.")).onFirst().performTextClearance()
        // Typing goes to the first editable node; this assumes the cleared description field is
        // first in the form.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Approves bills.")
        tap("Submit")
        compose.waitForText("Done")
        compose.waitForText("Approves bills.")
    }

    @Test
    fun companySettingsChangeTheApprovalMode() {
        settingsList("Company settings")
        compose.waitForText("Bills are approved in two steps.")
        tap("Change approval")
        // Tapping the current value opens the choices, and One step is then picked from them.
        tap("Two steps (recommended)")
        tap("One step")
        tap("Submit")
        compose.waitForText("Done")
        compose.waitForText("Bills are approved in one step (Confirm also approves).")
    }

    @Test
    fun aRequiredFieldLeftEmptyShowsNeededAndPostsNothing() {
        home(); tap("Settings")
        compose.waitForText("Show the All tab")
        // The switch is found as the toggleable sibling of its label; turning the All tab on is
        // what makes it reachable under Bills.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Show the All tab"))).apply { runCatching { performScrollTo() } }.performClick()
        // part = true because the tab's text begins with "All " and carries more after it.
        back(); tap("Bills"); tap("All ", part = true)
        // The form card lies below the bills: scroll the feed down to it.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag(FEED_GRID_TAG).performScrollToNode(hasText("Answer")) }.isSuccess }
        tap("Answer")
        // Empties the field preset to Client lunch, leaving a required field blank.
        compose.onAllNodes(hasSetTextAction() and hasText("Client lunch")).onFirst().performTextClearance()
        tap("Submit")
        // Needed appears while the form stays open; Cancel then closes it unchanged.
        compose.waitForText("Needed")
        tap("Cancel")
        compose.waitForText("Client lunch")
        // No Done message means nothing was posted.
        assertFalse(shows("Done"))
    }

    /** The projects list, through People; the Office move card carries three actions. */
    private fun projects() {
        // Until June 2025 is a line of the Office move card and marks the list as loaded.
        home(); tap("People"); tap("Projects"); compose.waitForText("Until June 2025")
    }

    @Test
    fun theLowestRankedActionRunsFromTheOverflowMenu() {
        projects()
        // Plan and Rename get buttons; the destructive Remove falls into the menu.
        assertFalse(shows("Remove"))
        // As in tap, the scroll is tried and its failure ignored before the overflow button is
        // clicked.
        compose.onAllNodesWithContentDescription("More actions")[0].apply { runCatching { performScrollTo() } }.performClick()
        tap("Remove")
        compose.waitForText("Done")
        // Removing the project takes its card, and with it the end-date line, off the list.
        waitGone("Until June 2025")
    }

    @Test
    fun aFormWithADateAChecklistAndASelectPostsItsAnswersToTheCard() {
        projects()
        tap("Plan")
        // The field tagged date-field-ends opens a date picker; the date is chosen by its label
        // text and confirmed with OK.
        compose.onNodeWithTag("date-field-ends").performClick()
        tap("June 20, 2025", part = true)
        tap("OK")
        // Ticking Operations adds to the departments already ticked; the posted value below reads
        // "Sales, Operations".
        compose.onNodeWithTag("checklist-departments-Operations").performClick()
        tap("Planning"); tap("Moving out")
        tap("Submit")
        compose.waitForText("Done")
        // Each answer must show on the card after the post: the date as yyyy-MM-dd, the ticked
        // departments joined by a comma, and the picked option.
        for (posted in listOf("2025-06-20", "Sales, Operations", "Moving out")) compose.waitForText(posted)
    }

    @Test
    fun aChecklistInsideAGroupPostsAnEmptyArrayWhenNothingIsTicked() {
        // Declares an object field move holding departments, an array of strings whose only
        // allowed value is Sales.
        val schema = Json.parseToJsonElement(
            """{"type": "object", "properties": {"move": {"type": "object", "properties": {"departments": {"type": "array", "items": {"type": "string", "enum": ["Sales"]}}}}}}""",
        ).jsonObject
        // formFieldsOf turns the schema into form fields; with no answers, buildPayload must still
        // emit move.departments as an empty JSON array.
        val fields = formFieldsOf(schema)
        assertEquals(JsonArray(emptyList()), buildPayload(fields, emptyMap())["move"]?.jsonObject?.get("departments"))
    }

    @Test
    fun aListTheServerCannotAnswerSaysSo() {
        home()
        StandIns().use { compose.useServer(ServerMode.REAL, baseUrl = it.server.baseUrl, devToken = StubAccounts.ADA_TOKEN) }
        // Every type's request fails with the server gone; the list keeps running and tells why.
        val model = compose.runOnUiThread { CardsViewModel(container().aoa, listOf("people", "roles")) }
        // Each poll pumps Robolectric's main looper so the model's work can go on; the wait ends
        // once a message is set and loading is false.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); model.message.value != null && !model.loading.value }
    }

    @Test
    fun oneActionAtATime() {
        home()
        val model = compose.runOnUiThread { CardsViewModel(container().aoa, listOf("roles")) }
        val save = CardAction(id = "save", label = "Edit")
        // Asked from off the main thread, the first action waits for the main looper, so it is
        // still in flight when the second comes, and the second is turned away.
        thread {
            model.act(Card(id = "role:approver", type = "role"), save, null)
            model.act(Card(id = "role:owner", type = "role"), save, null)
        }.join()
        // Read right after join and before the main looper is pumped, so the first action cannot
        // have finished yet.
        assertEquals("Still working on the last action — try again in a moment.", model.message.value)
        // Pumping the looper lets the first action complete, and its Done replaces the refusal
        // message.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); model.message.value == "Done" }
    }
}
