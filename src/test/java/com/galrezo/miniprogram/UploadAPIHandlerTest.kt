/*
 * Tests uploadFile against a local HTTP server. Its /upload context records the Content-Type, the
 * X-Token header and the body it receives, then answers 201 with "stored". The first test checks
 * the exact multipart body. The second checks the failures for a missing name, a missing file and
 * a stopped server.
 */
package com.galrezo.miniprogram

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadAPIHandlerTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * These fields are written by the server's handler and read by the test once the upload call
     * has answered.
     */
    private var received = ""
    private var contentType = ""
    private var token = ""

    /**
     * Properties and this block run in the order written, so the server is listening before the
     * screen below is launched.
     */
    init {
        server.createContext("/upload") { exchange ->
            contentType = exchange.requestHeaders.getFirst("Content-Type")
            token = exchange.requestHeaders.getFirst("X-Token") ?: ""
            received = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = "stored".toByteArray()
            exchange.sendResponseHeaders(201, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private val host = TestHost()
    private val screen = host.run { page("app", "pages/index/index"); launch().get() }
    private val url = "http://127.0.0.1:${server.address.port}/upload"

    @Test
    fun uploadFilePostsTheFormFieldsAndTheFileAsMultipart() {
        val file = File(screen.cacheDir, "voice.mp3").apply { writeText("audio-bytes") }
        val result = screen.call("uploadFile", JSONObject().put("url", url).put("filePath", file.absolutePath)
            .put("name", "file").put("header", JSONObject().put("X-Token", "abc"))
            .put("formData", JSONObject().put("user", "xm")))

        assertEquals("uploadFile:ok", result.getString("errMsg"))
        assertEquals(201, result.getInt("statusCode"))
        assertEquals("stored", result.getString("data"))
        assertEquals("abc", token)
        // The boundary is read back from the received header, since the upload code chooses it.
        val boundary = contentType.substringAfter("multipart/form-data; boundary=")
        // The form fields come first, then the file part under the given name with the file's base
        // name, then the closing --boundary--. Every line ends in CRLF.
        assertEquals(
            "--$boundary\r\nContent-Disposition: form-data; name=\"user\"\r\n\r\nxm\r\n" +
                "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.mp3\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\naudio-bytes\r\n--$boundary--\r\n",
            received
        )
    }

    @Test
    fun uploadFileFailsOnMissingParamsAMissingFileAndANetworkError() {
        val file = File(screen.cacheDir, "a.jpg").apply { writeText("x") }
        assertEquals("uploadFile:fail name is required",
            screen.call("uploadFile", JSONObject().put("url", url).put("filePath", file.absolutePath)).getString("errMsg"))
        assertEquals("uploadFile:fail file not found",
            screen.call("uploadFile", JSONObject().put("url", url).put("filePath", "${file.path}.none").put("name", "f")).getString("errMsg"))
        server.stop(0)
        // The server is stopped, and only the "uploadFile:fail " prefix is asserted for the
        // network error.
        assertTrue(screen.call("uploadFile", JSONObject().put("url", url).put("filePath", file.absolutePath).put("name", "f"))
            .getString("errMsg").startsWith("uploadFile:fail "))
    }
}
