/*
 * Bridges mini-program recording calls to MediaRecorder: handleAPI dispatches by method name, and
 * each call is answered with a JSON object whose errMsg ends in ok or fail. Only one recorder
 * exists at a time, and isRecording guards it. startRecord configures and starts the recorder.
 * stopRecordInternal, reached from stopRecord or from the max-duration event, stops it and reports
 * the file through onStopCallback. Without RECORD_AUDIO permission, startRecord parks its
 * callback, and the host activity must forward onRequestPermissionsResult so the call can be
 * retried. destroy stops any active recording and releases the recorder.
 */
package com.galrezo.miniprogram

import android.Manifest
import android.app.Activity
import android.media.MediaRecorder
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * 对标微信 RecorderManager 的录音 API 处理器
 *
 * 支持的方法：
 * - startRecord, stopRecord, pauseRecord, resumeRecord
 * - getRecorderManager
 *
 * @param activity 宿主 Activity
 * @param appId 小程序 ID
 */
class RecorderAPIHandler(
    private val activity: Activity,
    private val appId: String = "default"
) {
    companion object {
        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
         * that carry any other code.
         */
        const val REQUEST_RECORD_PERMISSION = 3001
    }

    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    private var currentRecordingPath: String? = null
    /**
     * Wall-clock start time in milliseconds; the stop path reports the current time minus this
     * value as the duration, so any time spent paused is included.
     */
    private var recordStartTime = 0L

    // 录音参数（默认值对齐微信）
    private var maxDuration = 60000  // 最大录音时长（毫秒）
    /**
     * These settings persist across recordings and are overwritten only when startRecord receives
     * non-null params, so a retry after a permission grant, which passes null, reuses the last
     * values.
     */
    private var sampleRate = 16000   // 采样率
    private var numberOfChannels = 1 // 声道数
    private var encodeBitRate = 48000 // 编码码率
    private var format = "mp3"       // 录音格式

    // 回调
    private var onStartCallback: ((JSONObject) -> Unit)? = null
    private var onStopCallback: ((JSONObject) -> Unit)? = null
    private var onErrorCallback: ((JSONObject) -> Unit)? = null

    // 权限请求等待期间的参数
    private var pendingCallback: ((JSONObject) -> Unit)? = null
    /**
     * Only "startRecord" is ever stored here; it names the action to rerun and is the prefix of
     * the denial errMsg.
     */
    private var pendingAction: String? = null

    fun handleAPI(method: String, params: JSONObject?, callback: (JSONObject) -> Unit) {
        // An unknown method is answered at once, e.g. "foo:fail not implemented".
        when (method) {
            "startRecord" -> startRecord(params, callback)
            "stopRecord" -> stopRecord(callback)
            "pauseRecord" -> pauseRecord(callback)
            "resumeRecord" -> resumeRecord(callback)
            "getRecorderManager" -> getRecorderManager(callback)
            else -> {
                callback(JSONObject().apply {
                    put("errMsg", "$method:fail not implemented")
                })
            }
        }
    }

    /**
     * 开始录音
     * 微信签名：wx.startRecord({ success, fail, complete })
     * 事件回调：onStart, onStop, onError
     */
    private fun startRecord(params: JSONObject?, callback: (JSONObject) -> Unit) {
        // 检查权限
        if (!hasRecordPermission()) {
            // The callback is parked and no result is sent yet; the result arrives once the host
            // forwards the permission outcome. A second call before that overwrites the parked
            // callback.
            pendingCallback = callback
            pendingAction = "startRecord"
            requestRecordPermission()
            return
        }

        if (isRecording) {
            callback(JSONObject().apply {
                put("errMsg", "startRecord:fail already recording")
            })
            return
        }

        // 解析录音参数
        if (params != null) {
            // Each missing key falls back to its default, e.g. params {"format":"aac"} gives 60000
            // ms, 16000 Hz, 1 channel and 48000 bps.
            maxDuration = params.optInt("duration", 60000)
            sampleRate = params.optInt("sampleRate", 16000)
            numberOfChannels = params.optInt("numberOfChannels", 1)
            encodeBitRate = params.optInt("encodeBitRate", 48000)
            format = params.optString("format", "mp3")
        }

        try {
            // 创建录音目录
            val recordDir = File(activity.cacheDir, "miniprogram/$appId/records")
            if (!recordDir.exists()) {
                recordDir.mkdirs()
            }

            // Any format other than aac or wav, including unknown strings, gets an .mp3 file name.
            // MediaRecorder cannot write WAV, so wav is recorded as AAC and named .aac.
            val extension = when (format) {
                "aac", "wav" -> "aac"
                else -> "mp3"
            }
            // Each recording gets a new random UUID file name under a per-appId folder in the
            // cache directory.
            currentRecordingPath = File(recordDir, "${UUID.randomUUID()}.$extension").absolutePath

            // 创建 MediaRecorder
            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(activity)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }

            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // parameters, then prepare before start. Calling these out of order throws
            // IllegalStateException.
            mediaRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)

                when (format) {
                    "aac", "wav" -> {
                        setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    }
                    else -> {
                        // This default branch writes AAC audio in an MPEG-4 container, while the
                        // file keeps the .mp3 extension chosen above.
                        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    }
                }

                setAudioSamplingRate(sampleRate)
                setAudioChannels(numberOfChannels)
                setAudioEncodingBitRate(encodeBitRate)
                setOutputFile(currentRecordingPath)
                setMaxDuration(maxDuration)

                // Reaching the limit set by setMaxDuration fires this event, which runs the same
                // stop path as stopRecord and reports through onStopCallback, which startRecord
                // points at its own caller.
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // 达到最大录音时长，自动停止
                        stopRecordInternal()
                    }
                }

                // After an error, the recorder is released and isRecording is cleared, so later
                // stop, pause and resume calls answer "not recording".
                setOnErrorListener { _, what, extra ->
                    val errorJson = JSONObject().apply {
                        put("errMsg", "startRecord:fail recorder error: $what, $extra")
                    }
                    onErrorCallback?.invoke(errorJson)
                    releaseRecorder()
                }

                prepare()
                start()
            }

            // Set only after start() succeeds; any exception above goes to the catch block, which
            // releases the partly built recorder and reports fail.
            isRecording = true
            recordStartTime = System.currentTimeMillis()
            onStartCallback = callback
            onStopCallback = callback

            // 立即通过 callback 返回成功
            callback(JSONObject().apply {
                put("errMsg", "startRecord:ok")
            })

        } catch (e: Exception) {
            Log.e("RecorderAPIHandler", "startRecord error: ${e.message}")
            releaseRecorder()
            callback(JSONObject().apply {
                put("errMsg", "startRecord:fail ${e.message}")
            })
        }
    }

    /**
     * 停止录音
     * 微信签名：wx.stopRecord()
     * 事件回调返回 { tempFilePath, duration }
     */
    private fun stopRecord(callback: (JSONObject) -> Unit) {
        if (!isRecording) {
            callback(JSONObject().apply {
                put("errMsg", "stopRecord:fail not recording")
            })
            return
        }

        // Stored because stopRecordInternal reports only through onStopCallback, so this is how
        // its result reaches the caller.
        onStopCallback = callback
        stopRecordInternal()
    }

    private fun stopRecordInternal() {
        try {
            mediaRecorder?.apply {
                // stop() throws when no valid data was recorded, e.g. when called right after
                // start; the catch block then reports fail with the exception message.
                stop()
                release()
            }
            mediaRecorder = null
            isRecording = false

            // e.g. started at 1000 and stopped at 4500 gives a duration of 3500 ms.
            val duration = System.currentTimeMillis() - recordStartTime
            val file = currentRecordingPath?.let { File(it) }

            if (file != null && file.exists()) {
                val result = JSONObject().apply {
                    put("errMsg", "stopRecord:ok")
                    put("tempFilePath", currentRecordingPath)
                    put("duration", duration)
                    put("fileSize", file.length())
                }
                onStopCallback?.invoke(result)
            } else {
                onStopCallback?.invoke(JSONObject().apply {
                    put("errMsg", "stopRecord:fail file not found")
                })
            }

        } catch (e: Exception) {
            Log.e("RecorderAPIHandler", "stopRecord error: ${e.message}")
            onStopCallback?.invoke(JSONObject().apply {
                put("errMsg", "stopRecord:fail ${e.message}")
            })
        } finally {
            // Runs on success too; the recorder is already null then, so this only resets the
            // flags. After an exception it also releases the recorder.
            releaseRecorder()
        }
    }

    /**
     * 暂停录音
     * 微信签名：wx.pauseRecord()
     */
    private fun pauseRecord(callback: (JSONObject) -> Unit) {
        if (!isRecording) {
            callback(JSONObject().apply {
                put("errMsg", "pauseRecord:fail not recording")
            })
            return
        }

        try {
            // MediaRecorder.pause and resume exist only from API 24. isRecording stays true while
            // paused, so stopRecord still works.
            mediaRecorder?.pause()
            callback(JSONObject().apply {
                put("errMsg", "pauseRecord:ok")
            })
        } catch (e: Exception) {
            callback(JSONObject().apply {
                put("errMsg", "pauseRecord:fail ${e.message}")
            })
        }
    }

    /**
     * 继续录音
     * 微信签名：wx.resumeRecord()
     */
    private fun resumeRecord(callback: (JSONObject) -> Unit) {
        if (!isRecording) {
            callback(JSONObject().apply {
                put("errMsg", "resumeRecord:fail not recording")
            })
            return
        }

        try {
            mediaRecorder?.resume()
            callback(JSONObject().apply {
                put("errMsg", "resumeRecord:ok")
            })
        } catch (e: Exception) {
            callback(JSONObject().apply {
                put("errMsg", "resumeRecord:fail ${e.message}")
            })
        }
    }

    /**
     * 获取录音管理器
     * 微信签名：wx.getRecorderManager()
     * 返回支持的录音格式、采样率和声道数
     */
    private fun getRecorderManager(callback: (JSONObject) -> Unit) {
        // A fixed answer; it does not query the device or the current recorder settings.
        val result = JSONObject().apply {
            put("errMsg", "getRecorderManager:ok")
            // 支持的录音格式
            put("format", JSONArray(listOf("aac", "mp3")))
            // 支持的采样率
            put("sampleRate", JSONArray(listOf(8000, 16000, 44100)))
            // 支持的声道数
            put("numberOfChannels", JSONArray(listOf(1, 2)))
        }
        callback(result)
    }

    // ==================== 权限处理 ====================

    private fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
               android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    private fun requestRecordPermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_RECORD_PERMISSION
        )
    }

    /**
     * 处理 Activity 权限回调
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_RECORD_PERMISSION) {
            // Only the first result is checked because exactly one permission is requested.
            val granted = grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (granted) {
                if (pendingAction == "startRecord") {
                    // Retries with null params, so the previous or default settings apply, and the
                    // retry answers the parked callback directly.
                    pendingCallback?.let { startRecord(null, it) }
                }
            } else {
                pendingCallback?.let {
                    it(JSONObject().apply {
                        // e.g. "startRecord:fail auth denied".
                        put("errMsg", "${pendingAction}:fail auth denied")
                    })
                }
            }
            // Cleared in both outcomes, so a later result with the same code finds nothing to
            // retry.
            pendingCallback = null
            pendingAction = null
        }
    }

    // ==================== 资源清理 ====================

    private fun releaseRecorder() {
        try {
            // Errors from release() are swallowed so that the field resets below always run.
            mediaRecorder?.release()
        } catch (e: Exception) {
            // ignore
        }
        mediaRecorder = null
        isRecording = false
    }

    fun destroy() {
        if (isRecording) {
            // stop is tried only while recording, and its failure is ignored because
            // releaseRecorder follows in every case.
            try { mediaRecorder?.stop() } catch (_: Exception) {}
        }
        releaseRecorder()
    }
}
