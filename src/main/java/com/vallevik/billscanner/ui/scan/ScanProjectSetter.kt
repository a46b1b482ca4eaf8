/*
 * Forwards each project value to the view model's setProject.
 */
package com.vallevik.billscanner.ui.scan

private class ScanProjectSetter(
    private val vm: ScanViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        vm.setProject(value)
    }
}
