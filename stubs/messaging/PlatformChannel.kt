// Stand-in for the UI engine's method channel between the app and its UI: the UI calls the app's
// handler through call, and reads what the app sends in sent.
package messaging

class PlatformChannel(private val handler: (method: String, arguments: Map<String, Any?>) -> Any?) {
    val sent = mutableListOf<Pair<String, Any?>>()

    fun call(method: String, arguments: Map<String, Any?>): Any? = handler(method, arguments)

    fun send(method: String, arguments: Any?, callback: ((Any?) -> Unit)?) {
        sent += method to arguments
    }
}
