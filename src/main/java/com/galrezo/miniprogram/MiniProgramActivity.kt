/*
 * The mini program screen: a WebView showing the pages of one mini program from
 * <filesDir>/miniprogram/<appId>/, talking to native code through MiniProgramBridge. Launch params
 * and the close callback arrive through the companion's setters before the activity starts. The
 * handlers that need activity and permission results are created here and get those results
 * forwarded.
 */
package com.galrezo.miniprogram

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import java.io.File
import org.json.JSONObject

/**
 * Holds one running mini program: onCreate reads the launch params and close callback left in the
 * companion, builds the WebView and handlers, and loads the entry page; later steps reach the page
 * only through bridge and evaluateJavascript.
 */
class MiniProgramActivity : Activity() {

    /**
     * Static so that values set before the activity exists are still there when onCreate runs;
     * onCreate clears onCloseCallback once it takes it, so each callback belongs to one screen.
     */
    companion object {
        private var pendingLaunchParams: Map<String, Any?>? = null
        private var onCloseCallback: (() -> Unit)? = null

        fun setPendingLaunchParams(params: Map<String, Any?>) {
            pendingLaunchParams = params
        }

        fun setOnCloseCallback(callback: () -> Unit) {
            onCloseCallback = callback
        }
    }

    private lateinit var appId: String
    private lateinit var webView: WebView
    private lateinit var bridge: MiniProgramBridge
    private var closeCallback: (() -> Unit)? = null
    /**
     * Starts at 1 for the entry page and is changed only through updatePageStackDepth;
     * onBackPressed uses it to choose between going back a page and closing.
     */
    private var pageStackDepth = 1

    /**
     * Nullable with private setters: these are created in onCreate and can be read from outside
     * but not replaced.
     */
    var mediaAPIHandler: MediaAPIHandler? = null
        private set
    var scanAPIHandler: ScanAPIHandler? = null
        private set
    var locationAPIHandler: LocationAPIHandler? = null
        private set

    /** The file URL of this mini program's folder, against which its pages resolve. */
    val baseUrl: String
        get() = Uri.fromFile(File(filesDir, "miniprogram/$appId")).toString() + "/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = pendingLaunchParams ?: emptyMap()
        // A missing appId, or one that is not a String, falls back to "default", so pages are then
        // read from miniprogram/default/.
        appId = params["appId"] as? String ?: "default"
        closeCallback = onCloseCallback
        onCloseCallback = null

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)

        mediaAPIHandler = MediaAPIHandler(this, appId)
        scanAPIHandler = ScanAPIHandler(this, appId)
        locationAPIHandler = LocationAPIHandler(this, appId)
        bridge = MiniProgramBridge(this, webView, appId)

        // A leading slash is dropped, so "/pages/home/home" and "pages/home/home" both read
        // pages/home/home.html.
        val path = (params["path"] as? String ?: "pages/index/index").removePrefix("/")
        // Keys and values are turned into strings, so {"id" to 7} reaches the page as query
        // {"id":"7"}.
        val query = (params["query"] as? Map<*, *>)?.entries?.associate { "${it.key}" to "${it.value}" }
        val html = loadPageHtml(path, query ?: emptyMap())
        // With no entry page the screen shows a toast and finishes before the page stack is set
        // up; onDestroy still runs the close callback.
        if (html == null) {
            showToast("page not found: $path")
            finish()
            return
        }
        bridge.initPageStack(path)
        // The folder's file URL is the base, so relative links in the page resolve inside
        // miniprogram/<appId>/.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
    }

    /**
     * Reads <path>.html of this mini program, or null when it is missing, and puts in front of the
     * page's own scripts the JSBridge it talks to native code through, with the page's query.
     */
    fun loadPageHtml(path: String, params: Map<String, String>): String? {
        val file = File(filesDir, "miniprogram/$appId/$path.html")
        if (!file.isFile) return null
        val html = file.readText()
        // Each call with a callback gets the id 'cb' plus a counter starting at 1 (first 'cb1'); a
        // call without one sends an empty callbackId. onCallback keeps the callback and only
        // onComplete deletes it.
        val script = """<script>
window.JSBridge = { query: ${JSONObject(params)}, callbacks: {}, nextId: 0,
  send: function (type, method, data, callback) {
    var id = callback ? 'cb' + (++this.nextId) : '';
    if (callback) this.callbacks[id] = callback;
    AndroidBridge.postMessage(JSON.stringify({ type: type, method: method, data: data || {}, callbackId: id }));
  },
  invoke: function (method, data, callback) { this.send('invokeNative', method, data, callback); },
  onCallback: function (id, result) { var cb = this.callbacks[id]; if (cb) cb(result); },
  onComplete: function (id, result) { delete this.callbacks[id]; }
};
</script>"""
        // The script goes right after the first literal "<head>"; if there is none, it goes at the
        // very start. In "<html><head><title>" it lands just before "<title>".
        val head = html.indexOf("<head>")
        val at = if (head < 0) 0 else head + "<head>".length
        return html.substring(0, at) + script + html.substring(at)
    }

    /**
     * runOnUiThread runs the script at once when called on the UI thread and otherwise posts it
     * there, since WebView calls must be made on the UI thread.
     */
    fun evaluateJavascript(js: String) {
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    fun showToast(text: String) {
        runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
    }

    fun updatePageStackDepth(depth: Int) {
        pageStackDepth = depth
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (pageStackDepth > 1) {
            // The back key goes through the same bridge message a page would send for navigateBack
            // with delta 1, so the bridge updates the stack and depth as it would for a page call.
            bridge.postMessage(
                JSONObject().put("type", "invokeNative").put("method", "navigateBack")
                    .put("data", JSONObject().put("delta", 1)).toString()
            )
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Every handler is handed every result; LocationAPIHandler ignores request codes other
        // than its own.
        mediaAPIHandler?.onActivityResult(requestCode, resultCode, data)
        scanAPIHandler?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mediaAPIHandler?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        scanAPIHandler?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationAPIHandler?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        bridge.recorderAPIHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // bridge is a lateinit that is set only once onCreate reaches it, so this check keeps
        // onDestroy from reading it while it is unset.
        if (::bridge.isInitialized) {
            bridge.audioAPIHandler.destroy()
            bridge.recorderAPIHandler.destroy()
        }
        super.onDestroy()
        // The callback runs after super.onDestroy and is then cleared, so it runs at most once per
        // screen.
        closeCallback?.invoke()
        closeCallback = null
    }
}
