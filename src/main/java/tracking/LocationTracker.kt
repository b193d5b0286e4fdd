package tracking

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationListenerCompat

fun interface LocationChangeListener {
    fun onLocationChanged(location: Location?)
}

class LocationTracker {
    private var removeUpdates = {}

    fun start(context: Context, listener: LocationChangeListener) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationListener = LocationListenerCompat(listener::onLocationChanged)
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener)
        removeUpdates = { locationManager.removeUpdates(locationListener) }
    }

    fun stop() = removeUpdates()
}
