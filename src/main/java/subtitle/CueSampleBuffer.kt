/*
 * Timed cues, encoded samples, and a buffer that collects samples and forwards chosen ones to a
 * track.
 */
package subtitle

class TimedCues(@JvmField val cues: List<String>, @JvmField val startTimeUs: Long, @JvmField val durationUs: Long) {
    /**
     * Start 800_000 plus duration 400_000 gives an end of 1_200_000.
     */
    val endTimeUs: Long
        get() = startTimeUs + durationUs
}

class EncodedSample(@JvmField val startTimeUs: Long, @JvmField val encoded: ByteArray)

class CueSampleBuffer(private val track: MutableList<EncodedSample>) {
    @JvmField val samples = ArrayList<EncodedSample>()
    /**
     * Equal to Long.MIN_VALUE + 1, so it is below any cue time.
     */
    @JvmField var outputStartTimeUs = -9223372036854775807L

    fun output(sample: EncodedSample) {
        track.add(sample)
    }
}
