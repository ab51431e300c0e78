/*
 * Small handler contracts, a clamp, and a byte reader with a moving cursor.
 */
package util

interface ListenerHandler {
    fun accept(value: Any?)
}

interface ReplyHandler {
    fun onMessageReply(reply: Any?)
}

object Numbers {
    /**
     * 15 within 0..10 gives 10; when min exceeds max, min wins.
     */
    fun constrainValue(value: Long, min: Long, max: Long) = maxOf(min, minOf(value, max))
}

class ParsableBytes(@JvmField val data: ByteArray) {
    @JvmField var position = 0

    fun bytesLeft() = data.size - position

    /**
     * The mask turns a signed byte such as 0xB5, stored as -75, back into 181.
     */
    fun readUnsignedByte() = data[position++].toInt() and 0xFF

    fun readBytes(count: Int): ByteArray {
        // The cursor moves first, so the copy spans the count bytes just passed.
        position += count
        return data.copyOfRange(position - count, position)
    }
}
