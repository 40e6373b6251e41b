/*
 * Checks getLocation end to end: permissions, enabled providers and known fixes are set on
 * Robolectric's shadows, and the request is sent through a launched MiniProgramActivity. The tests
 * cover the newest known fix, waiting for a fresh fix, no enabled provider, and the permission
 * request with its denied and granted outcomes.
 */
package com.galrezo.miniprogram

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationAPIHandlerTest {

    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh TestHost and
     * LocationManager shadow state.
     */
    private val host = TestHost()
    private val manager = host.main.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Only latitude and time differ between fixes, so the answered latitude shows which fix the
     * handler chose.
     */
    private fun fix(provider: String, latitude: Double, time: Long) = Location(provider).apply {
        this.latitude = latitude
        longitude = 116.4
        altitude = 50.0
        speed = 2f
        accuracy = 10f
        this.time = time
    }

    private fun screen(): MiniProgramActivity {
        host.page("app", "pages/index/index")
        return host.launch().get()
    }

    @Test
    fun getLocationAnswersTheNewestKnownFix() {
        shadowOf(host.main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // GPS has latitude 39.9 at time 1000 and network has 31.2 at time 2000; maxByOrNull on
        // time picks the network fix, so the expected latitude is 31.2.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9, 1000))
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.2, 2000))

        val result = screen().call("getLocation")
        assertEquals("getLocation:ok", result.getString("errMsg"))
        assertEquals(31.2, result.getDouble("latitude"), 1e-9)
        assertEquals(116.4, result.getDouble("longitude"), 1e-9)
        assertEquals(50.0, result.getDouble("altitude"), 1e-9)
        assertEquals(2.0, result.getDouble("speed"), 1e-9)
        assertEquals(10.0, result.getDouble("accuracy"), 1e-9)
    }

    @Test
    fun withoutAKnownFixItWaitsForAFreshOne() {
        shadowOf(host.main.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Only network is enabled and has no known fix, so the handler waits on getCurrentLocation
        // with providers[0], which is network.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val screen = screen()
        // post is used instead of call because the answer only comes after simulateLocation
        // delivers a fix.
        val id = screen.post("getLocation")
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 22.5, 3000))
        assertEquals(22.5, screen.resultOf(id).getDouble("latitude"), 1e-9)
    }

    @Test
    fun withNoProviderEnabledItFails() {
        shadowOf(host.main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals("getLocation:fail no location provider enabled", screen().call("getLocation").getString("errMsg"))
    }

    @Test
    fun withoutPermissionItAsksAndAnswersTheOutcome() {
        // No permission is granted here, so getLocation parks the callback and asks for permission
        // first.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9, 1000))
        val screen = screen()

        val denied = screen.post("getLocation")
        // The request carries REQUEST_LOCATION_PERMISSION, which is the only code
        // onRequestPermissionsResult acts on.
        assertEquals(LocationAPIHandler.REQUEST_LOCATION_PERMISSION, shadowOf(screen).lastRequestedPermission.requestCode)
        screen.answerPermissions(granted = false)
        assertEquals("getLocation:fail auth denied", screen.resultOf(denied).getString("errMsg"))

        val granted = screen.post("getLocation")
        // On a grant, getLocation runs again and answers with the GPS fix set above.
        screen.answerPermissions(granted = true)
        assertEquals("getLocation:ok", screen.resultOf(granted).getString("errMsg"))
    }
}
