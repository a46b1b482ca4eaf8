/*
 * No-argument action that calls submit on the view model.
 */
package com.vallevik.billscanner.ui.scan

private class ScanSubmitAction(
    private val vm: ScanViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.submit()
    }
}
