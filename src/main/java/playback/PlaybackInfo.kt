/*
 * Decoder skip and drop counts, and a playback state that holds device info.
 */
package playback

class DecoderStats(@JvmField val skippedCount: Int, @JvmField val droppedCount: Int)

class PlaybackInfo(@JvmField val state: State) {
    class State(@JvmField val deviceInfo: Any?)
}
