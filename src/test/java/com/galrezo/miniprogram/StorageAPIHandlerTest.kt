/*
 * Tests the storage calls of a mini program screen. Values stored with setStorage come back with
 * their JSON types. Each mini program id keeps its own store. Removal, clearing, the key rule and
 * the size limit are also checked. Pages are written under two ids, app and other, so that both
 * can be launched from one host.
 */
package com.galrezo.miniprogram

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageAPIHandlerTest {

    private val host = TestHost().apply { page("app", "pages/index/index"); page("other", "pages/index/index") }
    private val screen = host.launch("app").get()

    private fun key(key: String) = JSONObject().put("key", key)
    /**
     * Returns only errMsg. A Kotlin null passed to put drops the data key, while JSONObject.NULL
     * keeps it.
     */
    private fun set(key: String, data: Any?) = screen.call("setStorage", key(key).put("data", data)).getString("errMsg")

    @Test
    fun storedValuesComeBackWithTheirTypes() {
        assertEquals("setStorage:ok", set("user", JSONObject().put("name", "xm").put("tags", JSONArray(listOf(1, 2)))))
        set("count", 3)
        set("ok", true)
        set("nothing", null)
        set("explicit", JSONObject.NULL)

        assertEquals("""{"name":"xm","tags":[1,2]}""", screen.call("getStorage", key("user")).getJSONObject("data").toString())
        assertEquals(3, screen.call("getStorage", key("count")).get("data"))
        assertEquals(true, screen.call("getStorage", key("ok")).get("data"))
        // A missing data key and an explicit JSON null both read back as JSONObject.NULL.
        assertEquals(JSONObject.NULL, screen.call("getStorage", key("nothing")).get("data"))
        assertEquals(JSONObject.NULL, screen.call("getStorage", key("explicit")).get("data"))

        val info = screen.call("getStorageInfo")
        assertEquals(setOf("user", "count", "ok", "nothing", "explicit"), (0 until 5).map { info.getJSONArray("keys").getString(it) }.toSet())
        // 10240 matches 10 * 1024 * 1024 bytes counted in KB, the unit the size checks below rely
        // on.
        assertEquals(10240, info.getInt("limitSize"))
    }

    @Test
    fun eachMiniProgramHasItsOwnStorage() {
        set("k", "mine")
        val other = host.launch("other").get()
        // The other id cannot see app's key, and clearing its own store leaves app's value in
        // place.
        assertEquals("getStorage:fail data not found", other.call("getStorage", key("k")).getString("errMsg"))
        assertEquals("clearStorage:ok", other.call("clearStorage").getString("errMsg"))
        assertEquals("mine", screen.call("getStorage", key("k")).getString("data"))
    }

    @Test
    fun removeClearAndTheRulesOnKeysAndSize() {
        assertEquals("setStorage:fail key is required", set("", "x"))
        set("k", "v")
        assertEquals("removeStorage:ok", screen.call("removeStorage", key("k")).getString("errMsg"))
        assertEquals("removeStorage:fail data not found", screen.call("removeStorage", key("k")).getString("errMsg"))

        set("small", "x".repeat(1000))
        // With small holding 1000 characters, the two values add up to exactly 10 * 1024 * 1024
        // characters, and this set is expected to be refused.
        assertEquals("setStorage:fail storage full", set("big", "x".repeat(10 * 1024 * 1024 - 1000)))
        // Overwriting small with 10 MB minus 100 fits, so the old value of a replaced key is not
        // counted alongside the new one.
        assertEquals("setStorage:ok", set("small", "x".repeat(10 * 1024 * 1024 - 100)))
        assertTrue(screen.call("getStorageInfo").getInt("currentSize") >= 10239)

        assertEquals("clearStorage:ok", screen.call("clearStorage").getString("errMsg"))
        assertEquals(0, screen.call("getStorageInfo").getJSONArray("keys").length())
    }
}
