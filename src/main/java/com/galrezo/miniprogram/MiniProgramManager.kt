/*
 * Tracks one launched mini program per instance and keeps login codes and user info in the
 * companion object, which every instance shares. initSDK must run first: it records the debug flag
 * and the application context whose files hold the mini programs' folders (removeMiniProgram and
 * clearAllMiniPrograms delete them), and sets the initialized flag; launchMiniProgram refuses to
 * start anything until then.
 * A launch passes its params and a close callback to MiniProgramActivity through static setters,
 * then starts that activity. The close callback clears currentAppId, which getCurrentMiniProgram
 * reads back as a one-entry map.
 */
package com.galrezo.miniprogram

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import java.io.File
import java.util.UUID

import org.json.JSONObject

class MiniProgramManager {

    private var isInitialized = false
    private var currentAppId: String? = null
    private var debugMode = false
    // Kept from initSDK: the mini programs' local folders live under its filesDir.
    private var appContext: Context? = null

    companion object {
        /**
         * Holds one code per appId, so generating a code again overwrites the previous one;
         * clearUserInfo empties the whole map.
         */
        private val loginCodes = mutableMapOf<String, String>()  // appId -> code
        private var userInfo: JSONObject? = null

        fun setUserInfo(info: Map<String, Any?>) {
            val json = JSONObject()
            // Each entry is put into the JSON object as it is; JSONObject.put with a null value
            // removes that key, so null entries leave no key behind.
            info.forEach { (k, v) -> json.put(k, v) }
            userInfo = json
            Log.d("MiniProgramManager", "用户信息已设置: ${userInfo?.optString("nickName")}")
        }

        fun clearUserInfo() {
            userInfo = null
            loginCodes.clear()
            Log.d("MiniProgramManager", "用户信息已清除")
        }

        fun getUserInfo(): JSONObject? = userInfo

        fun generateLoginCode(appId: String): String {
            // A random UUID without its four hyphens: 32 hex characters.
            val code = UUID.randomUUID().toString().replace("-", "")
            loginCodes[appId] = code
            return code
        }

        fun validateLoginCode(appId: String, code: String): Boolean {
            // Returns false when no code was generated for appId, because a missing entry is null
            // and never equals a String code.
            return loginCodes[appId] == code
        }
    }

    fun initSDK(activity: Activity, sdkKey: String, sdkSecret: String, serverUrl: String, userId: String?, debugMode: Boolean) {
        Log.d("MiniProgramManager", "初始化 SDK: $serverUrl, debug: $debugMode")
        this.debugMode = debugMode
        appContext = activity.applicationContext
        isInitialized = true
    }

    fun launchMiniProgram(activity: Activity, params: Map<String, Any?>): Boolean = if (!isInitialized) {
        Log.e("MiniProgramManager", "SDK 未初始化")
        false
    } else {
        // A missing or non-String appId returns false without starting anything.
        val appId = params["appId"] as? String ?: return false
        Log.d("MiniProgramManager", "启动小程序: $appId")

        // The params and the close callback are handed over before startActivity so that they are
        // in place when the activity is created.
        MiniProgramActivity.setPendingLaunchParams(params)
        MiniProgramActivity.setOnCloseCallback {
            currentAppId = null
            Log.d("MiniProgramManager", "小程序已关闭: $appId")
        }

        val intent = Intent(activity, MiniProgramActivity::class.java)
        activity.startActivity(intent)
        // Set after startActivity; it is cleared by the close callback, closeMiniProgram or
        // closeAllMiniPrograms.
        currentAppId = appId
        true
    }

    @Deprecated("使用 launchMiniProgram 替代")
    fun openMiniProgram(activity: Activity, appId: String, path: String?, query: Map<*, *>?) {
        Log.d("MiniProgramManager", "openMiniProgram 已废弃，请使用 launchMiniProgram")
    }

    fun closeMiniProgram() {
        currentAppId = null
    }

    fun closeAllMiniPrograms() {
        currentAppId = null
    }

    fun getCurrentMiniProgram(): Map<String, Any>? = currentAppId?.let { mapOf("appId" to it) }

    fun removeMiniProgram(appId: String) {
        appContext?.let { File(it.filesDir, "miniprogram/$appId").deleteRecursively() }
    }

    fun clearAllMiniPrograms() {
        appContext?.let { File(it.filesDir, "miniprogram").listFiles()?.forEach { dir -> dir.deleteRecursively() } }
    }
}
