/*
 * Player value types and a listener whose callbacks all do nothing by default, so implementers
 * override only the events they need. A FormatGroup's length follows the size of its format list.
 * ResponseCallback reports whether an event was handled.
 */
package player

import cues.CueBatch

class FormatGroup(@JvmField val formats: List<Any?>) {
    val length: Int
        get() = formats.size
}

class FrameSize(@JvmField val width: Int, @JvmField val height: Int)

class SoundAttributes(@JvmField val usage: Int)

class MetadataInfo(@JvmField val title: String?)

class TextEditingState(@JvmField val text: String)

class Slot(@JvmField val index: Int)

class Payload(@JvmField val value: Any?)

interface PlayerListener {
    fun onSoundAttributesChanged(attributes: SoundAttributes) {}

    fun onFrameSizeChanged(size: FrameSize) {}

    fun onCueBatch(batch: CueBatch) {}

    fun onDeviceInfoChanged(deviceInfo: Any?) {}

    fun onMetadataInfoChanged(metadata: MetadataInfo) {}
}

fun interface ResponseCallback {
    fun onResponse(handled: Boolean)
}
