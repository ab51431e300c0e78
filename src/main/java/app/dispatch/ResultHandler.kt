/*
 * Declares the contract for building track steps and the record for one track entry, and
 * serializes timed cues into bytes. A ResultHandler turns one renderer's format group and its
 * per-format support values into a read-only list. Each TrackEntry in that list carries one
 * format's index and support value, plus selection parameters that all entries share.
 */
package app.dispatch

import collect.ArrayFixedList
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import player.FormatGroup

interface ResultHandler {
    fun buildSteps(rendererIndex: Int, group: FormatGroup, support: IntArray): ArrayFixedList
}

class SelectionParameters

class TrackEntry(
    @JvmField val rendererIndex: Int,
    @JvmField val group: FormatGroup,
    @JvmField val index: Int,
    @JvmField val parameters: SelectionParameters,
    @JvmField val support: Int,
)

object CueSerializer {
    // The duration, the cue count, then each cue as modified UTF-8.
    fun encode(durationUs: Long, cues: List<String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeLong(durationUs)
            out.writeInt(cues.size)
            cues.forEach(out::writeUTF)
        }
        // The bytes are read only after use has closed the stream, which flushes every write.
        // writeUTF throws UTFDataFormatException for a cue whose encoding is longer than 65535
        // bytes.
        return bytes.toByteArray()
    }
}
