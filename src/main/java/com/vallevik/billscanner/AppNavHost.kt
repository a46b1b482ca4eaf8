/*
 * Defines the app's navigation graph in Compose, plus two helpers that read the offered version
 * code and the required flag from an update state. The helpers give null or false for states
 * outside Available, Downloading, Installing and Failed, and a Failed state may carry no info.
 * AppNavHost gets a start route, the session status and a sign-in flag from its caller. Two
 * effects move the back stack when these change, and sign-in takes priority over company routing.
 * Each route builds one screen and hands it callbacks that push, pop or replace entries, with
 * argument routes built through Routes helpers and read back from the entry's arguments.
 */
package com.vallevik.billscanner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.archive.ArchiveScreen
import com.vallevik.billscanner.ui.ask.AskBillScreen
import com.vallevik.billscanner.ui.ask.AskScreen
import com.vallevik.billscanner.ui.company.CardsScreen
import com.vallevik.billscanner.ui.company.CompanySettingsScreen
import com.vallevik.billscanner.ui.detail.BillDetailScreen
import com.vallevik.billscanner.ui.document.DocumentScreen
import com.vallevik.billscanner.ui.exports.ExportsScreen
import com.vallevik.billscanner.ui.feed.FeedScreen
import com.vallevik.billscanner.ui.feed.ServerExportsRoute
import com.vallevik.billscanner.ui.home.ComingNextScreen
import com.vallevik.billscanner.ui.home.HomeScreen
import com.vallevik.billscanner.ui.imports.ImportScreen
import com.vallevik.billscanner.ui.scan.ScanScreen
import com.vallevik.billscanner.ui.server.CompanyPickerScreen
import com.vallevik.billscanner.ui.server.ServerScreen
import com.vallevik.billscanner.ui.signin.SignInScreen
import com.vallevik.billscanner.update.UpdateState

/**
 * Declared as const val, so it is a compile-time constant that other files can read without
 * calling into this one.
 */
const val MAX_FONT_SCALE: Float = 1.3f

/** The version the update state is currently offering the user (available,
 *  downloading, installing, or failed with known info), else null. */
internal fun UpdateState.offeredVersion(): Long? = when (this) {
    is UpdateState.Available -> info.versionCode
    is UpdateState.Downloading -> info.versionCode
    is UpdateState.Installing -> info.versionCode
    is UpdateState.Failed -> info?.versionCode
    else -> null
}

/** Whether the offered update is required. */
internal fun UpdateState.requiredUpdate(): Boolean = when (this) {
    is UpdateState.Available -> info.required
    is UpdateState.Downloading -> info.required
    is UpdateState.Installing -> info.required
    is UpdateState.Failed -> info?.required == true
    else -> false
}

/**
 * The three parameters are read on every recomposition. Changing startDestination or needsSignIn
 * can redirect the user, and the effects below re-run with their keys.
 */
@Composable
internal fun AppNavHost(startDestination: String, status: SessionStatus, needsSignIn: Boolean) {
    // The single controller shared by the effects, the graph and every screen callback. It is
    // remembered so it survives recomposition.
    val nav = rememberNavController()

    // Auth wall: while sign-in is needed only "sign-in" and "settings" are
    // allowed, anything else is sent to "sign-in". Once signed in, leave
    // "sign-in" for home.
    LaunchedEffect(needsSignIn) {
        // Read straight from the controller when the effect runs, not as observed state. So the
        // check uses wherever the user is at that moment.
        val current = nav.currentDestination?.route
        // While sign-in is needed, only the sign-in and settings routes are left in place, so a
        // user can reach settings before signing in. Any other route, including null before the
        // graph is set, is redirected.
        if (needsSignIn && current != "sign-in" && current != "settings") {
            nav.navigate("sign-in") { popUpTo(0) { inclusive = true } }
        } else if (!needsSignIn && current == "sign-in") {
            // Popping sign-in inclusively removes it from the stack, so pressing back on home does
            // not return to the sign-in screen.
            nav.navigate("home") { popUpTo("sign-in") { inclusive = true } }
        }
    }

    // Keyed on both values, so a status change and the end of sign-in each re-run this routing.
    LaunchedEffect(status, needsSignIn) {
        val current = nav.currentDestination?.route
        // Company and membership routing waits until sign-in is done, which leaves the auth wall
        // above in sole control.
        if (needsSignIn) return@LaunchedEffect
        when (status) {
            is SessionStatus.NeedsCompany -> {
                // This guard skips the push when the picker is already showing, so repeated
                // NeedsCompany statuses do not stack copies of it.
                if (current != "company") {
                    // Removes home and anything above it, so home is not left underneath the
                    // picker when home is on the stack.
                    nav.navigate("company") { popUpTo("home") { inclusive = true } }
                }
            }
            SessionStatus.NoMemberships -> {
                // Open "Get started"; settings stays reachable.
                if (current != "get-started" && current != "settings") {
                    // Settings is exempt, like on the auth wall, so a user with no memberships can
                    // still change server settings.
                    nav.navigate("get-started") { popUpTo(0) { inclusive = true } }
                }
            }
            is SessionStatus.Ready -> {
                // Confirmed to belong to a company — done with the picker and "Get started".
                if (current == "company" || current == "get-started") {
                    // Only leaves the picker or Get started. A Ready status while the user is on
                    // any other route does not move them.
                    nav.navigate("home") { popUpTo(0) { inclusive = true } }
                }
            }
            else -> {}
        }
    }

    // A new start route gives a new graph, which replaces the back stack; but while sign-in is
    // needed "settings" may stay (the auth wall above), so the graph keeps its start until the user
    // leaves it. The route is read as state, so leaving settings applies the start route at once.
    val current = nav.currentBackStackEntryAsState().value?.destination?.route
    // Remembered separately from startDestination, so the graph's start can lag behind the
    // parameter.
    var graphStart by remember { mutableStateOf(startDestination) }
    // Example: needsSignIn is true, the user is on settings, and startDestination changes.
    // graphStart keeps its old value. When the user leaves settings, current changes,
    // recomposition runs, and the new start is assigned.
    if (!needsSignIn || current != "settings") graphStart = startDestination

    // The graph is built from graphStart rather than startDestination. That is what lets the
    // settings exception above hold.
    NavHost(navController = nav, startDestination = graphStart) {
        composable("sign-in") {
            // Settings is the only exit offered from sign-in. Leaving sign-in otherwise happens
            // through the first effect once needsSignIn turns false.
            SignInScreen(onSettings = remember(nav) { { nav.navigate("settings") } })
        }

        // The hub screen. Each callback pushes one route, so back returns to home.
        composable("home") {
            HomeScreen(
                onFeed = remember(nav) { { nav.navigate("feed") } },
                onAsk = remember(nav) { { nav.navigate("ask") } },
                onCosts = remember(nav) { { nav.navigate("costs") } },
                onReports = remember(nav) { { nav.navigate("reports") } },
                onSettings = remember(nav) { { nav.navigate("settings") } },
                onPeople = remember(nav) { { nav.navigate("people") } },
            )
        }

        // The people list accepts two card types, supports people search and offers drill-downs
        // that push the departments and projects routes.
        composable("people") {
            CardsScreen(
                title = "People",
                supportedCardTypes = listOf("person_change", "people"),
                onBack = remember(nav) { { nav.popBackStack() } },
                searchable = true,
                searchType = "people",
                searchPlaceholders = listOf("Search people, job titles…", "Search people…", "Search"),
                onCard = remember(nav) { { id -> nav.navigate(Routes.card(id)) } },
                drillDowns = listOf(
                    "Departments" to { nav.navigate("departments") },
                    "Projects" to { nav.navigate("projects") },
                ),
            )
        }

        // One route for any single card. Ids come from Routes.card and are read back as strings; a
        // missing id becomes empty.
        composable(
            "card/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            // The title depends only on the id prefix. For example, "person:42" gives "Person",
            // and any other id gives "Details". Tapping a linked card pushes another card route,
            // so back steps through the visited cards.
            CardsScreen(
                title = if (id.startsWith("person:")) "Person" else "Details",
                supportedCardTypes = emptyList(),
                onBack = remember(nav) { { nav.popBackStack() } },
                headCardId = id,
                onCard = remember(nav) { { nid -> nav.navigate(Routes.card(nid)) } },
            )
        }

        composable("ask") {
            AskScreen(
                onBack = remember(nav) { { nav.popBackStack() } },
                onAskBill = remember(nav) { { ref -> nav.navigate(Routes.askBill(ref)) } },
            )
        }

        // The ref is passed through as a string. A missing ref reaches AskBillScreen as empty.
        composable(
            "ask/bill/{ref}",
            arguments = listOf(navArgument("ref") { type = NavType.StringType }),
        ) { entry ->
            AskBillScreen(
                ref = entry.arguments?.getString("ref").orEmpty(),
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        // Costs and Reports reuse the same placeholder screen and differ only by title.
        composable("costs") {
            ComingNextScreen(
                title = "Costs",
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        composable("reports") {
            ComingNextScreen(
                title = "Reports",
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        composable("feed") {
            FeedScreen(
                onScan = remember(nav) { { nav.navigate("scan") } },
                onSettings = remember(nav) { { nav.navigate("settings") } },
                onDocument = remember(nav) { { src ->
                    val url = src.url ?: "/documents/${src.ref}/image"
                    // The url is src.url when present, otherwise a path built from the ref. For
                    // example, ref "7" gives "/documents/7/image". The label passes through
                    // unchanged.
                    nav.navigate(Routes.document(url, src.label))
                } },
                onBack = remember(nav) { { nav.popBackStack() } },
                onCompany = remember(nav) { { nav.navigate("company") } },
            )
        }

        // Choosing a company replaces the picker with home, so back from home does not reopen the
        // picker.
        composable("company") {
            CompanyPickerScreen(
                onHome = remember(nav) { { nav.navigate("home") { popUpTo("company") { inclusive = true } } } },
                onSettings = remember(nav) { { nav.navigate("settings") } },
            )
        }

        // The scan route leads to a session feed, a PDF import, or a bill question.
        composable("scan") {
            ScanScreen(
                onBack = remember(nav) { { nav.popBackStack() } },
                onFinish = remember(nav) { { sid ->
                    nav.navigate(Routes.session(sid)) {
                        // Scan is popped inclusively, so the session feed replaces the scan screen
                        // and back skips it.
                        popUpTo("scan") { inclusive = true }
                    }
                } },
                onImportPdf = remember(nav) { { nav.navigate("import") } },
                onOpenBill = remember(nav) { { cardId ->
                    nav.navigate(Routes.askBill(cardId.removePrefix("bill_summary:")))
                } },
            )
        }

        composable("import") {
            ImportScreen(
                onBack = remember(nav) { { nav.popBackStack() } },
                onSession = remember(nav) { { sid ->
                    nav.navigate(Routes.session(sid)) {
                        // Because import is opened from scan, popping scan inclusively removes
                        // both import and scan before the session feed is pushed.
                        popUpTo("scan") { inclusive = true }
                    }
                } },
            )
        }

        // Reuses the feed screen with the session id passed as the highlight. Unlike the other
        // string arguments, it stays nullable here, and no onCompany callback is given.
        composable(
            "session/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            FeedScreen(
                onScan = remember(nav) { { nav.navigate("scan") } },
                onSettings = remember(nav) { { nav.navigate("settings") } },
                onDocument = remember(nav) { { src ->
                    val url = src.url ?: "/documents/${src.ref}/image"
                    nav.navigate(Routes.document(url, src.label))
                } },
                highlightSessionId = entry.arguments?.getString("id"),
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        // The settings hub. Every callback pushes a route, so each sub-screen returns here on
        // back.
        composable("settings") {
            ServerScreen(
                onBack = remember(nav) { { nav.popBackStack() } },
                onArchive = remember(nav) { { nav.navigate("archive") } },
                onCompanySettings = remember(nav) { { nav.navigate("company-settings") } },
                onServerExports = remember(nav) { { nav.navigate("server-exports") } },
                onUsers = remember(nav) { { nav.navigate("users") } },
                onRoles = remember(nav) { { nav.navigate("roles") } },
                onDepartments = remember(nav) { { nav.navigate("departments") } },
                onProjects = remember(nav) { { nav.navigate("projects") } },
                onRequests = remember(nav) { { nav.navigate("requests") } },
            )
        }

        // Shown when the session reports NoMemberships: a link to settings
        // and a refresh of the session.
        composable("get-started") {
            // The session object comes from the app container. onRefresh is remembered against
            // that session, so a different session gives a new callback.
            val session = appContainer().aoa.session
            CardsScreen(
                title = "Get started",
                supportedCardTypes = emptyList(),
                onSettings = remember(nav) { { nav.navigate("settings") } },
                onRefresh = remember(session) { { session.refresh() } },
            )
        }

        // Same people search as the people route, but restricted by the "access:yes" filter.
        composable("users") {
            CardsScreen(
                title = "Users",
                supportedCardTypes = listOf("users", "people"),
                onBack = remember(nav) { { nav.popBackStack() } },
                searchable = true,
                searchType = "people",
                searchPlaceholders = listOf("Search users, job titles…", "Search users…", "Search"),
                onCard = remember(nav) { { id -> nav.navigate(Routes.card(id)) } },
                filters = listOf("access:yes"),
            )
        }

        // A list with no card taps or search, only back.
        composable("requests") {
            CardsScreen(
                title = "Requests to join",
                supportedCardTypes = listOf("join_requests", "join_request"),
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        // Reachable from both the people drill-down and settings. Card taps use the shared card
        // route.
        composable("departments") {
            CardsScreen(
                title = "Departments",
                supportedCardTypes = listOf("departments", "department"),
                onBack = remember(nav) { { nav.popBackStack() } },
                onCard = remember(nav) { { id -> nav.navigate(Routes.card(id)) } },
            )
        }

        composable("projects") {
            CardsScreen(
                title = "Projects",
                supportedCardTypes = listOf("projects", "project"),
                onBack = remember(nav) { { nav.popBackStack() } },
                onCard = remember(nav) { { id -> nav.navigate(Routes.card(id)) } },
            )
        }

        composable("roles") {
            CardsScreen(
                title = "Roles",
                supportedCardTypes = listOf("roles", "role"),
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        composable("server-exports") {
            ServerExportsRoute(
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        composable("company-settings") {
            CompanySettingsScreen(
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        // Both query arguments default to empty, so the route matches even when one is absent. The
        // orEmpty calls below then cover a null bundle.
        composable(
            route = "document?url={url}&label={label}",
            arguments = listOf(
                navArgument("url") { type = NavType.StringType; defaultValue = "" },
                navArgument("label") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            DocumentScreen(
                url = entry.arguments?.getString("url").orEmpty(),
                label = entry.arguments?.getString("label").orEmpty(),
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }

        // Archive bills are addressed by numeric id, unlike the string card ids used elsewhere.
        composable("archive") {
            ArchiveScreen(
                onBack = remember(nav) { { nav.popBackStack() } },
                onBill = remember(nav) { { id -> nav.navigate(Routes.archiveBill(id)) } },
                onExports = remember(nav) { { nav.navigate("exports") } },
            )
        }

        // The id is read as a Long and falls back to -1 when no arguments are present. Opening a
        // related bill pushes another detail entry, so back returns to the previous bill.
        composable(
            "archive/bill/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType }),
        ) { entry ->
            BillDetailScreen(
                id = entry.arguments?.getLong("id") ?: -1L,
                onBack = remember(nav) { { nav.popBackStack() } },
                onBill = remember(nav) { { id -> nav.navigate(Routes.archiveBill(id)) } },
            )
        }

        // The local exports list, reached from the archive. It is separate from the server-exports
        // route opened from settings.
        composable("exports") {
            ExportsScreen(
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }
    }
}
