/*
 * Checks chooseImage through a launched MiniProgramActivity: requests are posted like page calls,
 * the started activity is read from the Robolectric shadow, and its result is fed back with
 * receiveResult. The tests cover camera capture through the FileProvider, album picks limited by
 * count, and the denied, cancelled and unknown-source failures.
 */
package com.galrezo.miniprogram

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaAPIHandlerTest {

    private val host = TestHost()
    /**
     * Built once for each test instance, so every test gets its own screen for the "app" mini
     * program.
     */
    private val screen = host.run { page("app", "pages/index/index"); launch().get() }

    /**
     * count defaults to 9 and sizeType is always original, so each test varies only the source
     * and, where it needs to, the count.
     */
    private fun chooseImage(vararg sources: String, count: Int = 9) = screen.post("chooseImage", JSONObject()
        .put("count", count).put("sourceType", JSONArray(sources)).put("sizeType", JSONArray(listOf("original"))))

    @Test
    fun chooseImageFromTheCameraAnswersThePhotoItWroteThroughTheFileProvider() {
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        val id = chooseImage("camera")
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo URI comes from a FileProvider whose authority is the test app's package plus
        // ".miniprogram.fileprovider".
        assertEquals("cn.selbevo.putonghua.putonghua_test.miniprogram.fileprovider", output.authority)

        // The handler creates the target file before starting the camera, so exactly one file
        // already exists under cacheDir.
        val photo = File(screen.cacheDir, "miniprogram_images/app").listFiles()!!.single()
        assertEquals("/miniprogram_images/app/${photo.name}", output.path)
        // "jpeg-bytes" is 10 bytes, which is the size expected in tempFiles.
        photo.writeText("jpeg-bytes")
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)

        val result = screen.resultOf(id)
        assertEquals("chooseImage:ok", result.getString("errMsg"))
        assertEquals(photo.absolutePath, result.getJSONArray("tempFilePaths").getString(0))
        assertEquals(10, result.getJSONArray("tempFiles").getJSONObject(0).getInt("size"))
    }

    @Test
    fun chooseImageFromTheAlbumCopiesAtMostCountPicks() {
        // Three picks are offered with count 2, so only the first two should be copied and
        // answered.
        val picks = (1..3).map { n -> Uri.fromFile(File(screen.filesDir, "pick$n.jpg").apply { writeText("image $n") }) }
        val id = chooseImage("album", count = 2)
        val request = shadowOf(screen).nextStartedActivityForResult
        val picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val clip = ClipData.newRawUri("images", picks[0]).apply { addItem(ClipData.Item(picks[1])); addItem(ClipData.Item(picks[2])) }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        val paths = screen.resultOf(id).getJSONArray("tempFilePaths")
        assertEquals(2, paths.length())
        assertEquals("image 1", File(paths.getString(0)).readText())
        assertEquals("image 2", File(paths.getString(1)).readText())
    }

    @Test
    fun chooseImageFailsOnDeniedPermissionCancelAndAnUnknownSource() {
        // CAMERA is not granted yet, so the permission request is answered with a denial.
        val denied = chooseImage("camera")
        screen.answerPermissions(granted = false)
        assertEquals("chooseImage:fail auth denied", screen.resultOf(denied).getString("errMsg"))

        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        val cancelled = chooseImage("camera")
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("chooseImage:fail cancel", screen.resultOf(cancelled).getString("errMsg"))

        // "scanner" is neither album nor camera, so the call fails at once without starting any
        // activity.
        assertEquals("chooseImage:fail invalid sourceType", screen.resultOf(chooseImage("scanner")).getString("errMsg"))
    }
}
