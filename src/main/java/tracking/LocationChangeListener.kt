package tracking

import android.location.Location

fun interface LocationChangeListener {
    fun onLocationChanged(location: Location?)
}
