package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.AppLog
import kotlinx.coroutines.delay

/**
 * Pull a fresh card page when the live feed (re)opens. A positive [wait] delays the call;
 * nothing is refetched once the feed is no longer active.
 */
internal suspend fun FeedViewModel.streamRefetch(wait: Long) {
    if (wait > 0) delay(wait)
    // Checked after the delay, so a feed that closed during the wait is not refetched.
    if (_active.value) {
        lastConnectRefresh = System.currentTimeMillis()
        AppLog.i("Feed", "Stream live; refetching the feed")
        refresh(_tab.value, reason = "stream reconnected")
    }
}
