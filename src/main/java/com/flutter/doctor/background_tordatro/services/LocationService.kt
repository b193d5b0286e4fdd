package com.flutter.doctor.background_tordatro.services

import android.app.Service
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import tracking.LocationTracker

class LocationService : Service() {
    private val locationTracker = LocationTracker()
    private val sender = Executors.newSingleThreadExecutor()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val urls = listOf("postUrl", "currentUrl").mapNotNull { intent?.getStringExtra(it) }
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("location", NotificationManagerCompat.IMPORTANCE_LOW).setName("Location").build())
        startForeground(1, NotificationCompat.Builder(this, "location").setSmallIcon(android.R.drawable.ic_menu_mylocation).build())
        locationTracker.start(this) { location ->
            location ?: return@start
            val json = "{\"latitude\":${location.latitude},\"longitude\":${location.longitude}}"
            sender.execute { urls.forEach { post(it, json) } }
        }
        return START_REDELIVER_INTENT
    }

    private fun post(url: String, json: String) {
        try {
            (URL(url).openConnection() as HttpURLConnection).run {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(json.toByteArray()) }
                Log.d("TAG", "post: $url $responseCode")
            }
        } catch (e: Exception) {
            Log.e("TAG", "post: $url failed", e)
        }
    }

    override fun onDestroy() {
        locationTracker.stop()
        sender.shutdown()
    }

    override fun onBind(intent: Intent?) = null
}
