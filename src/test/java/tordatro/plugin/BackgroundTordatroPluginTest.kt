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
    val shadowApp = shadowOf(app)
    private val messenger = BinaryMessenger()

    init {
        BackgroundTordatroPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        shadowApp.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    }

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
        assertEquals("stopAlarm", call("stopAlarm", "c", "d"))
        repeat(2) { assertEquals(LocationService::class.java.name, shadowApp.nextStoppedService.component?.className) }
        val intent = shadowApp.nextStartedService
        assertEquals("c d", intent.getStringExtra("postUrl") + " " + intent.getStringExtra("currentUrl"))
        assertEquals("requestPermissions", call("requestPermissions"))
        assertSame(NotImplemented, call("unknown"))
    }

    @Test
    fun servicePostsEachFixToBothUrlsUntilDestroyed() {
        val received = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            received.add("${it.requestURI} ${it.requestHeaders["Content-Type"]} " + String(it.requestBody.readBytes()))
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        assertEquals("startLocationService", call("startLocationService", url + "post", url + "current"))
        val service = startService()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        fix(1.5)
        val json = " [application/json] {\"latitude\":1.5,\"longitude\":0.0}"
        assertEquals(listOf("/post$json", "/current$json"), List(2) { received.poll(9, TimeUnit.SECONDS) })
        service.destroy()
        fix(2.5)
        assertNull(received.poll(1, TimeUnit.SECONDS))
        server.stop(0)
    }
}
