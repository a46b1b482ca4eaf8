/*
 * No-argument action that calls sendAnyway on the view model.
 */
package com.vallevik.billscanner.ui.scan

private class ScanSendAnywayAction(
    private val vm: ScanViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.sendAnyway()
    }
}
