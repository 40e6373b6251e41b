/*
 * Connects a WebView-hosted mini program to native code. Page scripts send JSON messages to the
 * object registered as AndroidBridge, postMessage routes them by type, and handleNativeCall routes
 * API calls by method name, either to inline handlers or to per-feature API handler objects.
 * Results go back through sendCallback, and for many APIs also through sendCompleteCallback; both
 * build a JSBridge call keyed by the caller's callbackId and hand it to the activity to evaluate.
 * Navigation calls share pageStack, a list of page paths whose last entry is the visible page, and
 * they load HTML on worker threads before swapping WebView content on the UI thread.
 */
package com.galrezo.miniprogram

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 小程序 JS Bridge
 *
 * 处理 WebView 与 Native 之间的双向通信:
 * - JS -> Native: 通过 @JavascriptInterface
 * - Native -> JS: 通过 evaluateJavascript
 */
class MiniProgramBridge(
    private val activity: MiniProgramActivity,
    private val webView: WebView,
    // 小程序 appId，传给各 API handler
    private val appId: String = "default"
) {

    companion object {
        /**
         * Milliseconds, since it is passed to HttpURLConnection's connectTimeout and readTimeout.
         * It is used only when the request omits timeout, and it applies to connecting and to each
         * read separately, so a slow request can take longer than this in total.
         */
        private const val DEFAULT_TIMEOUT = 30000
    }

    /**
     * Paths of the open pages, root first and top last; navigation methods push, pop, replace or
     * reset it and report its size to the activity. Each single list call is synchronized, but a
     * sequence such as a size check followed by removeAt is not locked as one step, and worker
     * threads from navigation calls also touch the list.
     */
    private val pageStack = java.util.Collections.synchronizedList(mutableListOf<String>())

    // Storage API handler (延迟初始化，使用 applicationContext)
    private val storageAPIHandler: StorageAPIHandler by lazy {
        // Built on the first storage call and bound to the application context and this bridge's
        // appId rather than to the activity itself.
        StorageAPIHandler(activity.applicationContext, appId)
    }

    // Recorder API handler (延迟初始化)
    internal val recorderAPIHandler: RecorderAPIHandler by lazy {
        // Created on the first recorder call; internal visibility lets other code in the module
        // reach this same instance.
        RecorderAPIHandler(activity, appId)
    }

    // Upload API handler (延迟初始化)
    private val uploadAPIHandler: UploadAPIHandler by lazy {
        // Created on the first uploadFile call and then reused for every later upload through this
        // bridge.
        UploadAPIHandler(activity, appId)
    }

    // Audio API handler (延迟初始化)
    internal val audioAPIHandler: AudioAPIHandler by lazy {
        // Created on the first playback call; like the recorder handler, it is internal, so module
        // code can share this instance.
        AudioAPIHandler(activity, appId)
    }

    init {
        // Exposes postMessage to page scripts as AndroidBridge.postMessage. WebView makes an added
        // interface visible only from the next page load on, so registration has to come before
        // content is loaded; every navigation below reloads through loadDataWithBaseURL.
        webView.addJavascriptInterface(this, "AndroidBridge")
    }

    /**
     * 优先使用 activity 的共享 MediaAPIHandler，没有时新建
     */
    private val mediaAPIHandler: MediaAPIHandler
        get() = activity.mediaAPIHandler ?: MediaAPIHandler(activity, appId)

    /**
     * 优先使用 activity 的共享 LocationAPIHandler，没有时新建
     */
    private val locationAPIHandler: LocationAPIHandler
        get() = activity.locationAPIHandler ?: LocationAPIHandler(activity, appId)

    /**
     * 优先使用 activity 的共享 ScanAPIHandler，没有时新建
     */
    private val scanAPIHandler: ScanAPIHandler
        get() = activity.scanAPIHandler ?: ScanAPIHandler(activity, appId)

    /**
     * JS 调用 Native 的入口
     *
     * @param message JSON 格式: { type, method, data, callbackId }
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        // Runs on the WebView's JavaScript bridge thread, not the UI thread. Malformed JSON and
        // exceptions thrown synchronously by handlers are logged here and never reach JavaScript;
        // work done later on worker threads is outside this try.
        try {
            val json = JSONObject(message)
            val type = json.optString("type")
            val callbackId = json.optString("callbackId")
            val method = json.optString("method")
            val data = json.optJSONObject("data")

            // optString yields an empty string for a missing key, and optJSONObject yields null
            // when data is absent or not an object. A missing or unknown type therefore falls
            // through every branch, and the message is dropped without a reply.
            when (type) {
                "invokeNative" -> handleNativeCall(method, data, callbackId)
                "setData" -> handleSetData(data)
                "pageStackDepthChange" -> handlePageStackDepthChange(data)
                "log" -> handleLog(data)
            }
        } catch (e: Exception) {
            // No callback is sent on this path, so a JavaScript caller waiting on its callbackId
            // gets no reply.
            Log.e("MiniProgramBridge", "处理消息失败: $e")
        }
    }

    /**
     * 处理页面栈深度变更通知
     */
    private fun handlePageStackDepthChange(data: JSONObject?) {
        // Depth falls back to 1 when data is null or has no depth. The value from JavaScript is
        // passed to the activity on the bridge thread without being checked against pageStack.
        val depth = data?.optInt("depth", 1) ?: 1
        activity.updatePageStackDepth(depth)
    }

    /**
     * 初始化页面栈
     */
    fun initPageStack(initialPage: String) {
        // Navigation treats the first entry as the root, so this should run before the page sends
        // navigation calls; otherwise navigateTo starts from an empty list.
        pageStack.clear()
        pageStack.add(initialPage)
        // Called directly on the caller's thread, unlike updatePageStackUI, which posts the same
        // update to the UI thread.
        activity.updatePageStackDepth(pageStack.size)
    }

    /**
     * 在 UI 线程上把当前页面栈深度通知给 activity
     */
    private fun updatePageStackUI() {
        // The size is read when the posted block runs, not when it is posted, so the activity gets
        // the depth as it is at that moment.
        activity.runOnUiThread {
            activity.updatePageStackDepth(pageStack.size)
        }
    }

    /**
     * 处理 Native API 调用
     */
    private fun handleNativeCall(method: String, data: JSONObject?, callbackId: String) {
        // Each branch either replies inline or delegates. Handler results are forwarded first as
        // onCallback and then as onComplete; the inline branches for toasts, titles, navigation
        // and user info send only onCallback.
        when (method) {
            "showToast" -> {
                // The empty-string fallback applies only when data itself is null. A data object
                // without a title also gives an empty string, because optString returns one for a
                // missing key.
                val title = data?.optString("title") ?: ""
                activity.showToast(title)
                sendCallback(callbackId, JSONObject().put("errMsg", "showToast:ok"))
            }
            "showLoading" -> {
                // The default loading text is used only when data is null; for example, {} gives
                // an empty title. Loading is shown as a toast, and hideLoading below only
                // acknowledges the call.
                val title = data?.optString("title") ?: "加载中..."
                activity.showToast(title)
                sendCallback(callbackId, JSONObject().put("errMsg", "showLoading:ok"))
            }
            "hideLoading" -> {
                sendCallback(callbackId, JSONObject().put("errMsg", "hideLoading:ok"))
            }
            "setNavigationBarTitle" -> {
                val title = data?.optString("title") ?: ""
                activity.setTitle(title)
                sendCallback(callbackId, JSONObject().put("errMsg", "setNavigationBarTitle:ok"))
            }
            "navigateTo" -> {
                val url = data?.optString("url") ?: ""
                Log.d("MiniProgramBridge", "navigateTo: $url")
                handleNavigateTo(url, callbackId)
            }
            "navigateBack" -> {
                val delta = data?.optInt("delta", 1) ?: 1
                Log.d("MiniProgramBridge", "navigateBack: delta=$delta")
                handleNavigateBack(delta, callbackId)
            }
            "redirectTo" -> {
                val url = data?.optString("url") ?: ""
                Log.d("MiniProgramBridge", "redirectTo: $url")
                handleRedirectTo(url, callbackId)
            }
            "reLaunch" -> {
                val url = data?.optString("url") ?: ""
                Log.d("MiniProgramBridge", "reLaunch: $url")
                handleReLaunch(url, callbackId)
            }
            "login" -> {
                handleLogin(callbackId)
            }
            "checkSession" -> {
                handleCheckSession(callbackId)
            }
            "getUserInfo" -> {
                handleGetUserInfo(callbackId)
            }
            "getUserProfile" -> {
                handleGetUserProfile(data, callbackId)
            }
            "request" -> {
                handleRequest(data, callbackId)
            }
            // Storage API
            "setStorage", "getStorage", "removeStorage", "getStorageInfo", "clearStorage" -> {
                // All five storage method names go to one handler, which receives the method
                // string and picks the operation; the lambda forwards whatever result the handler
                // reports, whenever it reports it.
                storageAPIHandler.handleAPI(method, data) { result ->
                    sendCallback(callbackId, result)
                    sendCompleteCallback(callbackId, result)
                }
            }
            // Recorder API
            "getRecorderManager", "startRecord", "stopRecord", "pauseRecord", "resumeRecord" -> {
                recorderAPIHandler.handleAPI(method, data) { result ->
                    sendCallback(callbackId, result)
                    sendCompleteCallback(callbackId, result)
                }
            }
            // Media API
            "chooseImage" -> {
                // Uses the activity's shared media handler when there is one. Otherwise the getter
                // builds a new handler on every access, so nothing carries over between calls in
                // that case.
                mediaAPIHandler.handleAPI(method, data) { result ->
                    sendCallback(callbackId, result)
                    sendCompleteCallback(callbackId, result)
                }
            }
            // Scan API
            "scanCode" -> {
                scanAPIHandler.handleAPI(method, data) { result ->
                    sendCallback(callbackId, result)
                    sendCompleteCallback(callbackId, result)
                }
            }
            // Location API，统一由 LocationAPIHandler 处理
            "getLocation" -> {
                // Same sharing rule as chooseImage: the activity's location handler if present,
                // else a fresh one per call.
                locationAPIHandler.handleAPI(method, data) { result ->
                    sendCallback(callbackId, result)
                    sendCompleteCallback(callbackId, result)
                }
            }
            // Upload API
            "uploadFile" -> {
                uploadAPIHandler.handleAPI(method, data) { result ->
                    sendCallback(callbackId, result)
                    sendCompleteCallback(callbackId, result)
                }
            }
            // Audio Playback API
            "playVoice", "pauseVoice", "stopVoice", "seekVoice", "getVoiceState", "resumeVoice" -> {
                // All six playback method names share the one lazily created audio handler, so a
                // single instance serves them across calls.
                audioAPIHandler.handleAPI(method, data) { result ->
                    sendCallback(callbackId, result)
                    sendCompleteCallback(callbackId, result)
                }
            }
            else -> {
                // Unknown methods get a fail errMsg through onCallback only; no onComplete is sent
                // for them.
                Log.w("MiniProgramBridge", "未实现的方法: $method")
                val errorResult = JSONObject().put("errMsg", "$method:fail not implemented")
                sendCallback(callbackId, errorResult)
            }
        }
    }

    /**
     * 处理 HTTP 请求 (使用 HttpURLConnection)
     *
     * Supports: GET, POST, PUT, DELETE, HEAD, OPTIONS
     * Handles: headers, timeout, data serialization (JSON/form-urlencoded)
     * Returns: StatusCode for all HTTP responses
     */
    private fun handleRequest(data: JSONObject?, callbackId: String) {
        // Parameter checks run on the bridge thread and answer at once with both callbacks; only a
        // request that passes them starts a thread.
        if (data == null) {
            val errorResult = JSONObject()
                .put("errMsg", "request:fail invalid params")
            sendCallback(callbackId, errorResult)
            sendCompleteCallback(callbackId, errorResult)
            return
        }

        // optString gives an empty string for a missing url, so this check catches both a missing
        // and an empty value.
        val url = data.optString("url")
        if (url.isNullOrEmpty()) {
            val errorResult = JSONObject()
                .put("errMsg", "request:fail url is required")
            sendCallback(callbackId, errorResult)
            sendCompleteCallback(callbackId, errorResult)
            return
        }

        // The method is upper-cased before the check, so "post" is accepted as POST. A method
        // outside the six listed fails without any network call.
        val method = data.optString("method", "GET").uppercase()
        // opt returns the raw value, which can be a String, JSONObject, JSONArray, number or
        // boolean; the body encoding below depends on its runtime type.
        val postData = data.opt("data")
        val headers = data.optJSONObject("header")
        // A caller timeout in milliseconds replaces DEFAULT_TIMEOUT for both connect and read; a
        // value that is not numeric falls back to the default.
        val timeout = data.optInt("timeout", DEFAULT_TIMEOUT)
        // Only the exact value json enables parsing of the body; any other dataType returns the
        // body as text.
        val dataType = data.optString("dataType", "json")

        // Validate supported HTTP methods
        val supportedMethods = listOf("GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS")
        if (method !in supportedMethods) {
            val errorResult = JSONObject()
                .put("errMsg", "request:fail unsupported method: $method")
            sendCallback(callbackId, errorResult)
            sendCompleteCallback(callbackId, errorResult)
            return
        }

        // Each request gets its own new thread; the bridge thread returns at once, and both
        // callbacks are sent from this thread.
        thread {
            var connection: HttpURLConnection? = null
            var result: JSONObject? = null

            try {
                // A malformed url raises MalformedURLException, which is an IOException, so it is
                // reported as a network error. A scheme whose connection is not an
                // HttpURLConnection fails the cast and lands in the generic catch.
                val urlConnection = URL(url).openConnection() as HttpURLConnection
                // Kept in the outer variable so finally can disconnect even when a later step
                // throws.
                connection = urlConnection
                urlConnection.requestMethod = method
                urlConnection.connectTimeout = timeout
                urlConnection.readTimeout = timeout
                // Set before the caller's headers are copied, so a caller-supplied Accept replaces
                // it.
                urlConnection.setRequestProperty("Accept", "*/*")

                // Set headers
                headers?.let { headerJson ->
                    headerJson.keys().forEach { key ->
                        urlConnection.setRequestProperty(key, headerJson.optString(key))
                    }
                }

                // Handle POST/PUT data
                if ((method == "POST" || method == "PUT") && postData != null) {
                    // Only POST and PUT with non-null data write a body; data passed with GET,
                    // DELETE or the other methods is ignored.
                    urlConnection.doOutput = true

                    // Determine Content-Type: custom header takes precedence, JSON by default
                    val contentType = headers?.optString("Content-Type")?.takeIf { it.isNotEmpty() }
                        ?: headers?.optString("content-type")?.takeIf { it.isNotEmpty() }
                        ?: "application/json"

                    // The caller's headers, including any Content-Type, were already copied above,
                    // so the default is added only when neither spelling was given.
                    if (headers?.has("Content-Type") != true && headers?.has("content-type") != true) {
                        urlConnection.setRequestProperty("Content-Type", contentType)
                    }

                    // Picks the encoding from the data's type and the content type. A String is
                    // sent unchanged whatever the header says, so pre-encoded form bodies pass
                    // through as they are.
                    val bodyBytes = when {
                        postData is String -> {
                            // String: send as-is (common for pre-formatted form data)
                            postData.toByteArray(Charsets.UTF_8)
                        }
                        // Objects, arrays and other values are written as their JSON text; for
                        // example, {"a":1} is sent as the bytes of {"a":1}.
                        contentType.contains("application/json") -> {
                            postData.toString().toByteArray(Charsets.UTF_8)
                        }
                        // Each key-value pair is URL-encoded and joined with &, in the
                        // JSONObject's key order. For {"q":"a b","n":2}, the body is q=a+b&n=2,
                        // since URLEncoder writes a space as +; nested values are encoded as their
                        // JSON text.
                        contentType.contains("application/x-www-form-urlencoded") &&
                        postData is JSONObject -> {
                            // Form data from JSON object - encode as query string
                            val formBody = StringBuilder()
                            postData.keys().forEach { key ->
                                if (formBody.isNotEmpty()) formBody.append("&")
                                formBody.append(java.net.URLEncoder.encode(key, "UTF-8"))
                                formBody.append("=")
                                formBody.append(java.net.URLEncoder.encode(postData.optString(key), "UTF-8"))
                            }
                            formBody.toString().toByteArray(Charsets.UTF_8)
                        }
                        else -> {
                            // Any other content type, or form content with data that is not an
                            // object (such as an array), falls back to the value's string form.
                            postData.toString().toByteArray(Charsets.UTF_8)
                        }
                    }
                    // Writing to outputStream opens the connection, and use closes the stream, so
                    // the body is complete before responseCode is read.
                    urlConnection.outputStream.use { os ->
                        os.write(bodyBytes)
                        os.flush()
                    }
                }

                // Get response
                val responseCode = urlConnection.responseCode
                // Use errorStream for responses >= 400
                val stream: InputStream? = if (responseCode >= 400) {
                    // HttpURLConnection throws from inputStream for error statuses, and
                    // errorStream can be null when there is no error body. runCatching turns that
                    // case into a null stream: a 404 with a body is read from errorStream, while a
                    // 404 with no body gives data "".
                    urlConnection.errorStream ?: runCatching { urlConnection.inputStream }.getOrNull()
                } else {
                    urlConnection.inputStream
                }

                // A null stream yields an empty string; readText loads the whole body into memory,
                // decoding it as UTF-8, before use closes the reader.
                val response = stream?.bufferedReader()?.use { reader -> reader.readText() } ?: ""

                // Parse response headers
                val responseHeaders = JSONObject()
                // The status line sits under a null key and is skipped. Names are lower-cased, so
                // names that differ only in case overwrite each other, and repeated values are
                // joined; for example, two Set-Cookie values become "a=1, b=2" under set-cookie.
                urlConnection.headerFields?.forEach { (key, values) ->
                    if (key != null && !values.isNullOrEmpty()) {
                        // Join all values (HTTP headers can have multiple values)
                        responseHeaders.put(key.lowercase(), values.joinToString(", "))
                    }
                }

                // Parse response data based on dataType
                val parsedData: Any = if (dataType == "json" && response.isNotEmpty()) {
                    // Parsing is tried only when the trimmed text starts with { or [. JSON scalars
                    // such as true or 42 stay strings, and an unparsable body falls back to the
                    // raw string instead of failing the request.
                    try {
                        when {
                            response.trim().startsWith("{") -> JSONObject(response)
                            response.trim().startsWith("[") -> org.json.JSONArray(response)
                            else -> response
                        }
                    } catch (e: Exception) {
                        // Return raw string when JSON parsing fails
                        Log.w("MiniProgramBridge", "JSON parse failed, returning raw string: ${e.message}")
                        response
                    }
                } else {
                    response
                }

                // Any status code counts as a completed request: a 500 still returns errMsg
                // request:ok with statusCode 500, so callers have to check statusCode.
                result = JSONObject().apply {
                    put("statusCode", responseCode)
                    put("data", parsedData)
                    // Always return header for consistent API, even when empty
                    put("header", responseHeaders)
                    put("errMsg", "request:ok")
                }

                sendCallback(callbackId, result)
            } catch (e: java.net.SocketTimeoutException) {
                // The timeout, unknown-host and connection-refused exceptions are subclasses of
                // IOException, so they must stay above the IOException catch or their messages
                // would never be used. Each failure reports statusCode 0 because no HTTP status
                // was obtained.
                result = JSONObject()
                    .put("statusCode", 0)
                    .put("errMsg", "request:fail timeout")
                sendCallback(callbackId, result)
            } catch (e: java.net.UnknownHostException) {
                result = JSONObject()
                    .put("statusCode", 0)
                    .put("errMsg", "request:fail network error: unknown host")
                sendCallback(callbackId, result)
            } catch (e: java.net.ConnectException) {
                result = JSONObject()
                    .put("statusCode", 0)
                    .put("errMsg", "request:fail network error: connection refused")
                sendCallback(callbackId, result)
            } catch (e: java.io.IOException) {
                result = JSONObject()
                    .put("statusCode", 0)
                    .put("errMsg", "request:fail network error: ${e.message}")
                sendCallback(callbackId, result)
            } catch (e: Exception) {
                // Catches everything else, such as the failed cast above or a JSON error while
                // building the result.
                result = JSONObject()
                    .put("statusCode", 0)
                    .put("errMsg", "request:fail ${e.message}")
                sendCallback(callbackId, result)
            } finally {
                // Runs after every catch, so onComplete follows onCallback with the same result
                // object. result stays null only if a Throwable that is not an Exception escapes,
                // and then neither callback is sent.
                connection?.disconnect()
                // Always call onComplete for all code paths
                result?.let { sendCompleteCallback(callbackId, it) }
            }
        }
    }

    /**
     * 发送 Complete 回调（无论成功失败都调用）
     */
    private fun sendCompleteCallback(callbackId: String, result: JSONObject) {
        // No script is run for an empty callbackId, which is what postMessage passes on when the
        // message had none.
        if (callbackId.isEmpty()) return

        // JSONObject.quote turns callbackId into a quoted, escaped string literal, and the
        // result's toString is JSON, which is also a valid JavaScript object literal, so the
        // script needs no further escaping.
        val js = """
            JSBridge.onComplete(${JSONObject.quote(callbackId)}, $result);
        """.trimIndent()

        activity.evaluateJavascript(js)
    }

    // ============================================
    // Page Navigation
    // ============================================

    /**
     * 导航到新页面 (navigateTo)
     */
    private fun handleNavigateTo(url: String, callbackId: String) {
        // A missing url is answered through onCallback only; the navigation methods never send
        // onComplete.
        if (url.isEmpty()) {
            val errorResult = JSONObject().put("errMsg", "navigateTo:fail url is required")
            sendCallback(callbackId, errorResult)
            return
        }

        // 检查页面栈深度（上限为 10）
        if (pageStack.size >= 10) {
            // Checked on the bridge thread before the page loads: with 10 paths already on the
            // stack, the next navigateTo fails here.
            val errorResult = JSONObject().put("errMsg", "navigateTo:fail page stack overflow")
            sendCallback(callbackId, errorResult)
            return
        }

        // Page HTML is loaded off the bridge thread, and the stack is pushed only after loading
        // succeeds, so a missing page leaves the stack unchanged.
        thread {
            try {
                // 解析路径和参数
                val (path, params) = parseNavigationUrl(url)

                // 加载 HTML
                val html = activity.loadPageHtml(path, params)
                if (html != null) {
                    // 添加到页面栈
                    pageStack.add(path)
                    // Both the depth update and the WebView load are posted to the UI thread in
                    // this order, so the activity receives the new depth before the load call
                    // runs.
                    updatePageStackUI()

                    // 在 WebView 中加载新页面
                    activity.runOnUiThread {
                        webView.loadDataWithBaseURL(
                            activity.baseUrl,
                            html,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }

                    // Sent right after the load is posted, so ok means the HTML was found and
                    // queued, not that the page has finished loading.
                    sendCallback(callbackId, JSONObject().put("errMsg", "navigateTo:ok"))
                } else {
                    sendCallback(callbackId, JSONObject().put("errMsg", "navigateTo:fail page not found"))
                }
            } catch (e: Exception) {
                Log.e("MiniProgramBridge", "navigateTo error: ${e.message}")
                sendCallback(callbackId, JSONObject().put("errMsg", "navigateTo:fail ${e.message}"))
            }
        }
    }

    /**
     * 返回上一页 (navigateBack)
     */
    private fun handleNavigateBack(delta: Int, callbackId: String) {
        // A stack holding one page or none cannot go back: JavaScript receives a fail errMsg, and
        // nothing is popped.
        if (pageStack.size <= 1) {
            sendCallback(callbackId, JSONObject().put("errMsg", "navigateBack:fail already at root"))
            return
        }

        // 计算要回退的页数
        val pagesToPop = minOf(delta, pageStack.size - 1)
        // pagesToPop is clamped to size - 1, so the root always stays: with [A, B, C] and delta 5,
        // it pops 2 and returns to A. A delta of 0 or less pops nothing and reloads the current
        // page.
        repeat(pagesToPop) {
            if (pageStack.size > 1) {
                pageStack.removeAt(pageStack.size - 1)
            }
        }

        // 获取目标页面路径
        val targetPath = pageStack.lastOrNull()
        // Only paths are stored, so the page shown again is loaded with an empty parameter map;
        // its query parameters from the first visit are not restored. The pops above have already
        // happened on the bridge thread before this load starts.
        if (targetPath != null) {
            thread {
                try {
                    val html = activity.loadPageHtml(targetPath, emptyMap())
                    if (html != null) {
                        updatePageStackUI()
                        activity.runOnUiThread {
                            webView.loadDataWithBaseURL(
                                activity.baseUrl,
                                html,
                                "text/html",
                                "UTF-8",
                                null
                            )
                        }
                        sendCallback(callbackId, JSONObject().put("errMsg", "navigateBack:ok"))
                    } else {
                        sendCallback(callbackId, JSONObject().put("errMsg", "navigateBack:fail page not found"))
                    }
                } catch (e: Exception) {
                    Log.e("MiniProgramBridge", "navigateBack error: ${e.message}")
                    sendCallback(callbackId, JSONObject().put("errMsg", "navigateBack:fail ${e.message}"))
                }
            }
        } else {
            updatePageStackUI()
            sendCallback(callbackId, JSONObject().put("errMsg", "navigateBack:ok"))
        }
    }

    /**
     * 关闭当前页跳转 (redirectTo)
     */
    private fun handleRedirectTo(url: String, callbackId: String) {
        if (url.isEmpty()) {
            val errorResult = JSONObject().put("errMsg", "redirectTo:fail url is required")
            sendCallback(callbackId, errorResult)
            return
        }

        // Follows the same parse, load and post sequence as navigateTo and reLaunch; the three
        // differ only in how they change pageStack.
        thread {
            try {
                // 解析路径和参数
                val (path, params) = parseNavigationUrl(url)

                // 加载 HTML
                val html = activity.loadPageHtml(path, params)
                if (html != null) {
                    // 替换当前页（不改变页面栈深度）
                    if (pageStack.isNotEmpty()) {
                        // Replaces the top entry, so the depth is unchanged and no depth update is
                        // sent; an empty stack instead gets the path as its first entry.
                        pageStack[pageStack.size - 1] = path
                    } else {
                        pageStack.add(path)
                    }

                    // 在 WebView 中加载新页面
                    activity.runOnUiThread {
                        webView.loadDataWithBaseURL(
                            activity.baseUrl,
                            html,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }

                    sendCallback(callbackId, JSONObject().put("errMsg", "redirectTo:ok"))
                } else {
                    sendCallback(callbackId, JSONObject().put("errMsg", "redirectTo:fail page not found"))
                }
            } catch (e: Exception) {
                Log.e("MiniProgramBridge", "redirectTo error: ${e.message}")
                sendCallback(callbackId, JSONObject().put("errMsg", "redirectTo:fail ${e.message}"))
            }
        }
    }

    /**
     * 关闭所有页面，打开到应用内的某个页面 (reLaunch)
     */
    private fun handleReLaunch(url: String, callbackId: String) {
        if (url.isEmpty()) {
            val errorResult = JSONObject().put("errMsg", "reLaunch:fail url is required")
            sendCallback(callbackId, errorResult)
            return
        }

        thread {
            try {
                // 解析路径和参数
                val (path, params) = parseNavigationUrl(url)

                // 加载 HTML
                val html = activity.loadPageHtml(path, params)
                if (html != null) {
                    // 清空页面栈并加载新页面
                    pageStack.clear()
                    // The stack is reset to one entry before the load is posted: [A, B, C] becomes
                    // [D], and the activity is told depth 1.
                    pageStack.add(path)
                    updatePageStackUI()

                    // 在 WebView 中加载新页面
                    activity.runOnUiThread {
                        // Clears the WebView's back and forward list before loading, so earlier
                        // pages cannot be reached through WebView's own history.
                        webView.clearHistory()  // 清空 WebView 历史
                        webView.loadDataWithBaseURL(
                            activity.baseUrl,
                            html,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }

                    sendCallback(callbackId, JSONObject().put("errMsg", "reLaunch:ok"))
                } else {
                    sendCallback(callbackId, JSONObject().put("errMsg", "reLaunch:fail page not found"))
                }
            } catch (e: Exception) {
                Log.e("MiniProgramBridge", "reLaunch error: ${e.message}")
                sendCallback(callbackId, JSONObject().put("errMsg", "reLaunch:fail ${e.message}"))
            }
        }
    }

    /**
     * 解析导航 URL，提取路径和参数
     * 示例: "pages/detail/index?id=123&name=test"
     * 返回: Pair("pages/detail/index", mapOf("id" to "123", "name" to "test"))
     */
    private fun parseNavigationUrl(url: String): Pair<String, Map<String, String>> {
        // Splits at the first ? only, so any later ? stays part of the query string.
        val params = mutableMapOf<String, String>()

        val pathAndQuery = url.split('?', limit = 2)
        // One leading slash is dropped, so "/pages/a/index" and "pages/a/index" give the same
        // path.
        val path = pathAndQuery[0]
            .removePrefix("/")  // 移除开头的 /

        if (pathAndQuery.size > 1) {
            // 解析查询参数
            val queryString = pathAndQuery[1]
            // Pieces without = are skipped, and only the first = splits a piece: "a=b=c&flag&x=1"
            // gives a to "b=c" and x to "1". A repeated key keeps its last value.
            queryString.split('&').forEach { param ->
                val parts = param.split('=', limit = 2)
                if (parts.size == 2) {
                    // URLDecoder also turns + into a space, so "name=a+b" gives "a b". A malformed
                    // percent escape throws, and the caller's catch reports it as a fail errMsg.
                    val key = java.net.URLDecoder.decode(parts[0], "UTF-8")
                    val value = java.net.URLDecoder.decode(parts[1], "UTF-8")
                    params[key] = value
                }
            }
        }

        return Pair(path, params)
    }

    // ============================================
    // setData Handler
    // ============================================

    /**
     * 处理 setData 调用，只记录日志
     */
    private fun handleSetData(data: JSONObject?) {
        // No callback and no state change follow; the data is only written to the debug log.
        Log.d("MiniProgramBridge", "setData: $data")
    }

    /**
     * 处理 console.log 输出
     * 转发到 Android Logcat
     */
    private fun handleLog(data: JSONObject?) {
        // A missing message logs an empty line; output goes to Logcat at debug level under the tag
        // MiniProgram-JS.
        val message = data?.optString("message") ?: ""
        Log.d("MiniProgram-JS", message)
    }

    // ============================================
    // User API - login, checkSession, getUserInfo
    // ============================================

    /**
     * 处理 wx.login() 调用
     * 返回按 appId 生成的登录 code
     */
    private fun handleLogin(callbackId: String) {
        // Login fails only when MiniProgramManager returns no user info, and in that case no code
        // is generated.
        val userInfo = MiniProgramManager.getUserInfo()
        if (userInfo == null) {
            val result = JSONObject().apply {
                put("errMsg", "login:fail 用户未登录")
            }
            sendCallback(callbackId, result)
            return
        }

        // 生成登录 code，传递 appId
        val code = MiniProgramManager.generateLoginCode(appId)

        // The code comes from MiniProgramManager for this bridge's appId and is passed to
        // JavaScript unchanged.
        val result = JSONObject().apply {
            put("errMsg", "login:ok")
            put("code", code)
        }
        sendCallback(callbackId, result)
    }

    /**
     * 处理 wx.checkSession() 调用
     *
     * 实现逻辑:
     *   - 如果用户已登录 (userInfo != null) → success
     *   - 如果用户未登录 (userInfo == null) → fail (session expired)
     */
    private fun handleCheckSession(callbackId: String) {
        // Session validity is judged only by whether user info exists; no expiry is checked here,
        // so the fail text is sent whenever the user is absent.
        val userInfo = MiniProgramManager.getUserInfo()

        if (userInfo != null) {
            val result = JSONObject().apply {
                put("errMsg", "checkSession:ok")
            }
            sendCallback(callbackId, result)
        } else {
            val result = JSONObject().apply {
                put("errMsg", "checkSession:fail session_key 已过期")
            }
            sendCallback(callbackId, result)
        }
    }

    /**
     * 处理 wx.getUserInfo() 调用
     * 返回用户信息
     */
    private fun handleGetUserInfo(callbackId: String) {
        val userInfo = MiniProgramManager.getUserInfo()
        if (userInfo == null) {
            val result = JSONObject().apply {
                put("errMsg", "getUserInfo:fail 用户未登录")
            }
            sendCallback(callbackId, result)
            return
        }

        // Copies six fields with defaults, so missing fields come back as empty strings and gender
        // as 0; any other fields in the stored user info are not exposed.
        val result = JSONObject().apply {
            put("errMsg", "getUserInfo:ok")
            put("userInfo", JSONObject().apply {
                put("nickName", userInfo.optString("nickName", ""))
                put("avatarUrl", userInfo.optString("avatarUrl", ""))
                put("gender", userInfo.optInt("gender", 0))
                put("country", userInfo.optString("country", ""))
                put("province", userInfo.optString("province", ""))
                put("city", userInfo.optString("city", ""))
            })
        }
        sendCallback(callbackId, result)
    }

    /**
     * 处理 wx.getUserProfile() 调用
     * 返回用户信息（与 getUserInfo 相同，desc 参数不使用）
     */
    private fun handleGetUserProfile(data: JSONObject?, callbackId: String) {
        // The data argument is never read; the reply matches getUserInfo apart from the errMsg
        // prefix.
        val userInfo = MiniProgramManager.getUserInfo()

        if (userInfo == null) {
            val result = JSONObject().apply {
                put("errMsg", "getUserProfile:fail 用户未登录")
            }
            sendCallback(callbackId, result)
            return
        }

        val result = JSONObject().apply {
            put("errMsg", "getUserProfile:ok")
            put("userInfo", JSONObject().apply {
                put("nickName", userInfo.optString("nickName", ""))
                put("avatarUrl", userInfo.optString("avatarUrl", ""))
                put("gender", userInfo.optInt("gender", 0))
                put("country", userInfo.optString("country", ""))
                put("province", userInfo.optString("province", ""))
                put("city", userInfo.optString("city", ""))
            })
        }
        sendCallback(callbackId, result)
    }

    /**
     * 向 WebView 发送回调
     */
    private fun sendCallback(callbackId: String, result: JSONObject) {
        if (callbackId.isEmpty()) return

        // Same script form as sendCompleteCallback, but calling onCallback; success and failure
        // both use this one function and differ only in the result's content, such as errMsg.
        val js = """
            JSBridge.onCallback(${JSONObject.quote(callbackId)}, $result);
        """.trimIndent()

        // The activity is called from whichever thread produced the result, either the bridge
        // thread or a worker thread.
        activity.evaluateJavascript(js)
    }
}
