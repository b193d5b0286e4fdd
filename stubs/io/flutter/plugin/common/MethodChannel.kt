// Stand-in for the Flutter engine's method channels.
package io.flutter.plugin.common

object NotImplemented

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun invokeMethod(channel: String, method: String, arguments: Map<*, *>?): Any? {
        var reply: Any? = NotImplemented
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() {}
        })
        return reply
    }
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.handlers[name] = handler }

    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result { fun success(result: Any?); fun notImplemented() }
}

class MethodCall(val method: String, val arguments: Map<*, *>?) {
    fun <T> argument(key: String) = arguments?.get(key) as T?
}
