// Stand-in for ML Kit's InputImage: the bitmap the barcode stand-in decodes, taken as it is given.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
