/*
 * Drives the plugin's channel methods under Robolectric through TestHost, and checks their effects
 * on the started MiniProgramActivity, its WebView shadow, MiniProgramManager and the files under
 * filesDir. The tests cover launching before and after init, what happens without an activity or
 * for unknown methods, user info reaching the bridge, and deleting mini programs.
 */
package com.galrezo.miniprogram

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterMiniProgramPluginTest {

    @Test
    fun launchOpensTheEntryPageOnlyAfterInitAndClosingClearsTheCurrentOne() {
        val host = TestHost()
        host.page("app", "pages/home/home", "home page")
        // Before init, launchMiniProgram answers false.
        assertEquals(false, host.call("launchMiniProgram", mapOf("appId" to "app")))

        // The leading slash and the number 7 check that the activity trims the path and turns
        // query values into strings.
        val screen = host.launch("app", "/pages/home/home", mapOf("id" to 7))
        assertEquals(mapOf("appId" to "app"), host.call("getCurrentMiniProgram"))
        val page = shadowOf(screen.get().webView).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("home page"))
        assertTrue(page.data.contains("query: {\"id\":\"7\"}"))
        assertTrue(page.baseUrl.endsWith("/files/miniprogram/app/"))

        // Destroying the screen runs its close callback, after which no mini program is current.
        screen.pause().stop().destroy()
        assertNull(host.call("getCurrentMiniProgram"))
    }

    @Test
    fun callsNeedingAnActivityFailWithoutOneAndUnknownMethodsAreNotImplemented() {
        val host = TestHost(attachActivity = false)
        // With no activity attached, both init and launch fail with NO_ACTIVITY, while an unknown
        // method still gets notImplemented.
        assertEquals("error NO_ACTIVITY", host.init())
        assertEquals("error NO_ACTIVITY", host.call("launchMiniProgram", mapOf("appId" to "app")))
        assertEquals("notImplemented", host.call("noSuchMethod"))
    }

    @Test
    fun userInfoSetOverTheChannelReachesTheBridge() {
        val host = TestHost()
        host.page("app", "pages/index/index")
        // A plain string is rejected as setUserInfo arguments, while a map is accepted.
        assertEquals("error INVALID_PARAMS", host.call("setUserInfo", "Xiaoming"))
        assertEquals(true, host.call("setUserInfo", mapOf("nickName" to "Xiaoming", "gender" to 1)))
        val screen = host.launch().get()

        val login = screen.call("login")
        assertEquals("login:ok", login.getString("errMsg"))
        // A login code is accepted for the appId it was issued to and rejected for any other.
        assertTrue(MiniProgramManager.validateLoginCode("app", login.getString("code")))
        assertFalse(MiniProgramManager.validateLoginCode("other", login.getString("code")))
        val user = screen.call("getUserInfo").getJSONObject("userInfo")
        assertEquals("Xiaoming", user.getString("nickName"))
        assertEquals(1, user.getInt("gender"))
        assertEquals("checkSession:ok", screen.call("checkSession").getString("errMsg"))

        // After clearUserInfo, login fails and the earlier code is no longer accepted.
        assertEquals(true, host.call("clearUserInfo"))
        assertEquals("login:fail 用户未登录", screen.call("login").getString("errMsg"))
        assertFalse(MiniProgramManager.validateLoginCode("app", login.getString("code")))
        assertTrue(screen.call("getUserProfile").getString("errMsg").startsWith("getUserProfile:fail"))
    }

    @Test
    fun removeDeletesOneMiniProgramAndClearAllDeletesEvery() {
        val host = TestHost()
        val a = host.page("a", "pages/index/index")
        val b = host.page("b", "pages/index/index")
        host.init()

        assertEquals(true, host.call("removeMiniProgram", mapOf("appId" to "a")))
        assertFalse(a.exists())
        assertFalse(File(host.main.filesDir, "miniprogram/a").exists())
        assertTrue(b.exists())

        host.page("c", "pages/index/index")
        assertEquals(true, host.call("clearAllMiniPrograms"))
        // A missing folder (listFiles returns null) counts as zero entries.
        assertEquals(0, File(host.main.filesDir, "miniprogram").listFiles()?.size ?: 0)
    }
}
