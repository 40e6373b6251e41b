/*
 * Serves the scanCode mini-program API: the user takes a photo or picks an image, ML Kit decodes a
 * barcode in it, and the outcome goes back through a JSON callback. scanCode parses the options,
 * builds a scanner for the requested formats, then either opens the camera or shows a
 * camera/gallery chooser. A missing permission is requested first, and the same step is retried
 * from onRequestPermissionsResult. The host must pass its activity and permission results to the
 * two public result methods, because the request lives in pendingOptions between launching an
 * intent and getting its result. processImage runs ML Kit asynchronously and turns the first
 * barcode found into a result with its format name, a guessed charSet and its raw bytes in Base64;
 * most paths that finish a request call the callback and then clearPendingState.
 */
package com.galrezo.miniprogram

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import org.json.JSONObject

/**
 * Built-in scanCode API handler using ML Kit Barcode Scanning.
 *
 * JS usage:
 *   wx.scanCode({
 *     scanType: ['qrCode', 'barCode'],  // optional, default: both
 *     onlyFromCamera: false,            // optional, default: false
 *     success: function(res) { ... },
 *     fail: function(err) { ... }
 *   })
 *
 * Success result:
 *   { result: '扫码内容', scanType: 'QR_CODE', charSet: 'UTF-8', rawData: '' }
 *
 * Key features:
 *   - Camera capture + gallery image recognition
 *   - QR code + barcode support via ML Kit
 *   - UTF-8 charSet detection via rawBytes + format analysis
 */
class ScanAPIHandler(
    private val activity: MiniProgramActivity,
    private val appId: String
) {

    /**
     * Request codes are public so the host can match its results and pass them here; dispatch is
     * by code alone, so the four values must differ from each other and from any other request
     * codes the activity uses.
     */
    companion object {
        private const val TAG = "ScanAPIHandler"
        const val REQUEST_SCAN_CAMERA = 4001
        const val REQUEST_SCAN_GALLERY = 4002
        const val REQUEST_SCAN_CAMERA_PERMISSION = 4003
        const val REQUEST_SCAN_STORAGE_PERMISSION = 4004
    }

    /** Pending state for scanCode request */
    private var pendingOptions: ScanCodeOptions? = null
    /**
     * Assigned in scanCode and reset in clearPendingState together with pendingOptions; the result
     * handlers read pendingOptions to tell whether a request is in flight.
     */
    private var pendingCallback: ((JSONObject) -> Unit)? = null

    /** ML Kit barcode scanner (initialized per scanCode request from its scanType) */
    private var barcodeScanner: BarcodeScanner? = null

    /**
     * Carries one request's parsed settings together with its JS callback through permission
     * retries and activity results, so the reply reaches the caller that started the scan.
     */
    data class ScanCodeOptions(
        val scanType: List<String> = listOf("qrCode", "barCode"),
        val onlyFromCamera: Boolean = false,
        val callback: (JSONObject) -> Unit
    )

    // MARK: - scanCode

    fun scanCode(params: JSONObject?, callback: (JSONObject) -> Unit) {
        /**
         * Anything thrown while parsing, building the scanner or launching the first step is
         * reported through the callback as "scanCode:fail <message>".
         */
        try {
            // Parse scanType
            val scanTypeArr = params?.optJSONArray("scanType")
            // A missing or empty scanType array falls back to both kinds; entries are kept as
            // strings as-is, so an unknown name like "foo" stays in the list and is later ignored
            // by initBarcodeScanner.
            val scanType = if (scanTypeArr != null && scanTypeArr.length() > 0) {
                (0 until scanTypeArr.length()).map { scanTypeArr.optString(it) }
            } else {
                listOf("qrCode", "barCode")
            }
            // Null params yield false, so the chooser dialog is shown by default.
            val onlyFromCamera = params?.optBoolean("onlyFromCamera", false) ?: false

            val options = ScanCodeOptions(
                scanType = scanType,
                onlyFromCamera = onlyFromCamera,
                callback = callback
            )
            // Stored before any intent or permission request starts, because onActivityResult and
            // onRequestPermissionsResult return early when this is null.
            pendingOptions = options
            pendingCallback = callback

            // Initialize ML Kit barcode scanner
            initBarcodeScanner(scanType)

            // With onlyFromCamera the gallery is never offered; otherwise the user picks the
            // source in a dialog.
            if (onlyFromCamera) {
                // onlyFromCamera: skip source chooser, open camera directly
                openCamera(options)
            } else {
                // Show source chooser: Camera / Gallery
                showSourceChooser(options)
            }
        } catch (e: Exception) {
            Log.e(TAG, "scanCode failed: ${e.message}")
            val errResult = JSONObject()
            errResult.put("errMsg", "scanCode:fail ${e.message}")
            callback(errResult)
        }
    }

    // MARK: - ML Kit Barcode Scanner initialization

    private fun initBarcodeScanner(scanType: List<String>) {
        // Collects the ML Kit format constants that detection is limited to; e.g. ["qrCode"] gives
        // one format, while ["qrCode","barCode"] gives QR plus nine linear formats, ten in all.
        val formats = mutableListOf<Int>()

        // Map scanType to ML Kit barcode formats
        if (scanType.contains("qrCode")) {
            formats.add(Barcode.FORMAT_QR_CODE)
        }
        if (scanType.contains("barCode")) {
            // Support various barcode formats
            formats.addAll(listOf(
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_CODE_93,
                Barcode.FORMAT_CODABAR,
                Barcode.FORMAT_ITF
            ))
        }

        // If no specific formats, use all
        if (formats.isEmpty()) {
            // Reached when scanType has neither recognised name, e.g. ["foo"], so the scanner
            // still looks for all ten formats instead of being built with none.
            formats.addAll(listOf(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_CODE_93,
                Barcode.FORMAT_CODABAR,
                Barcode.FORMAT_ITF
            ))
        }

        val optionsBuilder = BarcodeScannerOptions.Builder()
        // setBarcodeFormats takes a first format plus varargs, so the list is split into its head
        // and a spread IntArray of the rest; with ten formats, first is QR_CODE and rest holds the
        // other nine.
        if (formats.size == 1) {
            optionsBuilder.setBarcodeFormats(formats[0])
        } else if (formats.size > 1) {
            val first = formats[0]
            val rest = formats.drop(1).toIntArray()
            optionsBuilder.setBarcodeFormats(first, *rest)
        }

        // Replaces any previous scanner, so the format set always matches the latest scanCode
        // call; processImage reads this field.
        barcodeScanner = BarcodeScanning.getClient(optionsBuilder.build())
    }

    // MARK: - Source Chooser

    private fun showSourceChooser(options: ScanCodeOptions) {
        // Posting to the UI thread lets scanCode be called from any thread, since dialogs must be
        // created on the UI thread.
        activity.runOnUiThread {
            val items = arrayOf("拍照扫码", "从相册选择")
            AlertDialog.Builder(activity)
                .setTitle("扫描二维码/条形码")
                .setItems(items) { dialog, which ->
                    when (which) {
                        // Choosing an item dismisses the dialog without cancelling it, so the
                        // cancel listener does not fire and no cancel reply is sent.
                        0 -> openCamera(options)
                        1 -> openGallery(options)
                    }
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                    // The button uses dismiss(), which does not trigger the cancel listener, so
                    // this path and the one below never both reply.
                    val result = JSONObject()
                    result.put("errMsg", "scanCode:fail cancel")
                    options.callback(result)
                    clearPendingState()
                }
                .setOnCancelListener {
                    // Fires on a back press or a touch outside the dialog, and reports the same
                    // cancel error as the button.
                    val result = JSONObject()
                    result.put("errMsg", "scanCode:fail cancel")
                    options.callback(result)
                    clearPendingState()
                }
                .show()
        }
    }

    // MARK: - Camera Scanning

    private fun openCamera(options: ScanCodeOptions) {
        // Without permission this only sends the request and returns; once permission is granted,
        // onRequestPermissionsResult calls openCamera again with the pending options.
        if (!hasCameraPermission()) {
            requestCameraPermission()
        } else {
            try {
                // No EXTRA_OUTPUT is set, so the captured picture comes back as a Bitmap in the
                // result's "data" extra, which handleCameraResult reads.
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                activity.startActivityForResult(intent, REQUEST_SCAN_CAMERA)
            } catch (e: Exception) {
                // startActivityForResult throws ActivityNotFoundException when no app handles the
                // intent; that exception and any other end the request here.
                Log.e(TAG, "openCamera failed: ${e.message}")
                val result = JSONObject()
                result.put("errMsg", "scanCode:fail ${e.message}")
                options.callback(result)
                clearPendingState()
            }
        }
    }

    // MARK: - Gallery Scanning

    private fun openGallery(options: ScanCodeOptions) {
        // From TIRAMISU (API 33) the picker opens without a permission check; below that,
        // READ_EXTERNAL_STORAGE must be granted, otherwise it is requested and openGallery is
        // retried from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasStoragePermission()) {
            try {
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choice to images that can
                // be opened as streams, which loadBitmapFromUri depends on.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }
                activity.startActivityForResult(
                    Intent.createChooser(intent, "选择图片"),
                    REQUEST_SCAN_GALLERY
                )
            } catch (e: Exception) {
                Log.e(TAG, "openGallery failed: ${e.message}")
                val result = JSONObject()
                result.put("errMsg", "scanCode:fail ${e.message}")
                options.callback(result)
                clearPendingState()
            }
        } else {
            requestStoragePermission()
        }
    }

    // MARK: - onActivityResult

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive with no request pending are ignored; unrelated request codes fall
        // through the when without touching the pending state.
        val options = pendingOptions ?: return

        when (requestCode) {
            REQUEST_SCAN_CAMERA -> handleCameraResult(resultCode, data, options)
            REQUEST_SCAN_GALLERY -> handleGalleryResult(resultCode, data, options)
        }
    }

    private fun handleCameraResult(resultCode: Int, data: Intent?, options: ScanCodeOptions) {
        // Any result other than RESULT_OK, including backing out of the camera, is reported as a
        // cancel.
        if (resultCode != Activity.RESULT_OK) {
            val result = JSONObject()
            result.put("errMsg", "scanCode:fail cancel")
            options.callback(result)
            clearPendingState()
            return
        }

        try {
            val extras = data?.extras
            // The bitmap is read under the "data" key; a missing extra, or a value that is not a
            // Bitmap, leaves imageBitmap null through the safe cast.
            val imageBitmap = if (data != null && extras != null) {
                extras.get("data") as? Bitmap
            } else null

            if (imageBitmap == null) {
                val result = JSONObject()
                result.put("errMsg", "scanCode:fail failed to capture image")
                options.callback(result)
                clearPendingState()
                return
            }

            processImage(imageBitmap, options)
        } catch (e: Exception) {
            Log.e(TAG, "handleCameraResult failed: ${e.message}")
            val result = JSONObject()
            result.put("errMsg", "scanCode:fail ${e.message}")
            options.callback(result)
            clearPendingState()
        }
    }

    private fun handleGalleryResult(resultCode: Int, data: Intent?, options: ScanCodeOptions) {
        // A null Intent with RESULT_OK is also treated as a cancel, since there is no Uri to read.
        if (resultCode != Activity.RESULT_OK || data == null) {
            val result = JSONObject()
            result.put("errMsg", "scanCode:fail cancel")
            options.callback(result)
            clearPendingState()
            return
        }

        try {
            val uri = data.data
            if (uri == null) {
                val result = JSONObject()
                result.put("errMsg", "scanCode:fail no image selected")
                options.callback(result)
                clearPendingState()
                return
            }

            // Unreadable or non-image content comes back from loadBitmapFromUri as null and is
            // reported here.
            val bitmap = loadBitmapFromUri(uri)
            if (bitmap == null) {
                val result = JSONObject()
                result.put("errMsg", "scanCode:fail failed to load image")
                options.callback(result)
                clearPendingState()
                return
            }

            processImage(bitmap, options)
        } catch (e: Exception) {
            Log.e(TAG, "handleGalleryResult failed: ${e.message}")
            val result = JSONObject()
            result.put("errMsg", "scanCode:fail ${e.message}")
            options.callback(result)
            clearPendingState()
        }
    }

    // MARK: - Image Processing (ML Kit)

    private fun processImage(bitmap: Bitmap, options: ScanCodeOptions) {
        // Copied to a local so Kotlin can smart-cast it after the null check; the mutable property
        // itself could change between the check and the use.
        val scanner = barcodeScanner
        if (scanner == null) {
            val result = JSONObject()
            result.put("errMsg", "scanCode:fail scanner not initialized")
            options.callback(result)
            clearPendingState()
            return
        }

        try {
            // Rotation 0 analyses the bitmap as-is; process returns a Task whose listeners run
            // later, so this method returns before the callback is invoked.
            val inputImage = InputImage.fromBitmap(bitmap, 0)
            scanner.process(inputImage)
                .addOnSuccessListener { barcodes ->
                    if (barcodes.isEmpty()) {
                        val result = JSONObject()
                        result.put("errMsg", "scanCode:fail no code found")
                        options.callback(result)
                    } else {
                        // Return first barcode result
                        val barcode = barcodes[0]
                        handleScanResult(barcode, options)
                    }
                    // Cleared after either branch, so a later onActivityResult cannot reuse this
                    // request.
                    clearPendingState()
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Barcode scanning failed: ${e.message}")
                    val result = JSONObject()
                    result.put("errMsg", "scanCode:fail ${e.message}")
                    options.callback(result)
                    clearPendingState()
                }
        } catch (e: Exception) {
            Log.e(TAG, "processImage failed: ${e.message}")
            val result = JSONObject()
            result.put("errMsg", "scanCode:fail ${e.message}")
            options.callback(result)
            clearPendingState()
        }
    }

    // MARK: - Scan Result Construction

    private fun handleScanResult(barcode: Barcode, options: ScanCodeOptions) {
        // rawValue is preferred, displayValue is used only when rawValue is null, and an empty
        // string is used when both are null.
        val result = barcode.rawValue ?: barcode.displayValue ?: ""
        val scanType = mapBarcodeFormat(barcode.format)
        val charSet = detectCharSet(barcode)

        val ret = JSONObject()
        ret.put("errMsg", "scanCode:ok")
        ret.put("result", result)
        ret.put("scanType", scanType)
        ret.put("charSet", charSet)
        // rawBytes, when present, are Base64-encoded without line breaks, e.g. bytes 0x41 0x42
        // give "QUI="; absent bytes give an empty string.
        ret.put("rawData", barcode.rawBytes?.let {
            Base64.encodeToString(it, Base64.NO_WRAP)
        } ?: "")

        options.callback(ret)
    }

    /**
     * Map ML Kit barcode format to scanType string.
     */
    private fun mapBarcodeFormat(format: Int): String {
        // Covers the ten formats the scanner is configured with plus three more; any other
        // constant is reported as "UNKNOWN".
        return when (format) {
            Barcode.FORMAT_QR_CODE -> "QR_CODE"
            Barcode.FORMAT_EAN_13 -> "EAN_13"
            Barcode.FORMAT_EAN_8 -> "EAN_8"
            Barcode.FORMAT_UPC_A -> "UPC_A"
            Barcode.FORMAT_UPC_E -> "UPC_E"
            Barcode.FORMAT_CODE_128 -> "CODE_128"
            Barcode.FORMAT_CODE_39 -> "CODE_39"
            Barcode.FORMAT_CODE_93 -> "CODE_93"
            Barcode.FORMAT_CODABAR -> "CODABAR"
            Barcode.FORMAT_ITF -> "ITF"
            Barcode.FORMAT_DATA_MATRIX -> "DATA_MATRIX"
            Barcode.FORMAT_PDF417 -> "PDF417"
            Barcode.FORMAT_AZTEC -> "AZTEC"
            else -> "UNKNOWN"
        }
    }

    /**
     * Detect charSet from barcode rawBytes, falling back to the barcode format.
     */
    private fun detectCharSet(barcode: Barcode): String {
        // Try to get rawBytes and detect encoding
        val rawBytes = barcode.rawBytes
        // Null or empty rawBytes skip byte inspection and go straight to the format-based
        // fallback.
        if (rawBytes != null && rawBytes.isNotEmpty()) {
            // Check for UTF-8 BOM
            if (rawBytes.size >= 3 &&
                rawBytes[0] == 0xEF.toByte() &&
                rawBytes[1] == 0xBB.toByte() &&
                rawBytes[2] == 0xBF.toByte()) {
                return "UTF-8"
            }

            // Check for UTF-16 BOM
            if (rawBytes.size >= 2) {
                // The two-byte marks are checked only after the three-byte UTF-8 mark above failed
                // to match.
                if (rawBytes[0] == 0xFE.toByte() && rawBytes[1] == 0xFF.toByte()) {
                    return "UTF-16BE"
                }
                if (rawBytes[0] == 0xFF.toByte() && rawBytes[1] == 0xFE.toByte()) {
                    return "UTF-16LE"
                }
            }

            // Check if bytes are valid UTF-8 by scanning for multi-byte sequences
            if (isValidUtf8(rawBytes)) {
                // Plain ASCII also passes this check, so a barcode with bytes such as 0x31 0x32 is
                // reported as UTF-8 here instead of reaching the format fallback.
                return "UTF-8"
            }
        }

        // Fallback: QR codes are treated as UTF-8, other formats as Latin-1
        if (barcode.format == Barcode.FORMAT_QR_CODE) {
            // Reached when rawBytes are absent, empty or fail the check; e.g. a CODE_128 whose
            // bytes end in a lone 0xC3 yields ISO-8859-1.
            return "UTF-8"
        }

        return "ISO-8859-1"
    }

    /**
     * Simple UTF-8 validation check
     */
    private fun isValidUtf8(bytes: ByteArray): Boolean {
        // Reads each lead byte and skips the sequence length it announces: 0xxxxxxx is one byte,
        // 110xxxxx two, 1110xxxx three, 11110xxx four; each following byte must match 10xxxxxx,
        // which is what the (b and 0xC0) == 0x80 tests check.
        var i = 0
        while (i < bytes.size) {
            // Masking turns the signed byte into 0..255, e.g. byte -28 becomes 0xE4.
            val b = bytes[i].toInt() and 0xFF
            // A byte from 0x80 to 0xBF seen as a lead, or any byte from 0xF8 to 0xFF, falls to the
            // else branch and fails the check.
            when {
                b <= 0x7F -> { i++ }
                b in 0xC0..0xDF -> {
                    // A sequence cut off at the end fails, e.g. a lone trailing 0xC3.
                    if (i + 1 >= bytes.size) return false
                    if ((bytes[i + 1].toInt() and 0xC0) != 0x80) return false
                    i += 2
                }
                // E.g. E4 B8 AD passes both continuation tests and advances i by 3.
                b in 0xE0..0xEF -> {
                    if (i + 2 >= bytes.size) return false
                    if ((bytes[i + 1].toInt() and 0xC0) != 0x80) return false
                    if ((bytes[i + 2].toInt() and 0xC0) != 0x80) return false
                    i += 3
                }
                b in 0xF0..0xF7 -> {
                    if (i + 3 >= bytes.size) return false
                    if ((bytes[i + 1].toInt() and 0xC0) != 0x80) return false
                    if ((bytes[i + 2].toInt() and 0xC0) != 0x80) return false
                    if ((bytes[i + 3].toInt() and 0xC0) != 0x80) return false
                    i += 4
                }
                else -> return false
            }
        }
        // Reaching the end means every sequence was complete; an empty array also returns true.
        return true
    }

    // MARK: - Load Bitmap from URI

    private fun loadBitmapFromUri(uri: Uri): Bitmap? {
        return try {
            // A null stream from openInputStream makes the whole expression null; use closes the
            // stream after decoding, and decodeStream returns null for data it cannot decode.
            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadBitmapFromUri failed: ${e.message}")
            null
        }
    }

    // MARK: - Permission handling

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Permission results that arrive with no request pending are ignored.
        val options = pendingOptions ?: return

        when (requestCode) {
            REQUEST_SCAN_CAMERA_PERMISSION -> {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The retried openCamera now finds the permission granted and launches the
                    // capture intent.
                    openCamera(options)
                } else {
                    val result = JSONObject()
                    result.put("errMsg", "scanCode:fail auth denied")
                    options.callback(result)
                    clearPendingState()
                }
            }
            REQUEST_SCAN_STORAGE_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery(options)
                } else {
                    val result = JSONObject()
                    result.put("errMsg", "scanCode:fail auth denied")
                    options.callback(result)
                    clearPendingState()
                }
            }
        }
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasStoragePermission(): Boolean {
        // Returns true on API 33 and above, where openGallery does not use this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        return ContextCompat.checkSelfPermission(
            activity, Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_SCAN_CAMERA_PERMISSION
        )
    }

    private fun requestStoragePermission() {
        // The permission name depends on the API level: READ_MEDIA_IMAGES from TIRAMISU on,
        // READ_EXTERNAL_STORAGE before it.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(permission),
            REQUEST_SCAN_STORAGE_PERMISSION
        )
    }

    /**
     * Called after a reply is sent, so later results are dropped by the early returns in
     * onActivityResult and onRequestPermissionsResult; barcodeScanner stays set until the next
     * scanCode replaces it.
     */
    private fun clearPendingState() {
        pendingOptions = null
        pendingCallback = null
    }

    // MARK: - Generic API handler

    fun handleAPI(method: String, params: JSONObject?, callback: (JSONObject) -> Unit) {
        // Only "scanCode" is routed; any other name gets the reply "<method>:fail not
        // implemented", e.g. "foo:fail not implemented".
        when (method) {
            "scanCode" -> scanCode(params, callback)
            else -> {
                val error = JSONObject()
                error.put("errMsg", "$method:fail not implemented")
                callback(error)
            }
        }
    }
}
