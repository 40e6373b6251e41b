/*
 * The start example. The plugin's host is the Flutter engine, which is not here, so this class does
 * the engine's part under Robolectric: it builds MainActivity, attaches a FlutterMiniProgramPlugin
 * to a binary messenger and to that activity, writes a small mini program where
 * MiniProgramActivity reads pages, and sends the "flutter_mini_program_sdk" calls as the Dart side
 * would, printing each reply. It then opens the started mini program screen and shows its page and
 * one bridge call made as the page makes it.
 */
package cn.selbevo.putonghua.putonghua_test

import android.view.ViewGroup
import android.webkit.WebView
import com.galrezo.miniprogram.FlutterMiniProgramPlugin
import com.galrezo.miniprogram.MiniProgramActivity
import com.galrezo.miniprogram.MiniProgramBridge
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = BinaryMessenger()
        val plugin = FlutterMiniProgramPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))

        File(activity.filesDir, "miniprogram/demo/pages/index/index.html").apply {
            parentFile!!.mkdirs()
            writeText(
                "<html><head><title>Demo</title></head><body><h1>Hello</h1><script>" +
                    "JSBridge.invoke('getUserInfo', {}, function (res) { document.title = res.userInfo.nickName; });" +
                    "</script></body></html>"
            )
        }

        fun call(method: String, arguments: Any?) = messenger.send(
            "flutter_mini_program_sdk", MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$method -> not implemented")
            }
        )

        call("getSDKVersion", null)
        call("setUserInfo", mapOf("nickName" to "Xiaoming", "city" to "Beijing"))
        call("initSDK", mapOf("sdkKey" to "demo-key", "sdkSecret" to "demo-secret", "serverUrl" to "http://localhost"))
        call("launchMiniProgram", mapOf("appId" to "demo", "path" to "pages/index/index"))
        call("getCurrentMiniProgram", null)

        val controller = Robolectric.buildActivity(MiniProgramActivity::class.java, shadowOf(activity).nextStartedActivity)
        val screen = controller.setup().get()
        val webView = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        println("MiniProgramActivity opened ${page.baseUrl}pages/index/index.html:")
        println(page.data)

        // The page's own call, as its script posts it to AndroidBridge.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MiniProgramBridge
        bridge.postMessage("""{"type":"invokeNative","method":"getUserInfo","data":{},"callbackId":"cb1"}""")
        shadowOf(screen.mainLooper).idle()
        println("page <- ${shadowOf(webView).lastEvaluatedJavascript}")

        controller.pause().stop().destroy()
        println("MiniProgramActivity closed")
        call("getCurrentMiniProgram", null)
    }
}
