/*
 * Serves the uploadFile mini-program API: on a background thread it POSTs one local file as
 * multipart/form-data with HttpURLConnection, form fields first and the file under the given name,
 * and answers with the status code and the response body as text. The callback runs on that worker
 * thread.
 */
package com.galrezo.miniprogram

import android.app.Activity
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

class UploadAPIHandler(
    private val activity: Activity,
    private val appId: String
) {
    companion object {
        private const val TAG = "UploadAPIHandler"
        private const val TIMEOUT = 30000
    }

    /**
     * Only uploadFile is served; any other method name is answered at once with "<method>:fail not
     * implemented".
     */
    fun handleAPI(method: String, params: JSONObject?, callback: (JSONObject) -> Unit) {
        when (method) {
            "uploadFile" -> uploadFile(params, callback)
            else -> callback(JSONObject().put("errMsg", "$method:fail not implemented"))
        }
    }

    /**
     * Validation runs on the caller's thread, so early failures call back right away; only the
     * network work and its answer happen on the worker thread.
     */
    private fun uploadFile(params: JSONObject?, callback: (JSONObject) -> Unit) {
        val url = params?.optString("url").orEmpty()
        val filePath = params?.optString("filePath").orEmpty()
        val name = params?.optString("name").orEmpty()
        // Fields are checked in the order url, filePath, name, and only the first empty one is
        // reported. With null params all three are empty, so the answer is "uploadFile:fail url is
        // required".
        val missing = listOf("url" to url, "filePath" to filePath, "name" to name).firstOrNull { it.second.isEmpty() }
        if (missing != null) {
            callback(JSONObject().put("errMsg", "uploadFile:fail ${missing.first} is required"))
            return
        }
        val file = File(filePath)
        if (!file.isFile) {
            callback(JSONObject().put("errMsg", "uploadFile:fail file not found"))
            return
        }
        val header = params?.optJSONObject("header")
        val formData = params?.optJSONObject("formData")

        thread {
            var connection: HttpURLConnection? = null
            val result = try {
                // A new random boundary is made for each request, so it is unlikely to appear
                // inside the form values or the file.
                val boundary = "----MiniProgram" + UUID.randomUUID().toString().replace("-", "")
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT
                connection.readTimeout = TIMEOUT
                connection.doOutput = true
                header?.keys()?.forEach { connection.setRequestProperty(it, header.optString(it)) }
                // Set after the custom headers, so a Content-Type passed in header is replaced by
                // the multipart one with this boundary.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                connection.outputStream.use { out ->
                    formData?.keys()?.forEach { key ->
                        out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n" +
                            "${formData.optString(key)}\r\n").toByteArray())
                    }
                    out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; " +
                        "filename=\"${file.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n").toByteArray())
                    file.inputStream().use { it.copyTo(out) }
                    out.write("\r\n--$boundary--\r\n".toByteArray())
                }

                val statusCode = connection.responseCode
                // For codes 400 and above the body comes from errorStream; when that stream is
                // null, data is an empty string.
                val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
                JSONObject().apply {
                    put("statusCode", statusCode)
                    put("data", stream?.bufferedReader()?.use { it.readText() } ?: "")
                    put("errMsg", "uploadFile:ok")
                }
            } catch (e: Exception) {
                Log.e(TAG, "uploadFile failed: ${e.message}")
                JSONObject().put("errMsg", "uploadFile:fail ${e.message}")
            } finally {
                // Runs whether the upload succeeded or threw, so the connection is closed before
                // the callback runs.
                connection?.disconnect()
            }
            callback(result)
        }
    }
}
