package tordatro.plugin

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat.checkSelfPermission
import com.flutter.doctor.background_tordatro.services.LocationService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import tracking.LocationChangeListener
import tracking.LocationTracker

class BackgroundTordatroPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel

    private val locationTracker = LocationTracker()


    private fun hasLocationPermission(): Boolean {
        val fineLocationGranted = checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseLocationGranted = checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Both fine and coarse must be granted; missing either one counts as denied.
        if (fineLocationGranted != PackageManager.PERMISSION_GRANTED ||
            coarseLocationGranted != PackageManager.PERMISSION_GRANTED
        ) {
            onPermissionDenied()
            return false
        }

        return true
    }
    private fun onPermissionDenied() {
        Log.e("TAG", "onPermissionDenied: no location permission")
    }
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val services = manager.getRunningServices(Integer.MAX_VALUE)
        for (service in services) {
            // Services are matched by fully qualified class name only, across every running
            // service the system reports.
            if (service.service.className == serviceClass.name) {
                return true
            }
        }
        return false
    }

    private fun startLocationService(postUrl: String, currentUrl: String) {
        if (!hasLocationPermission()) {
            throw SecurityException("no location permission")
        }
        Log.e("TAG", "startLocationService: Runing")
        // An already running service makes this a no-op, so the tracker below is never started a
        // second time.
        if (isServiceRunning(context, LocationService::class.java)) {
            return
        }
        val locationServiceIntent = Intent(context, LocationService::class.java)
        locationServiceIntent.putExtra("postUrl", postUrl)
        locationServiceIntent.putExtra("currentUrl", currentUrl)
        // From Android O onward a background start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(locationServiceIntent)
        } else {
            context.startService(locationServiceIntent)
        }

        locationTracker.start(context, LocationChangeLogger())
    }

    private fun restartLocationService(postUrl: String, currentUrl: String) {
         // Stopping first matters: otherwise the running-service check in startLocationService
         // would see the old service and return without applying the new URLs.
         stopLocationService()
         startLocationService(postUrl, currentUrl)
    }

    private fun stopLocationService() {
        try {
            // The tracker is stopped before the service; any exception from either is caught so
            // the Dart call still gets its reply.
            locationTracker.stop()

            val locationServiceIntent = Intent(context, LocationService::class.java)
            context.stopService(locationServiceIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept so service starts do not depend on an activity.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "background_tordatro")
        channel.setMethodCallHandler(this)

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        locationTracker.stop()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startLocationService" -> {
                // A missing argument makes !! throw here, before any service is started.
                val postUrl = call.argument<String>("postUrl")!!
                val currentUrl = call.argument<String>("currentUrl")!!
                startLocationService(postUrl, currentUrl)
                result.success("startLocationService")
            }
            "stopLocationService" -> {
                stopLocationService()
                result.success("stopLocationService")
            }
            "stopAlarm" -> {
                val postUrl = call.argument<String>("postUrl")!!
                val currentUrl = call.argument<String>("currentUrl")!!
                restartLocationService(postUrl, currentUrl)
                result.success("stopAlarm")
            }
            "requestPermissions" -> {
                // The check's outcome is not sent back; the reply is the same string whether or
                // not permission is held.
                hasLocationPermission()
                result.success("requestPermissions")
            }
            else -> result.notImplemented()
        }
    }

    class LocationChangeLogger: LocationChangeListener {



        override fun onLocationChanged(location: Location?) {
            // Null locations are ignored.
            location?.let {
             Log.d("TAG", "startLocationService: location " + location.toString())
             Log.d("TAG", "On interface")
          }
            }

    }

}
