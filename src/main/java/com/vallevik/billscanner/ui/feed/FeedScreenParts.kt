package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is stored once in this object, so every use shares one instance instead of
 * allocating a new lambda on each composition.
 */
object FeedScreenParts {
    val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

    val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = "Search") }

    val backToApprovedLabel: @Composable RowScope.() -> Unit = { Text("Back to Approved") }

    val spinner: @Composable () -> Unit = { CircularProgressIndicator() }

    /**
     * Grid item content that centers the shared spinner rather than building a new
     * indicator.
     */
    val centeredSpinner: @Composable LazyGridItemScope.() -> Unit = { Centered(content = spinner) }

    val selectedIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Check, contentDescription = "Selected") }

    val clearSearchLabel: @Composable () -> Unit = { Text("Clear search and status") }
}
