/*
 * Tests scanCode when it may only use the camera. Each scan posts the call and takes the
 * image-capture intent the screen started. It then answers that intent with a Bitmap in the data
 * extra. The pictures are drawn from ZXing matrices, and the ML Kit classes are the ZXing-based
 * ones under stubs, so decoding really runs inside the test. Camera permission is granted up
 * front, except in the test of the denied path.
 */
package com.galrezo.miniprogram

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanAPIHandlerTest {

    private val host = TestHost()
    private val screen = host.run { page("app", "pages/index/index"); launch().get() }

    private fun code(text: String, format: BarcodeFormat): Bitmap {
        // UTF-8 keeps the Chinese characters in the QR text intact. The matrix size is read back
        // below rather than assumed to be 300x150.
        val matrix = MultiFormatWriter().encode(text, format, 300, 150, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixel index i maps to column i % width and row i / width, and set modules become black;
        // with width 300, i = 301 is column 1, row 1.
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    /** scanCode from the camera, answered with this picture. */
    private fun scan(picture: Bitmap?, scanType: List<String>? = null, resultCode: Int = Activity.RESULT_OK): JSONObject {
        // When scanType is null, put drops the key, so the call goes out without a scanType.
        val id = screen.post("scanCode", JSONObject().put("onlyFromCamera", true).put("scanType", scanType?.let { JSONArray(it) }))
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        assertEquals(ScanAPIHandler.REQUEST_SCAN_CAMERA, request.requestCode)
        // The result reaches the screen as if the camera had returned, and resultCode chooses
        // between success and cancel.
        shadowOf(screen).receiveResult(request.intent, resultCode, Intent().putExtra("data", picture))
        return screen.resultOf(id)
    }

    @Test
    fun scanCodeReadsTheCodeInTheCameraPicture() {
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        val result = scan(code("https://example.com/你好", BarcodeFormat.QR_CODE))
        assertEquals("scanCode:ok", result.getString("errMsg"))
        assertEquals("https://example.com/你好", result.getString("result"))
        // scanType reports the ZXing-style format name, and charSet is UTF-8.
        assertEquals("QR_CODE", result.getString("scanType"))
        assertEquals("UTF-8", result.getString("charSet"))

        // barCode narrows the search to bar formats, and a CODE_128 code comes back under that
        // name.
        val bar = scan(code("CODE128-42", BarcodeFormat.CODE_128), listOf("barCode"))
        assertEquals("CODE_128", bar.getString("scanType"))
        assertEquals("CODE128-42", bar.getString("result"))
    }

    @Test
    fun scanCodeLooksOnlyForTheRequestedKindAndFailsWithoutAPicture() {
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        // Asking for the other kind of code gives "no code found" even though the picture holds a
        // readable code.
        assertEquals("scanCode:fail no code found", scan(code("only qr", BarcodeFormat.QR_CODE), listOf("barCode")).getString("errMsg"))
        assertEquals("scanCode:fail no code found", scan(code("12345678", BarcodeFormat.CODE_128), listOf("qrCode")).getString("errMsg"))
        // RESULT_OK without a picture fails as a capture error, unlike the cancel below.
        assertEquals("scanCode:fail failed to capture image", scan(null).getString("errMsg"))
        assertEquals("scanCode:fail cancel", scan(null, resultCode = Activity.RESULT_CANCELED).getString("errMsg"))
    }

    @Test
    fun scanCodeWithoutCameraPermissionAsksAndFailsWhenDenied() {
        // The camera permission is not granted here, so the screen asks for it first.
        val id = screen.post("scanCode", JSONObject().put("onlyFromCamera", true))
        assertEquals(ScanAPIHandler.REQUEST_SCAN_CAMERA_PERMISSION, shadowOf(screen).lastRequestedPermission.requestCode)
        screen.answerPermissions(granted = false)
        assertEquals("scanCode:fail auth denied", screen.resultOf(id).getString("errMsg"))
    }
}
