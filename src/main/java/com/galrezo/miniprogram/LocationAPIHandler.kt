/*
 * Serves the getLocation mini-program API from Android's LocationManager. Without location
 * permission it requests it and parks the callback; the host activity forwards
 * onRequestPermissionsResult here, which retries or answers auth denied. With permission it answers
 * with the newest last-known fix of the enabled GPS and network providers, or waits for one fresh
 * fix when neither has one.
 */
package com.galrezo.miniprogram

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import org.json.JSONObject

class LocationAPIHandler(
    private val activity: Activity,
    private val appId: String
) {
    companion object {
        private const val TAG = "LocationAPIHandler"
        const val REQUEST_LOCATION_PERMISSION = 5001
        private val LOCATION_PERMISSIONS =
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Callback of a getLocation call waiting for the permission result. */
    private var pendingCallback: ((JSONObject) -> Unit)? = null

    fun handleAPI(method: String, params: JSONObject?, callback: (JSONObject) -> Unit) {
        when (method) {
            "getLocation" -> getLocation(callback)
            else -> callback(JSONObject().put("errMsg", "$method:fail not implemented"))
        }
    }

    private fun getLocation(callback: (JSONObject) -> Unit) {
        if (!hasLocationPermission()) {
            pendingCallback = callback
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION)
            return
        }

        try {
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { manager.isProviderEnabled(it) }
            if (providers.isEmpty()) {
                callback(JSONObject().put("errMsg", "getLocation:fail no location provider enabled"))
                return
            }

            val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            if (last != null) {
                callback(locationResult(last))
                return
            }

            // No fix is known yet: wait for one fresh fix, which is null when none comes in time.
            LocationManagerCompat.getCurrentLocation(
                manager, providers[0], null as CancellationSignal?, ContextCompat.getMainExecutor(activity)
            ) { location ->
                callback(
                    if (location != null) locationResult(location)
                    else JSONObject().put("errMsg", "getLocation:fail no location fix")
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getLocation failed: ${e.message}")
            callback(JSONObject().put("errMsg", "getLocation:fail ${e.message}"))
        }
    }

    private fun locationResult(location: Location) = JSONObject().apply {
        put("errMsg", "getLocation:ok")
        put("latitude", location.latitude)
        put("longitude", location.longitude)
        put("speed", location.speed.toDouble())
        put("accuracy", location.accuracy.toDouble())
        put("altitude", location.altitude)
    }

    private fun hasLocationPermission() = LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        val callback = pendingCallback ?: return
        pendingCallback = null
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            getLocation(callback)
        } else {
            callback(JSONObject().put("errMsg", "getLocation:fail auth denied"))
        }
    }
}
