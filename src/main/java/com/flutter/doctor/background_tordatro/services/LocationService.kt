package com.flutter.doctor.background_tordatro.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import tracking.LocationTracker

class LocationService : Service() {
    private val locationTracker = LocationTracker()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val urls = listOfNotNull(intent?.getStringExtra("postUrl"), intent?.getStringExtra("currentUrl"))
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel("location", "Location", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, "location")
        } else Notification.Builder(this)
        startForeground(1, builder.setSmallIcon(android.R.drawable.ic_menu_mylocation).build())
        locationTracker.start(this) { location ->
            location ?: return@start
            val json = "{\"latitude\":${location.latitude},\"longitude\":${location.longitude}}"
            thread { urls.forEach { post(it, json) } }
        }
        return START_REDELIVER_INTENT
    }

    private fun post(url: String, json: String) {
        try {
            (URL(url).openConnection() as HttpURLConnection).run {
                doOutput = true // POST
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(json.toByteArray()) }
                Log.d("TAG", "post: $url $responseCode")
            }
        } catch (e: Exception) {
            Log.e("TAG", "post: $url failed", e)
        }
    }

    override fun onDestroy() = locationTracker.stop()

    override fun onBind(intent: Intent?) = null
}
