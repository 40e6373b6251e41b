/*
 * Checks MiniProgramActivity with its bridge: the JSBridge script put into pages, callbacks sent
 * back through evaluateJavascript, missing pages, the back key and page stack rules for
 * navigateTo, navigateBack, redirectTo and reLaunch. Pages are written through TestHost, and what
 * is shown is read from the WebView shadow's last loadDataWithBaseURL.
 */
package com.galrezo.miniprogram

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MiniProgramActivityTest {

    private val host = TestHost()

    /**
     * Only the newest loaded page counts, so after each navigation this returns the page now
     * shown.
     */
    private fun MiniProgramActivity.shownPage() = shadowOf(webView).lastLoadDataWithBaseURL.data

    @Test
    fun aBridgeCallFromThePageComesBackAsItsCallback() {
        host.page("app", "pages/index/index")
        val screen = host.launch().get()
        assertTrue(screen.shownPage().contains("window.JSBridge"))

        val id = screen.post("showToast", JSONObject().put("title", "hi"))
        // The answer reaches the page as a JSBridge.onCallback call carrying the id that post
        // returned and the result JSON.
        assertEquals("JSBridge.onCallback(\"$id\", {\"errMsg\":\"showToast:ok\"});", shadowOf(screen.webView).lastEvaluatedJavascript)
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        assertEquals("foo:fail not implemented", screen.call("foo").getString("errMsg"))
    }

    @Test
    fun aMissingPageIsNullAndAMissingEntryPageClosesTheScreen() {
        host.page("app", "pages/index/index")
        val screen = host.launch().get()
        assertNull(screen.loadPageHtml("pages/none/none", emptyMap()))
        // A missing page gives null from loadPageHtml, and a navigateTo to it fails without
        // changing the page.
        assertEquals("navigateTo:fail page not found", screen.call("navigateTo", JSONObject().put("url", "pages/none/none")).getString("errMsg"))

        // "other" has no pages, so its screen finishes in onCreate; destroying it still runs the
        // close callback and clears the current mini program.
        val broken = host.launch("other")
        assertTrue(broken.get().isFinishing)
        broken.pause().stop().destroy()
        assertNull(host.call("getCurrentMiniProgram"))
    }

    @Test
    fun backGoesOnePageBackWhileDeeperThanOneElseCloses() {
        host.page("app", "pages/index/index", "first")
        host.page("app", "pages/detail/detail", "second")
        val screen = host.launch().get()

        val to = screen.call("navigateTo", JSONObject().put("url", "/pages/detail/detail?id=1&name=a%20b"))
        assertEquals("navigateTo:ok", to.getString("errMsg"))
        assertTrue(screen.shownPage().contains("second"))
        // The query after "?" is parsed and decoded, so "a%20b" reaches the page as "a b".
        assertTrue(screen.shownPage().contains("query: {\"id\":\"1\",\"name\":\"a b\"}"))

        @Suppress("DEPRECATION") screen.onBackPressed()
        // The page change after back may not be there yet, so the loop runs the main looper and
        // waits 10 ms at a time, up to 100 tries, until "first" shows.
        repeat(100) { if (!screen.shownPage().contains("first")) { shadowOf(screen.mainLooper).idle(); Thread.sleep(10) } }
        assertTrue(screen.shownPage().contains("first"))
        assertFalse(screen.isFinishing)
        assertEquals("navigateBack:fail already at root", screen.call("navigateBack").getString("errMsg"))

        @Suppress("DEPRECATION") screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun redirectKeepsTheDepthReLaunchResetsItAndTheStackStopsAtTen() {
        host.page("app", "pages/index/index", "first")
        host.page("app", "pages/detail/detail", "second")
        val screen = host.launch().get()
        val url = JSONObject().put("url", "pages/detail/detail")

        // redirectTo replaces the top page, so the depth stays 1 and navigateBack still fails at
        // the root.
        assertEquals("redirectTo:ok", screen.call("redirectTo", url).getString("errMsg"))
        assertEquals("navigateBack:fail already at root", screen.call("navigateBack").getString("errMsg"))
        // Nine navigateTo calls take the depth from 1 to 10; the tenth call fails because the
        // stack stops at ten pages.
        repeat(9) { assertEquals("navigateTo:ok", screen.call("navigateTo", url).getString("errMsg")) }
        assertEquals("navigateTo:fail page stack overflow", screen.call("navigateTo", url).getString("errMsg"))
        // A delta of 20 is larger than the stack, yet it succeeds and stops at the root.
        assertEquals("navigateBack:ok", screen.call("navigateBack", JSONObject().put("delta", 20)).getString("errMsg"))
        assertEquals("navigateBack:fail already at root", screen.call("navigateBack").getString("errMsg"))

        screen.call("navigateTo", url)
        // reLaunch resets the stack to the one page, so the next back key closes the screen.
        assertEquals("reLaunch:ok", screen.call("reLaunch", JSONObject().put("url", "pages/index/index")).getString("errMsg"))
        assertTrue(screen.shownPage().contains("first"))
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
