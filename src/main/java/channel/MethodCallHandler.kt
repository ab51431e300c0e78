/*
 * Channel types: a named call with its arguments, handlers that answer calls, and value handlers
 * applied to a listener.
 */
package channel

class ChannelCall(@JvmField val method: String, @JvmField val arguments: Any?)

interface ChannelResult

interface MethodCallHandler {
    fun onMethodCall(call: ChannelCall, result: ChannelResult)
}

interface ValueHandler {
    fun applyTo(listener: Any?)
}
