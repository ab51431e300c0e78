/*
 * The reply side of a channel call, with success, error and not-implemented answers.
 */
package bridge

import channel.ChannelResult

// The engine hands it in with each method call.
interface MethodResult : ChannelResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
