/*
 * Parses SEI messages in a byte buffer and copies caption data blocks to every output track.
 * consume walks type and size pairs read by readValue and checks the registered header. It hands
 * matching payloads to consumeCcData, then always moves the position to the payload end, so
 * reading a header that does not match never shifts later messages.
 */
package extractor

import subtitle.EncodedSample
import util.ParsableBytes

interface KeyHandler {
    fun clampPosition(currentTimeUs: Long): Long
}

class StreamMetadata(@JvmField val sampleRate: Int, @JvmField val totalSamples: Long)

object SeiUtil {
    // Country 0xB5, provider 0x0031, user id "GA94", user data type 3.
    private val GA94_HEADER = byteArrayOf(0xB5.toByte(), 0, 0x31, 0x47, 0x41, 0x39, 0x34, 3)

    // ATSC A/53 caption data in user_data_registered_itu_t_t35 SEI messages.
    fun consume(timeUs: Long, buffer: ParsableBytes, outputs: List<MutableList<EncodedSample>>) {
        // The last byte is the RBSP trailing bits.
        while (buffer.bytesLeft() > 1) {
            val type = readValue(buffer)
            val size = readValue(buffer)
            // A size of -1 also stops here, because the buffer ran out inside the header. For
            // example, type 4 with size 40 and only 2 bytes left stops the loop.
            if (size < 0 || size > buffer.bytesLeft()) return
            val next = buffer.position + size
            // The 8-byte header is read only for type 4 payloads of at least 8 bytes; the &&
            // short-circuit leaves other payloads unread.
            if (type == 4 && size >= 8 && buffer.readBytes(8).contentEquals(GA94_HEADER)) consumeCcData(timeUs, buffer, outputs)
            buffer.position = next
        }
    }

    fun consumeCcData(timeUs: Long, buffer: ParsableBytes, outputs: List<MutableList<EncodedSample>>) {
        val flags = buffer.readUnsignedByte()
        // The low five bits count 3-byte triplets, so flags 0x42 give 2 triplets, which is 6
        // bytes.
        if (flags and 0x40 == 0) return
        buffer.position++ // em_data
        val ccData = buffer.readBytes((flags and 0x1F) * 3)
        // Every output gets its own sample, but all of those samples share one ccData array.
        for (output in outputs) output.add(EncodedSample(timeUs, ccData))
    }

    // A run of 0xFF bytes plus a last byte, summed; -1 when the buffer ends first.
    private fun readValue(buffer: ParsableBytes): Int {
        // For example, 0xFF followed by 0x02 gives 255 + 2 = 257.
        var value = 0
        do {
            if (buffer.bytesLeft() == 0) return -1
            val b = buffer.readUnsignedByte()
            value += b
        } while (b == 0xFF)
        return value
    }
}
