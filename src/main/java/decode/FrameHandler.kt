/*
 * Contract for passing one frame's bytes onward with its presentation time.
 */
package decode

import util.ParsableBytes

interface FrameHandler {
    fun dispatchFrames(presentationTimeUs: Long, buffer: ParsableBytes)
}
