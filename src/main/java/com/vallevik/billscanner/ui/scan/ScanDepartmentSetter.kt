/*
 * Forwards each department value to the view model's setDepartment.
 */
package com.vallevik.billscanner.ui.scan

private class ScanDepartmentSetter(
    private val vm: ScanViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        vm.setDepartment(value)
    }
}
