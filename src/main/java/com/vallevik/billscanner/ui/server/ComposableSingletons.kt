package com.vallevik.billscanner.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed button and field labels used by the server screen
internal object ComposableSingletons {
    /**
     * Each value is created once, when this object loads, so every recomposition reuses the same
     * lambda instance.
     */
    internal object ServerScreenKt {
        internal val `lambda$456957491`: @Composable RowScope.() -> Unit = {
            Text("Company settings")
        }

        internal val `lambda$1674177880`: @Composable RowScope.() -> Unit = {
            Text("Projects")
        }

        internal val `lambda$1122934042`: @Composable RowScope.() -> Unit = {
            Text("Roles")
        }

        internal val `lambda$_1300171525`: @Composable RowScope.() -> Unit = {
            Text("Users")
        }

        internal val `lambda$_748927687`: @Composable RowScope.() -> Unit = {
            Text("Departments")
        }

        internal val `lambda$_158093265`: @Composable RowScope.() -> Unit = {
            Text("Use this token")
        }

        internal val `lambda$571690204`: @Composable RowScope.() -> Unit = {
            Text("Requests to join")
        }

        internal val `lambda$_1806005242`: @Composable RowScope.() -> Unit = {
            Text("Save")
        }

        /**
         * This one has no RowScope receiver, so it fits a slot that takes a plain composable
         * instead of row content.
         */
        internal val `lambda$1158879273`: @Composable () -> Unit = {
            Text("Development token")
        }

        internal val `lambda$147525660`: @Composable RowScope.() -> Unit = {
            Text("Dismiss")
        }

        /**
         * softWrap off and one line at most, so a narrow button never splits this label across two
         * lines.
         */
        internal val `lambda$1072749956`: @Composable RowScope.() -> Unit = {
            Text("Sign out", softWrap = false, maxLines = 1)
        }

        internal val `lambda$_83643768`: @Composable RowScope.() -> Unit = {
            Text("Exports")
        }

        internal val `lambda$400151405`: @Composable RowScope.() -> Unit = {
            Text("Clear")
        }

        internal val `lambda$_1623398032`: @Composable RowScope.() -> Unit = {
            Text("Local archive")
        }
    }
}
