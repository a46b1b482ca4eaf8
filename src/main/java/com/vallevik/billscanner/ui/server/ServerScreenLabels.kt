package com.vallevik.billscanner.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed button and field labels used by the server screen. Each value is created once, when this
 * object loads, so every recomposition reuses the same lambda instance.
 */
internal object ServerScreenLabels {
    internal val companySettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Company settings")
    }

    internal val projectsLabel: @Composable RowScope.() -> Unit = {
        Text("Projects")
    }

    internal val rolesLabel: @Composable RowScope.() -> Unit = {
        Text("Roles")
    }

    internal val usersLabel: @Composable RowScope.() -> Unit = {
        Text("Users")
    }

    internal val departmentsLabel: @Composable RowScope.() -> Unit = {
        Text("Departments")
    }

    internal val useTokenLabel: @Composable RowScope.() -> Unit = {
        Text("Use this token")
    }

    internal val requestsLabel: @Composable RowScope.() -> Unit = {
        Text("Requests to join")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    /**
     * This one has no RowScope receiver, so it fits a slot that takes a plain composable
     * instead of row content.
     */
    internal val devTokenLabel: @Composable () -> Unit = {
        Text("Development token")
    }

    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    /**
     * softWrap off and one line at most, so a narrow button never splits this label across two
     * lines.
     */
    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", softWrap = false, maxLines = 1)
    }

    internal val exportsLabel: @Composable RowScope.() -> Unit = {
        Text("Exports")
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    internal val localArchiveLabel: @Composable RowScope.() -> Unit = {
        Text("Local archive")
    }
}
