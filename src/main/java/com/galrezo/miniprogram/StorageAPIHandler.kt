package com.galrezo.miniprogram

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * 存储 API 处理器
 * 实现小程序本地存储功能
 *
 * 使用 SharedPreferences 存储，SharedPreferences 名称为 miniprogram_storage_{appId}
 */
class StorageAPIHandler(
    private val context: Context,
    private val appId: String
) {
    companion object {
        private const val TAG = "StorageAPIHandler"
        private const val PREFS_PREFIX = "miniprogram_storage_"

        // 存储限制：10MB
        private const val STORAGE_LIMIT_BYTES = 10 * 1024 * 1024L
        /**
         * Reported as limitSize by getStorageInfo and kept in step with STORAGE_LIMIT_BYTES by
         * hand: 10 * 1024 * 1024 bytes divided by 1024 gives 10240.
         */
        private const val STORAGE_LIMIT_KB = 10240

        // 存储类型标识
        private const val TYPE_STRING = "string"
        private const val TYPE_NUMBER = "number"
        private const val TYPE_BOOLEAN = "boolean"
        private const val TYPE_OBJECT = "object"
        private const val TYPE_ARRAY = "array"
        private const val TYPE_NULL = "null"
    }

    /**
     * Each appId gets its own preferences file named from PREFS_PREFIX plus the id, so one mini
     * program cannot read or clear another's keys; lazy means the file is first opened on
     * whichever worker thread touches prefs first.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("${PREFS_PREFIX}${appId}", Context.MODE_PRIVATE)
    }

    /**
     * 设置存储值（异步）
     *
     * @param key 键名
     * @param data 存储数据（支持对象、数组、基本类型）
     * @param callback 回调函数
     */
    fun setStorage(key: String, data: Any?, callback: (JSONObject) -> Unit) {
        // Every public operation runs its work on a new background thread and returns at once, so
        // the callback is invoked on that worker thread and never on the caller's thread; callers
        // must switch threads themselves if they touch UI from it.
        thread {
            try {
                // 验证参数
                if (key.isEmpty()) {
                    val response = JSONObject().apply {
                        put("errMsg", "setStorage:fail key is required")
                    }
                    callback(response)
                    return@thread
                }

                // 序列化数据
                val serializedData = serializeData(data)
                // What is persisted is the whole wrapper text, for example data "hi" becomes
                // {"type":"string","value":"hi"}, so stored sizes include the type tag and JSON
                // punctuation, not just the raw value.
                val dataJson = serializedData.toString()

                // 检查存储空间
                val currentSize = calculateStorageSize()
                // Sizes are measured as bytes of the platform default encoding of the JSON text,
                // the same measure calculateStorageSize applies to stored values.
                val newDataSize = dataJson.toByteArray().size
                // The old value under this key is subtracted so overwriting a key is judged by net
                // growth; a missing key contributes 0.
                val existingSize = prefs.getString(key, null)?.toByteArray()?.size ?: 0

                // Worked case: with 10,485,000 bytes in use, an old value of 200 bytes and a new
                // value of 900 bytes, the projected total is 10,485,700, which is under 10,485,760
                // and is accepted; the key name's bytes are not added for a new key here.
                if (currentSize - existingSize + newDataSize > STORAGE_LIMIT_BYTES) {
                    val response = JSONObject().apply {
                        put("errMsg", "setStorage:fail storage full")
                    }
                    callback(response)
                    return@thread
                }

                // 存储数据
                prefs.edit()
                    .putString(key, dataJson)
                    .apply()

                // The ok response is sent right after apply(), which updates the in-memory
                // preferences immediately and writes to disk later, so a getStorage issued after
                // this callback already sees the new value.
                val response = JSONObject().apply {
                    put("errMsg", "setStorage:ok")
                }
                callback(response)

            } catch (e: Exception) {
                Log.e(TAG, "setStorage failed: ${e.message}")
                val response = JSONObject().apply {
                    put("errMsg", "setStorage:fail ${e.message}")
                }
                callback(response)
            }
        }
    }

    /**
     * 获取存储值（异步）
     *
     * @param key 键名
     * @param callback 回调函数
     */
    fun getStorage(key: String, callback: (JSONObject) -> Unit) {
        thread {
            try {
                // 验证参数
                if (key.isEmpty()) {
                    val response = JSONObject().apply {
                        put("errMsg", "getStorage:fail key is required")
                    }
                    callback(response)
                    return@thread
                }

                // 读取数据
                val dataJson = prefs.getString(key, null)

                if (dataJson == null) {
                    val response = JSONObject().apply {
                        put("errMsg", "getStorage:fail data not found")
                    }
                    callback(response)
                    return@thread
                }

                // 反序列化数据
                val storageItem = JSONObject(dataJson)
                // A stored string that is not valid JSON makes the JSONObject constructor throw,
                // and the catch below turns that into a getStorage:fail response instead of
                // crashing the thread.
                val data = deserializeData(storageItem)

                val response = JSONObject().apply {
                    put("errMsg", "getStorage:ok")
                    // A stored null comes back as JSONObject.NULL so the data field is still
                    // present in the response rather than dropped by put.
                    put("data", data ?: JSONObject.NULL)
                }
                callback(response)

            } catch (e: Exception) {
                Log.e(TAG, "getStorage failed: ${e.message}")
                val response = JSONObject().apply {
                    put("errMsg", "getStorage:fail ${e.message}")
                }
                callback(response)
            }
        }
    }

    /**
     * 移除存储值（异步）
     *
     * @param key 键名
     * @param callback 回调函数
     */
    fun removeStorage(key: String, callback: (JSONObject) -> Unit) {
        thread {
            try {
                // 验证参数
                if (key.isEmpty()) {
                    val response = JSONObject().apply {
                        put("errMsg", "removeStorage:fail key is required")
                    }
                    callback(response)
                    return@thread
                }

                // 检查是否存在
                if (!prefs.contains(key)) {
                    val response = JSONObject().apply {
                        put("errMsg", "removeStorage:fail data not found")
                    }
                    callback(response)
                    return@thread
                }

                // 移除数据
                prefs.edit()
                    .remove(key)
                    .apply()

                val response = JSONObject().apply {
                    put("errMsg", "removeStorage:ok")
                }
                callback(response)

            } catch (e: Exception) {
                Log.e(TAG, "removeStorage failed: ${e.message}")
                val response = JSONObject().apply {
                    put("errMsg", "removeStorage:fail ${e.message}")
                }
                callback(response)
            }
        }
    }

    /**
     * 清空所有存储（异步）
     *
     * @param callback 回调函数
     */
    fun clearStorage(callback: (JSONObject) -> Unit) {
        thread {
            try {
                // 清空所有存储
                prefs.edit()
                    .clear()
                    .apply()

                // clear() removes every key in this appId's file only; other apps' files are
                // untouched.
                val response = JSONObject().apply {
                    put("errMsg", "clearStorage:ok")
                }
                callback(response)

            } catch (e: Exception) {
                Log.e(TAG, "clearStorage failed: ${e.message}")
                val response = JSONObject().apply {
                    put("errMsg", "clearStorage:fail ${e.message}")
                }
                callback(response)
            }
        }
    }

    /**
     * 获取存储信息（异步）
     *
     * @param callback 回调函数
     */
    fun getStorageInfo(callback: (JSONObject) -> Unit) {
        thread {
            try {
                // 获取所有键
                val keys = prefs.all.keys.toList()

                // 计算存储大小
                val currentSize = calculateStorageSize()
                // Division then toInt truncates, so 1536 bytes reports as 1 KB and anything under
                // 1024 bytes reports as 0.
                val currentSizeKB = (currentSize / 1024.0).toInt()

                val response = JSONObject().apply {
                    put("errMsg", "getStorageInfo:ok")
                    put("keys", JSONArray(keys))
                    put("currentSize", currentSizeKB)
                    put("limitSize", STORAGE_LIMIT_KB)
                }
                callback(response)

            } catch (e: Exception) {
                Log.e(TAG, "getStorageInfo failed: ${e.message}")
                val response = JSONObject().apply {
                    put("errMsg", "getStorageInfo:fail ${e.message}")
                }
                callback(response)
            }
        }
    }

    // ========== 数据序列化/反序列化方法 ==========

    /**
     * 序列化数据为统一格式
     * 存储格式：{ "type": "string|number|boolean|object|array|null", "value": 实际值 }
     */
    private fun serializeData(data: Any?): JSONObject {
        val item = JSONObject()

        // Branch order matters: JSONObject and JSONArray are tested before the generic Map and
        // List cases, and anything unrecognised falls through to a string holding its toString()
        // form.
        when {
            data == null || data == JSONObject.NULL -> {
                item.put("type", TYPE_NULL)
                item.put("value", JSONObject.NULL)
            }
            data is String -> {
                item.put("type", TYPE_STRING)
                item.put("value", data)
            }
            data is Number -> {
                item.put("type", TYPE_NUMBER)
                item.put("value", data)
            }
            data is Boolean -> {
                item.put("type", TYPE_BOOLEAN)
                item.put("value", data)
            }
            data is JSONObject -> {
                item.put("type", TYPE_OBJECT)
                item.put("value", data)
            }
            data is JSONArray -> {
                item.put("type", TYPE_ARRAY)
                item.put("value", data)
            }
            // A Map is wrapped with the JSONObject(Map) constructor, so its keys become JSON field
            // names.
            data is Map<*, *> -> {
                // 将Map转换为JSONObject
                item.put("type", TYPE_OBJECT)
                item.put("value", JSONObject(data))
            }
            data is List<*> -> {
                // 将List转换为JSONArray
                item.put("type", TYPE_ARRAY)
                item.put("value", JSONArray(data))
            }
            // Arrays are first turned into a List so JSONArray receives the same input as the List
            // branch.
            data is Array<*> -> {
                item.put("type", TYPE_ARRAY)
                item.put("value", JSONArray(data.toList()))
            }
            else -> {
                // 其他类型尝试转换为字符串
                item.put("type", TYPE_STRING)
                item.put("value", data.toString())
            }
        }

        return item
    }

    /**
     * 反序列化数据
     * 根据 type 字段还原原始类型
     */
    private fun deserializeData(storageItem: JSONObject): Any? {
        // A record without a type field is treated as a string, so a bare {"value":"x"} reads back
        // as "x".
        val type = storageItem.optString("type", TYPE_STRING)

        return when (type) {
            TYPE_STRING -> storageItem.optString("value", "")
            // After parsing, JSON numbers arrive as Integer, Long or Double and are returned as
            // is; any other value is parsed from its string form as a Double, with 0 when that
            // parse fails.
            TYPE_NUMBER -> {
                val value = storageItem.opt("value")
                when (value) {
                    is Int, is Long, is Double, is Float -> value
                    else -> value?.toString()?.toDoubleOrNull() ?: 0
                }
            }
            TYPE_BOOLEAN -> storageItem.optBoolean("value", false)
            // A missing or non-object value yields an empty JSONObject rather than null, and the
            // array case below behaves the same way with an empty JSONArray.
            TYPE_OBJECT -> storageItem.optJSONObject("value") ?: JSONObject()
            TYPE_ARRAY -> storageItem.optJSONArray("value") ?: JSONArray()
            TYPE_NULL -> null
            else -> storageItem.opt("value")
        }
    }

    /**
     * 计算所有存储的总大小（字节）
     */
    private fun calculateStorageSize(): Long {
        // The total covers every entry in this app's preferences file, counting the bytes of each
        // key name plus the bytes of its value's string form; it is recomputed on each call by
        // reading prefs.all.
        var totalSize = 0L

        for ((key, value) in prefs.all) {
            // 键名大小
            totalSize += key.toByteArray().size
            // 值大小
            totalSize += value?.toString()?.toByteArray()?.size ?: 0
        }

        return totalSize
    }

    /**
     * 处理存储 API 调用
     * 统一入口，根据 method 分发到具体方法
     *
     * @param method API 方法名（setStorage/getStorage/removeStorage/clearStorage/getStorageInfo）
     * @param params 参数 JSONObject
     * @param callback 回调函数
     */
    fun handleAPI(method: String, params: JSONObject?, callback: (JSONObject) -> Unit) {
        // Single dispatch point: each known method name pulls its own parameters and forwards the
        // same callback, while unknown names are answered synchronously on the caller's thread
        // instead of on a worker thread.
        when (method) {
            "setStorage" -> {
                // A null params object or a missing key both become an empty string, which the
                // target method then rejects with its key is required message.
                val key = params?.optString("key") ?: ""
                // When data is absent, opt returns null, and an explicit JSON null arrives as
                // JSONObject.NULL; setStorage stores either as the null type instead of failing.
                val data = params?.opt("data")
                setStorage(key, data, callback)
            }
            "getStorage" -> {
                val key = params?.optString("key") ?: ""
                getStorage(key, callback)
            }
            "removeStorage" -> {
                val key = params?.optString("key") ?: ""
                removeStorage(key, callback)
            }
            "clearStorage" -> {
                clearStorage(callback)
            }
            "getStorageInfo" -> {
                getStorageInfo(callback)
            }
            else -> {
                val response = JSONObject().apply {
                    put("errMsg", "$method:fail not implemented")
                }
                callback(response)
            }
        }
    }
}
