/*
 * Passes each chosen UploadQueue payment option straight to the view model's setPayment.
 */
package com.vallevik.billscanner.ui.scan

import com.vallevik.billscanner.data.upload.UploadQueue

private class ScanPaymentSetter(
    private val vm: ScanViewModel,
) : (UploadQueue.PaymentChoice) -> Unit {
    override fun invoke(choice: UploadQueue.PaymentChoice) {
        vm.setPayment(choice)
    }
}
