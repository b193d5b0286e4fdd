package tracking

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class LocationTracker {
    private var listener: LocationChangeListener? = null
    private var locationManager: LocationManager? = null
    private val locationListener = LocationListener { listener?.onLocationChanged(it) }

    fun start(context: Context, listener: LocationChangeListener) {
        this.listener = listener
        locationManager = context.getSystemService(LocationManager::class.java)
        locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper())
    }

    fun stop() {
        locationManager?.removeUpdates(locationListener)
    }
}
