package com.galrezo.miniprogram

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import cn.selbevo.putonghua.putonghua_test.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Joins the plugin to a messenger and MainActivity as the engine does, and opens mini programs. */
class TestHost(attachActivity: Boolean = true) {
    val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = BinaryMessenger()

    init {
        MiniProgramManager.clearUserInfo()
        // FileProvider keeps each authority's roots for the process, and every test gets a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        val plugin = FlutterMiniProgramPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        if (attachActivity) plugin.onAttachedToActivity(ActivityPluginBinding(main))
    }

    /** Sends a channel call; the reply is the result, "error CODE" or "notImplemented". */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = "no reply"
        messenger.send("flutter_mini_program_sdk", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    fun page(appId: String, path: String, body: String = path): File =
        File(main.filesDir, "miniprogram/$appId/$path.html").apply {
            parentFile!!.mkdirs()
            writeText("<html><head></head><body>$body</body></html>")
        }

    fun init() = call("initSDK", mapOf("sdkKey" to "k", "sdkSecret" to "s", "serverUrl" to "http://localhost"))

    /** initSDK, launchMiniProgram, then the screen it started. */
    fun launch(appId: String = "app", path: String? = null, query: Map<String, Any>? = null): ActivityController<MiniProgramActivity> {
        init()
        check(call("launchMiniProgram", mapOf("appId" to appId, "path" to path, "query" to query)) == true)
        return Robolectric.buildActivity(MiniProgramActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }
}

val MiniProgramActivity.webView: WebView
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

private var nextCallbackId = 0

/** Posts an invokeNative message as the page's JSBridge does; returns its callback id. */
fun MiniProgramActivity.post(method: String, data: JSONObject = JSONObject()): String {
    val id = "t${++nextCallbackId}"
    val message = JSONObject().put("type", "invokeNative").put("method", method).put("data", data).put("callbackId", id)
    (shadowOf(webView).getJavascriptInterface("AndroidBridge") as MiniProgramBridge).postMessage(message.toString())
    return id
}

/** Waits for the page's JSBridge callback with this id and returns its result. */
fun MiniProgramActivity.resultOf(id: String): JSONObject {
    val pattern = Regex("""JSBridge\.on(?:Callback|Complete)\("$id", (.*)\);""", RegexOption.DOT_MATCHES_ALL)
    repeat(500) {
        shadowOf(mainLooper).idle()
        pattern.find(shadowOf(webView).lastEvaluatedJavascript ?: "")?.let { return JSONObject(it.groupValues[1]) }
        Thread.sleep(10)
    }
    throw AssertionError("no callback for $id")
}

fun MiniProgramActivity.call(method: String, data: JSONObject = JSONObject()) = resultOf(post(method, data))

/** Answers the screen's pending permission request the way the system does, through its activity result. */
fun MiniProgramActivity.answerPermissions(granted: Boolean) {
    val request = shadowOf(this).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    if (granted) shadowOf(application).grantPermissions(*names)
    shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
}
