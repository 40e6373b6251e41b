/*
 * Plays one local audio file at a time through Android's MediaPlayer, chosen by the string method
 * name passed to handleAPI, and reports each outcome as a JSONObject whose errMsg reads
 * "<method>:ok" or "<method>:fail ...". playVoice replaces any existing player and prepares the
 * new one asynchronously. Pause, resume, seek and state queries then act on that same player,
 * while stopVoice and destroy release it and reset it to null. The isPaused flag and
 * currentFilePath sit beside the player and are read by resumeVoice and getVoiceState. A failed
 * preparation answers the caller's callback; later end and error events go to onEndedCallback and
 * onErrorCallback when they are set.
 */
package com.galrezo.miniprogram

import android.app.Activity
import android.media.MediaPlayer
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Audio API 处理器
 *
 * 提供小程序音频 API 接口：
 * - playVoice / pauseVoice / stopVoice / resumeVoice / seekVoice
 * - getVoiceState
 */
class AudioAPIHandler(
    private val activity: Activity,
    private val appId: String = "default"
) {

    /**
     * Holds at most one player. Null means nothing is loaded, which pause, resume and seek treat
     * as a failure and getVoiceState reports as zeros.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var currentFilePath: String? = null
    /**
     * Set only by a successful pauseVoice and required by resumeVoice. It is needed because
     * MediaPlayer.isPlaying is false both when paused and when playback has finished.
     */
    private var isPaused: Boolean = false

    // 回调
    private var onPlayCallback: ((JSONObject) -> Unit)? = null
    /**
     * Runs on the UI thread when playback completes; while null the end event is dropped.
     */
    private var onEndedCallback: ((JSONObject) -> Unit)? = null
    /**
     * Runs on the UI thread with MediaPlayer's what and extra codes for errors after preparation;
     * while null such an error is dropped.
     */
    private var onErrorCallback: ((JSONObject) -> Unit)? = null

    /**
     * An unknown name gets a failure result rather than an exception; for example, "foo" yields
     * errMsg "foo:fail not implemented".
     */
    fun handleAPI(method: String, params: JSONObject?, callback: (JSONObject) -> Unit) {
        when (method) {
            "playVoice" -> playVoice(params, callback)
            "pauseVoice" -> pauseVoice(callback)
            "stopVoice" -> stopVoice(callback)
            "resumeVoice" -> resumeVoice(callback)
            "seekVoice" -> seekVoice(params, callback)
            "getVoiceState" -> getVoiceState(callback)
            else -> {
                val fail = JSONObject()
                fail.put("errMsg", "$method:fail not implemented")
                callback(fail)
            }
        }
    }

    /**
     * Validation failures answer synchronously, but success or a failed preparation is only
     * reported later from the prepared or error listener, on the UI thread.
     */
    private fun playVoice(params: JSONObject?, callback: (JSONObject) -> Unit) {
        val filePath = params?.optString("filePath")

        // Null params gives a null path and a missing key gives "" from optString, so both end
        // here.
        if (filePath.isNullOrEmpty()) {
            val fail = JSONObject()
            fail.put("errMsg", "playVoice:fail filePath is required")
            callback(fail)
            return
        }

        // 检查文件是否存在
        val file = File(filePath)
        // Checked before the old player is stopped, so a bad path leaves the current playback
        // running.
        if (!file.exists()) {
            val fail = JSONObject()
            fail.put("errMsg", "playVoice:fail file not found")
            callback(fail)
            return
        }

        try {
            // 停止之前的播放
            stopMediaPlayer()

            currentFilePath = filePath
            var prepared = false

            mediaPlayer = MediaPlayer().apply {
                setDataSource(filePath)
                // Runs once preparation finishes. It starts playback and reports the duration in
                // milliseconds, as MediaPlayer returns it.
                setOnPreparedListener { mp ->
                    prepared = true
                    mp.start()
                    isPaused = false
                    activity.runOnUiThread {
                        val success = JSONObject()
                        success.put("errMsg", "playVoice:ok")
                        success.put("duration", mp.duration)
                        callback(success)
                    }
                }
                // Clears isPaused so that resumeVoice fails after playback has ended.
                setOnCompletionListener {
                    activity.runOnUiThread {
                        onEndedCallback?.invoke(JSONObject().apply {
                            put("errMsg", "playVoice:ended")
                        })
                    }
                    isPaused = false
                }
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener afterwards. Before preparation ends the caller is answered.
                setOnErrorListener { _, what, extra ->
                    activity.runOnUiThread {
                        val error = JSONObject().apply {
                            put("errMsg", "playVoice:fail error $what, $extra")
                        }
                        if (prepared) onErrorCallback?.invoke(error) else callback(error)
                    }
                    true
                }
                // Returns at once. If preparation fails, the error listener answers the caller.
                prepareAsync()
            }
        } catch (e: Exception) {
            // Catches synchronous failures such as setDataSource rejecting the path.
            Log.e("AudioAPIHandler", "playVoice error: ${e.message}")
            val fail = JSONObject()
            fail.put("errMsg", "playVoice:fail ${e.message}")
            callback(fail)
        }
    }

    /**
     * Succeeds only while audio is actually playing and reports the position reached, in
     * milliseconds.
     */
    private fun pauseVoice(callback: (JSONObject) -> Unit) {
        try {
            mediaPlayer?.let { mp ->
                if (mp.isPlaying) {
                    mp.pause()
                    isPaused = true

                    val success = JSONObject()
                    success.put("errMsg", "pauseVoice:ok")
                    success.put("currentTime", mp.currentPosition)
                    callback(success)
                } else {
                    val fail = JSONObject()
                    fail.put("errMsg", "pauseVoice:fail not playing")
                    callback(fail)
                }
            } ?: run {
                val fail = JSONObject()
                fail.put("errMsg", "pauseVoice:fail not playing")
                callback(fail)
            }
        } catch (e: Exception) {
            val fail = JSONObject()
            fail.put("errMsg", "pauseVoice:fail ${e.message}")
            callback(fail)
        }
    }

    private fun stopVoice(callback: (JSONObject) -> Unit) {
        try {
            stopMediaPlayer()
            isPaused = false

            val success = JSONObject()
            success.put("errMsg", "stopVoice:ok")
            callback(success)
        } catch (e: Exception) {
            val fail = JSONObject()
            fail.put("errMsg", "stopVoice:fail ${e.message}")
            callback(fail)
        }
    }

    /**
     * Relies on isPaused rather than isPlaying, so it only resumes after pauseVoice and not after
     * playback has ended.
     */
    private fun resumeVoice(callback: (JSONObject) -> Unit) {
        try {
            mediaPlayer?.let { mp ->
                if (isPaused) {
                    mp.start()
                    isPaused = false

                    val success = JSONObject()
                    success.put("errMsg", "resumeVoice:ok")
                    callback(success)
                } else {
                    val fail = JSONObject()
                    fail.put("errMsg", "resumeVoice:fail not paused")
                    callback(fail)
                }
            } ?: run {
                val fail = JSONObject()
                fail.put("errMsg", "resumeVoice:fail not paused")
                callback(fail)
            }
        } catch (e: Exception) {
            val fail = JSONObject()
            fail.put("errMsg", "resumeVoice:fail ${e.message}")
            callback(fail)
        }
    }

    private fun seekVoice(params: JSONObject?, callback: (JSONObject) -> Unit) {
        // A missing position or null params seeks to 0. The value is passed to seekTo as given.
        val position = params?.optInt("position", 0) ?: 0

        try {
            mediaPlayer?.let { mp ->
                mp.seekTo(position)

                val success = JSONObject()
                success.put("errMsg", "seekVoice:ok")
                // Echoes the requested position, not the position the player actually reached.
                success.put("currentTime", position)
                callback(success)
            } ?: run {
                val fail = JSONObject()
                fail.put("errMsg", "seekVoice:fail no audio playing")
                callback(fail)
            }
        } catch (e: Exception) {
            val fail = JSONObject()
            fail.put("errMsg", "seekVoice:fail ${e.message}")
            callback(fail)
        }
    }

    private fun getVoiceState(callback: (JSONObject) -> Unit) {
        try {
            // The local copy lets the null check smart-cast the player.
            val mp = mediaPlayer
            if (mp != null) {
                val state = JSONObject()
                state.put("errMsg", "getVoiceState:ok")
                state.put("isPlaying", mp.isPlaying)
                state.put("isPaused", isPaused)
                state.put("currentTime", mp.currentPosition)
                state.put("duration", mp.duration)
                state.put("filePath", currentFilePath ?: "")
                callback(state)
            } else {
                // With no player, the same keys are returned with zero or empty values, so callers
                // can read one shape.
                val state = JSONObject()
                state.put("errMsg", "getVoiceState:ok")
                state.put("isPlaying", false)
                state.put("isPaused", false)
                state.put("currentTime", 0)
                state.put("duration", 0)
                state.put("filePath", "")
                callback(state)
            }
        } catch (e: Exception) {
            val fail = JSONObject()
            fail.put("errMsg", "getVoiceState:fail ${e.message}")
            callback(fail)
        }
    }

    /**
     * Exceptions from stop or release are swallowed and mediaPlayer is still cleared, so later
     * calls see no player.
     */
    private fun stopMediaPlayer() {
        try {
            mediaPlayer?.let { mp ->
                if (mp.isPlaying) {
                    mp.stop()
                }
                mp.release()
            }
        } catch (e: Exception) {
            // 忽略
        }
        mediaPlayer = null
    }

    /**
     * Releases the player. A later playVoice call can create a new one.
     */
    fun destroy() {
        stopMediaPlayer()
    }
}
