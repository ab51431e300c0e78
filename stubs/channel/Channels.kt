// Stand-in for the engine side of the app's method channels (the UI code that sends method calls).
package channel

object Channels {
    @JvmField val handlers = HashMap<String, MethodCallHandler>()
}
