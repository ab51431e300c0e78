/*
 * Mutable totals, the latest text state and a data type, filled in as events are applied.
 */
package analytics

import player.TextEditingState

class EventStamp

class AnalyticsRecorder {
    @JvmField var textState: TextEditingState? = null
    @JvmField var skippedTotal = 0
    @JvmField var droppedTotal = 0
    @JvmField var dataType = 0
}
