/*
 * Checks the page's request call against a local HTTP server. Each test opens a mini program
 * screen through TestHost and posts request messages whose url points at that server. The server
 * answers fixed bodies for /json, /list and /lines. For any other path it echoes the method, the
 * Content-Type and the body it received, so a test can see how the request body was built. The
 * server starts when the test instance is built and is stopped after each test.
 */
package com.galrezo.miniprogram

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniProgramBridgeRequestTest {

    /**
     * Port 0 lets the system pick a free port, which base later reads back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Content-Type")} " +
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = when (exchange.requestURI.path) {
                "/json" -> """{"name":"xm","tags":[1]}"""
                "/list" -> "[1,2]"
                "/lines" -> "first\nsecond\n"
                else -> body
            }.toByteArray()
            exchange.responseHeaders.add("X-Served", "yes")
            // Only /missing gets a 404, and it still gets the echo body, so a test can check that
            // an error status keeps its data.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private val screen = TestHost().run { page("app", "pages/index/index"); launch().get() }
    private val base = "http://127.0.0.1:${server.address.port}"

    private fun request(path: String, options: JSONObject = JSONObject()) = screen.call("request", options.put("url", base + path))

    @Test
    fun requestParsesJsonAndReturnsStatusAndHeaders() {
        val result = request("/json")
        assertEquals("request:ok", result.getString("errMsg"))
        assertEquals(200, result.getInt("statusCode"))
        assertEquals("xm", result.getJSONObject("data").getString("name"))
        // The server sent X-Served, but the header name is expected back lowercased.
        assertEquals("yes", result.getJSONObject("header").getString("x-served"))
        assertEquals(2, request("/list").getJSONArray("data").length())
        assertEquals("first\nsecond\n", request("/lines").getString("data"))
        // dataType text keeps the JSON reply as the raw string instead of parsing it.
        assertEquals("""{"name":"xm","tags":[1]}""", request("/json", JSONObject().put("dataType", "text")).getString("data"))
    }

    @Test
    fun requestBodiesFollowTheContentType() {
        val data = JSONObject().put("q", "a b").put("n", 1)
        assertEquals("POST application/json {\"q\":\"a b\",\"n\":1}",
            request("/echo", JSONObject().put("method", "post").put("data", data)).getString("data"))
        val form = JSONObject().put("Content-Type", "application/x-www-form-urlencoded")
        // With a form Content-Type the same data goes out url-encoded: "a b" becomes a+b, giving
        // q=a+b&n=1.
        assertEquals("PUT application/x-www-form-urlencoded q=a+b&n=1",
            request("/echo", JSONObject().put("method", "PUT").put("data", data).put("header", form)).getString("data"))
        // A GET carries no body and no Content-Type, so the echo reads "GET null " followed by an
        // empty body.
        assertEquals("GET null ", request("/echo", JSONObject().put("data", data)).getString("data"))
    }

    @Test
    fun requestErrorsAreAnsweredAsFailOrStatus() {
        val missing = request("/missing")
        assertEquals("request:ok", missing.getString("errMsg"))
        assertEquals(404, missing.getInt("statusCode"))
        assertEquals("GET null ", missing.getString("data"))

        assertEquals("request:fail unsupported method: PATCH", request("/", JSONObject().put("method", "PATCH")).getString("errMsg"))
        assertEquals("request:fail url is required", screen.call("request").getString("errMsg"))
        // Stopping the server here makes the next connect fail; @After then stops it a second
        // time.
        server.stop(0)
        assertEquals("request:fail network error: connection refused", request("/json").getString("errMsg"))
    }
}
