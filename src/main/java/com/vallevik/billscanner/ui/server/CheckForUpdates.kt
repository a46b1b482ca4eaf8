/*
 * Starts an update check through the container's updater, passing true.
 */
package com.vallevik.billscanner.ui.server

import com.vallevik.billscanner.AppContainer

suspend fun checkForUpdates(container: AppContainer) {
    container.updater.check(true)
}
