package channel

/** One call from the host UI: a method name and its arguments, read by key when they form a map. */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** Answers the host UI's method calls. */
interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

/** The answer to one method call, handed in by the host UI. */
interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

/** Where events to the host UI go, handed in by the host UI when it subscribes. */
interface EventSink {
    fun success(event: Any?)
}

/** Starts and ends the host UI's subscription to events. */
interface EventStreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel()
}
