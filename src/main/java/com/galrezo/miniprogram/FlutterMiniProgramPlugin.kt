/*
 * Registers the "flutter_mini_program_sdk" method channel and turns each Flutter call into a call
 * on a MiniProgramManager, answering through the channel's Result. The current Activity is tracked
 * through the ActivityAware callbacks. initSDK, openMiniProgram and launchMiniProgram need that
 * Activity and answer with a NO_ACTIVITY error while it is null. Arguments arrive as maps and are
 * cast straight to the expected types. User info goes through functions on the MiniProgramManager
 * class itself rather than through the held instance.
 */
package com.galrezo.miniprogram

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter 插件入口类
 *
 * 作为 Flutter 与 Android 原生层之间的桥梁
 */
class FlutterMiniProgramPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Assigned in onAttachedToEngine, which must run before onDetachedFromEngine uses it.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null while the plugin is detached from an Activity, including during configuration changes.
     */
    private var activity: Activity? = null

    // 小程序管理器
    private val miniProgramManager = MiniProgramManager()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_mini_program_sdk")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Reads the field once into a local, so the null checks below smart-cast and stay
        // consistent for the whole call.
        val activity = this@FlutterMiniProgramPlugin.activity

        when (call.method) {
            "initSDK" -> {
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Plugin not attached to an Activity.", null)
                    return
                }
                // Required keys use "as String", so a missing or wrongly typed value throws.
                // Optional keys use "as?" and become null, and debugMode falls back to false.
                val args = call.arguments as Map<*, *>
                miniProgramManager.initSDK(
                    activity,
                    args["sdkKey"] as String,
                    args["sdkSecret"] as String,
                    args["serverUrl"] as String,
                    args["userId"] as? String,
                    args["debugMode"] as? Boolean ?: false
                )
                // Reports true once initSDK returns; initSDK's result is not used.
                result.success(true)
            }

            "openMiniProgram" -> {
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Plugin not attached to an Activity.", null)
                    return
                }
                val args = call.arguments as Map<*, *>
                miniProgramManager.openMiniProgram(
                    activity,
                    args["appId"] as String,
                    args["path"] as? String,
                    args["query"] as? Map<*, *>
                )
                result.success(true)
            }

            "closeMiniProgram" -> {
                miniProgramManager.closeMiniProgram()
                result.success(true)
            }

            "closeAllMiniPrograms" -> {
                miniProgramManager.closeAllMiniPrograms()
                result.success(true)
            }

            "launchMiniProgram" -> {
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Plugin not attached to an Activity.", null)
                    return
                }
                // Unchecked cast: the map's keys are assumed to be strings. The manager's return
                // value is passed straight back to Flutter.
                val config = call.arguments as Map<String, Any?>
                result.success(miniProgramManager.launchMiniProgram(activity, config))
            }

            "removeMiniProgram" -> {
                val args = call.arguments as Map<*, *>
                miniProgramManager.removeMiniProgram(args["appId"] as String)
                result.success(true)
            }

            "clearAllMiniPrograms" -> {
                miniProgramManager.clearAllMiniPrograms()
                result.success(true)
            }

            "getCurrentMiniProgram" -> {
                result.success(miniProgramManager.getCurrentMiniProgram())
            }

            "setUserInfo" -> {
                // A non-map or null argument becomes null here and gets an INVALID_PARAMS error.
                val userInfo = call.arguments as? Map<*, *>
                if (userInfo != null) {
                    MiniProgramManager.setUserInfo(userInfo as Map<String, Any?>)
                    result.success(true)
                } else {
                    result.error("INVALID_PARAMS", "userInfo is required", null)
                }
            }

            "clearUserInfo" -> {
                MiniProgramManager.clearUserInfo()
                result.success(true)
            }

            "getSDKVersion" -> {
                // Returns a fixed string rather than a value read from elsewhere.
                result.success("1.0.0")
            }

            else -> {
                // Lets the Flutter side see an unknown method as not implemented.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregisters this handler so calls arriving after detach no longer reach it.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * The Activity is dropped during a configuration change and restored by
     * onReattachedToActivityForConfigChanges.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
