package tordatro.plugin

import android.Manifest.permission.*
import android.location.*
import com.flutter.doctor.background_tordatro.services.LocationService
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import java.net.InetSocketAddress
import java.util.concurrent.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
open class Host {
    val app = RuntimeEnvironment.getApplication()
    val shadowApp = shadowOf(app).apply { grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION) }
    private val messenger = BinaryMessenger().also { BackgroundTordatroPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, it)) }

    fun call(method: String, postUrl: String? = null, currentUrl: String? = null) =
        messenger.invokeMethod("background_tordatro", method, mapOf("postUrl" to postUrl, "currentUrl" to currentUrl))

    fun startService() = Robolectric.buildService(LocationService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1)

    fun fix(latitude: Double, longitude: Double = 0.0) {
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location("gps").apply { setLatitude(latitude); setLongitude(longitude) })
        ShadowLooper.idleMainLooper()
    }
}

class BackgroundTordatroPluginTest : Host() {
    @Test
    fun channelMethods() {
        assertEquals("stopLocationService", call("stopLocationService"))
        assertEquals(LocationService::class.java.name, shadowApp.nextStoppedService.component?.className)
        assertEquals("requestPermissions", call("requestPermissions"))
        assertSame(NotImplemented, call("unknown"))
        assertThrows(Exception::class.java) { call("startLocationService", "a") }
        shadowApp.denyPermissions(ACCESS_COARSE_LOCATION)
        assertThrows(SecurityException::class.java) { call("startLocationService", "a", "b") }
        assertNull(shadowApp.nextStartedService)
    }

    @Test
    fun servicePostsEachFixToBothUrlsUntilDestroyed() {
        val received = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            received.add("${it.requestURI} ${it.requestHeaders["Content-Type"]} " + String(it.requestBody.readBytes()))
            it.sendResponseHeaders(200, -1)
        }
        server.start()
        fun next(seconds: Long = 9) = received.poll(seconds, TimeUnit.SECONDS)
        fun json(latitude: Double) = " [application/json] {\"latitude\":$latitude,\"longitude\":0.0}"
        val url = "http://127.0.0.1:${server.address.port}/"
        assertEquals("startLocationService", call("startLocationService", url + "post", url + "current"))
        var service = startService()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        fix(1.5)
        fix(2.5)
        assertEquals(listOf(1.5, 2.5).flatMap { listOf("/post" + json(it), "/current" + json(it)) }, List(4) { next() })
        assertEquals("stopAlarm", call("stopAlarm", "http://127.0.0.1:1/", url + "new"))
        assertNotNull(shadowApp.nextStoppedService)
        service.destroy()
        service = startService()
        fix(3.5)
        assertEquals(listOf("/new" + json(3.5), null), listOf(next(), next(1)))
    }
}
