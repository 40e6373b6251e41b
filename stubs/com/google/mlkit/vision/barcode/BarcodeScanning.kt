// Stand-in for ML Kit's barcode scanning (its decoder is native Android code): BarcodeScanning,
// BarcodeScannerOptions and BarcodeScanner, decoding with ZXing over the bitmap's pixels, limited
// to the formats the options ask for.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options.formats)
}

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private val formats = mutableSetOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats.clear()
            formats.add(format)
            formats.addAll(moreFormats.toList())
            return this
        }

        fun build() = BarcodeScannerOptions(formats.toSet())
    }
}

class BarcodeScanner internal constructor(private val formats: Set<Int>) {
    /**
     * Decodes at once on the calling thread and yields at most one code. ML Kit processes in the
     * background and can return every code it finds in the image.
     */
    fun process(image: InputImage): Task<List<Barcode>> = Task.of {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to formats.mapNotNull { zxingFormats[it] },
            DecodeHintType.TRY_HARDER to true
        )
        try {
            val found = MultiFormatReader().decode(binary, hints)
            val format = zxingFormats.entries.first { it.value == found.barcodeFormat }.key
            listOf(Barcode(found.text, found.text, format, found.rawBytes))
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    private companion object {
        val zxingFormats = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
            Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
            Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
        )
    }
}
