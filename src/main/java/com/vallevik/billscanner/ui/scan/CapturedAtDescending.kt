/*
 * Sorts uploads so the newest capture comes first.
 */
package com.vallevik.billscanner.ui.scan

import com.vallevik.billscanner.data.db.UploadEntity

// Latest capture first.
private class CapturedAtDescending : Comparator<UploadEntity> {
    /**
     * The arguments are swapped: with a=5 and b=9 the result is positive, so b sorts first.
     */
    override fun compare(a: UploadEntity, b: UploadEntity): Int =
        compareValues(b.capturedAt, a.capturedAt)
}
