/*
 * Drives the recorder and voice-playback calls of a mini program screen through posted bridge
 * messages. Robolectric shadows play the part of MediaRecorder, MediaPlayer and the permission
 * dialog. The recording tests first answer the microphone request, then walk through start, pause,
 * resume and stop, checking each errMsg against the state rules. The playback tests register media
 * info for a file in the screen's cache folder so ShadowMediaPlayer can prepare it. They then step
 * through pause, resume, seek and stop.
 */
package com.galrezo.miniprogram

import android.media.MediaRecorder
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RecorderAndAudioAPIHandlerTest {

    private val screen = TestHost().run { page("app", "pages/index/index"); launch().get() }

    private fun errMsg(method: String, data: JSONObject = JSONObject()) = screen.call(method, data).getString("errMsg")

    @Test
    fun startRecordAsksForTheMicrophoneAndRetriesOnceGranted() {
        // post is used instead of call because the answer only comes after the permission result.
        // resultOf collects that answer afterwards.
        val denied = screen.post("startRecord")
        assertEquals(RecorderAPIHandler.REQUEST_RECORD_PERMISSION, shadowOf(screen).lastRequestedPermission.requestCode)
        screen.answerPermissions(granted = false)
        assertEquals("startRecord:fail auth denied", screen.resultOf(denied).getString("errMsg"))

        // The first request was denied, so this start asks again, and answerPermissions below
        // grants it.
        val granted = screen.post("startRecord", JSONObject().put("format", "aac"))
        screen.answerPermissions(granted = true)
        assertEquals("startRecord:ok", screen.resultOf(granted).getString("errMsg"))
        assertEquals("startRecord:fail already recording", errMsg("startRecord"))
        assertEquals("pauseRecord:ok", errMsg("pauseRecord"))
        assertEquals("resumeRecord:ok", errMsg("resumeRecord"))
        // The reply to stopRecord is not checked; the two calls after it show that recording has
        // ended.
        screen.call("stopRecord")
        assertEquals("stopRecord:fail not recording", errMsg("stopRecord"))
        assertEquals("pauseRecord:fail not recording", errMsg("pauseRecord"))
    }

    @Test
    fun aWavRecordingStoppedAtItsMaximumDurationAnswersItsOwnCaller() {
        // Starting once with the permission granted and then stopping leaves the microphone
        // allowed, so the wav start below needs no permission round.
        screen.post("startRecord")
        screen.answerPermissions(granted = true)
        screen.call("stopRecord")
        val started = screen.post("startRecord", JSONObject().put("format", "wav").put("duration", 1000))
        assertEquals("startRecord:ok", screen.resultOf(started).getString("errMsg"))
        val handler = (shadowOf(screen.webView).getJavascriptInterface("AndroidBridge") as MiniProgramBridge).recorderAPIHandler
        // The private mediaRecorder field is read by reflection to reach its shadow.
        val recorder = RecorderAPIHandler::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(handler) as MediaRecorder
        // A wav request is expected to record as AAC ADTS, and the path it reports ends in .aac.
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, shadowOf(recorder).outputFormat)
        // Gives the output path a file with content before the stop is reported.
        File(shadowOf(recorder).outputPath).writeText("recorded")

        // Firing the max-duration event ends the recording. Its stopRecord result is expected
        // under the startRecord callback id.
        shadowOf(recorder).infoListener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        val stopped = screen.resultOf(started)
        assertEquals("stopRecord:ok", stopped.getString("errMsg"))
        assertTrue(stopped.getString("tempFilePath").endsWith(".aac"))
    }

    @Test
    fun playbackCanBePausedResumedAndStopped() {
        assertEquals("playVoice:fail filePath is required", errMsg("playVoice"))
        val file = File(screen.cacheDir, "voice.mp3").apply { writeText("audio") }
        assertEquals("playVoice:fail file not found", errMsg("playVoice", JSONObject().put("filePath", "${file.path}.none")))
        // MediaInfo(5000, 0) gives the file a 5000 ms duration and no preparation delay, so
        // playVoice can answer with the duration at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(5000, 0))

        val played = screen.call("playVoice", JSONObject().put("filePath", file.absolutePath))
        assertEquals("playVoice:ok", played.getString("errMsg"))
        assertEquals(5000, played.getInt("duration"))
        // Resume is only accepted from the paused state, so it fails while the audio is playing.
        assertEquals("resumeVoice:fail not paused", errMsg("resumeVoice"))
        assertEquals("pauseVoice:ok", errMsg("pauseVoice"))
        assertEquals(true, screen.call("getVoiceState").getBoolean("isPaused"))
        assertEquals("resumeVoice:ok", errMsg("resumeVoice"))
        // The seek answer reports currentTime equal to the requested position, 1200.
        assertEquals(1200, screen.call("seekVoice", JSONObject().put("position", 1200)).getInt("currentTime"))
        assertEquals(file.absolutePath, screen.call("getVoiceState").getString("filePath"))

        assertEquals("stopVoice:ok", errMsg("stopVoice"))
        // After a stop, the state reports an empty filePath instead of the old one.
        assertEquals("", screen.call("getVoiceState").getString("filePath"))
        assertEquals("pauseVoice:fail not playing", errMsg("pauseVoice"))
        assertEquals("seekVoice:fail no audio playing", errMsg("seekVoice"))
    }

    @Test
    fun playbackThatFailsToPrepareAnswersTheCaller() {
        val file = File(screen.cacheDir, "broken.mp3").apply { writeText("not audio") }
        // A preparation delay of -1 keeps the shadow player from finishing preparation on its own,
        // so the error fired below is the outcome.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(5000, -1))
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of the player that playVoice creates, so its error listener can be
        // fired.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }

        val played = screen.post("playVoice", JSONObject().put("filePath", file.absolutePath))
        // The error's what and extra values, 1 and -1004, are expected inside errMsg as "error 1,
        // -1004".
        player!!.invokeErrorListener(1, -1004)
        assertEquals("playVoice:fail error 1, -1004", screen.resultOf(played).getString("errMsg"))
    }
}
