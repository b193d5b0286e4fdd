package example

import org.junit.Test
import org.robolectric.shadows.ShadowLog
import tordatro.plugin.Host

class Example : Host() {
    @Test
    fun run() {
        println(call("startLocationService", System.getProperty("postUrl"), System.getProperty("currentUrl")))
        val service = startService()
        val fixes = System.getProperty("fixes").split(" ")
        for (fix in fixes) fix.split(",").map(String::toDouble).let { fix(it[0], it[1]) }
        repeat(200) { if (ShadowLog.getLogsForTag("TAG").count { it.msg.startsWith("post:") } < 2 * fixes.size) Thread.sleep(50) }
        println(call("stopLocationService"))
        service.destroy()
    }
}
