/*
 * Robolectric tests that play the engine against the app's handlers and check the results expected
 * from each numbered DispatchHandler. Channel tests start the activity first, so that onCreate
 * fills the shared Channels.handlers map. The other tests build a DispatchHandler directly from a
 * number and a target, then call the interface method it should serve. The expected values are
 * traced by hand from the inputs.
 */
package app.dispatch

import analytics.*
import android.content.ClipDescription
import android.hardware.Sensor.*
import android.hardware.SensorManager
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputContentInfo
import bridge.MethodResult
import channel.*
import collect.*
import com.sfsbpv.qgbhwjnb.MainActivity
import cues.CueBatch
import extractor.StreamMetadata
import java.io.DataInputStream
import java.io.IOException
import load.LoadInfo
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import playback.*
import player.*
import reader.CaptionTrackReader
import sensors.SensorsHost
import session.*
import source.LoadData
import subtitle.*
import util.ParsableBytes
import widget.EditorView

@RunWith(RobolectricTestRunner::class)
class DispatchHandlerTest {
    /**
     * setup drives the activity through create, start and resume, so onCreate registers both
     * channel handlers.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Plays the engine: sends a method call on a channel and returns the reply.
    private fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // Starts as a marker distinct from null, so a handler that never replies can be told apart
        // from success(null).
        var reply: Any? = "none"
        // The !! throws when no handler is registered, so start() must run first.
        Channels.handlers[channel]!!.onMethodCall(ChannelCall(method, arguments), object : MethodResult {
            override fun success(result: Any?) { reply = result }
            // Only the error code is kept, which is what the installed_build_info_error check
            // compares.
            override fun error(code: String, message: String?, details: Any?) { reply = code }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /**
     * toByte wraps values above 127, so hex constants such as 0xB5 can be written as they appear
     * in the stream.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test fun buildInfo() {
        val activity = start()
        val reply = call("app/build_info", "getInstalledBuildInfo")
        println("getInstalledBuildInfo: $reply")
        // Fields with no value are expected as empty strings, including channel while no installer
        // is set.
        val absent = listOf("patchId", "appCode", "appNickname", "channel", "inviteCode").associateWith { "" }
        assertEquals(mapOf("appName" to "Dispatch", "appVersion" to "1.0", "appBuildNumber" to "1") + absent, reply)
        // Setting an installer should make channel report it on the next call.
        @Suppress("DEPRECATION")
        activity.packageManager.setInstallerPackageName(activity.packageName, "store.app")
        assertEquals("store.app", (call("app/build_info", "getInstalledBuildInfo") as Map<*, *>)["channel"])
        assertEquals("notImplemented", call("app/build_info", "getBuildInfo"))
        // Removing this meta-data entry should turn the reply into an error code.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.remove("APP_BUILD_NAME")
        assertEquals("installed_build_info_error", call("app/build_info", "getInstalledBuildInfo"))
    }

    @Test fun sensorSamplingPeriod() {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // The sensors are added before start, so getDefaultSensor finds them when SensorsHost is
        // built.
        for (type in intArrayOf(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD, TYPE_GYROSCOPE, TYPE_LINEAR_ACCELERATION)) {
            manager.addSensor(SensorBuilder.newBuilder().setType(type).build())
        }
        start()
        // The host is reached again through the target of its registered handler.
        val host = (Channels.handlers["app/sensors/method"] as DispatchHandler).target as SensorsHost
        val stream = host.accelerometerStreamHandler
        host.listen(stream) {}
        // Changing the period should reply with null and leave exactly one registered listener,
        // the stream's current one.
        assertNull(call("app/sensors/method", "setAccelerationSamplingPeriod", 50000))
        assertEquals(listOf(stream.listener), manager.listeners)
        assertEquals(50000, stream.samplingPeriod)

        // An unknown method must leave the period untouched.
        assertEquals("notImplemented", call("app/sensors/method", "setBarometerSamplingPeriod", 1))
        assertEquals(50000, stream.samplingPeriod)
    }

    @Test fun commitContent() {
        val view = EditorView(start())
        val connection = view.onCreateInputConnection(EditorInfo())
        // Runs with flags 0 and 1, where 1 is INPUT_CONTENT_GRANT_READ_URI_PERMISSION; the info is
        // expected in the extras only with flag 1.
        for (flags in 0..1) {
            val uri = Uri.parse("content://images/$flags")
            val link = Uri.parse("https://a.test/$flags")
            val info = InputContentInfo(uri, ClipDescription("image", arrayOf("image/png")), link)
            // Each accepted commit replaces the previous clip and link on the view.
            assertTrue(connection.commitContent(info, flags, null))
            assertEquals(uri, view.clip!!.getItemAt(0).uri)
            assertEquals(link, view.linkUri)
            assertEquals(flags == 1, view.extras?.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO") == true)
        }
    }

    @Test fun keyEventReply() {
        val replies = ArrayList<Boolean>()
        val handler = DispatchHandler(0, DispatchHandler(0, ResponseCallback { replies += it }))
        // A handled value of true gives true; a missing key or a null reply gives false.
        handler.onMessageReply(JSONObject("{\"handled\":true}"))
        handler.onMessageReply(JSONObject("{}"))
        handler.onMessageReply(null)
        assertEquals(listOf(true, false, false), replies)
    }

    @Test fun cueSamples() {
        val track = ArrayList<EncodedSample>()
        val buffer = CueSampleBuffer(track)
        // Only cues ending after 1_000_000 reach the track: 0 + 500_000 falls short, while 800_000
        // + 400_000 = 1_200_000 passes. Both cues stay in samples.
        buffer.outputStartTimeUs = 1_000_000
        DispatchHandler(6, buffer).accept(TimedCues(listOf("early"), 0, 500_000))
        DispatchHandler(6, buffer).accept(TimedCues(listOf("a", "b"), 800_000, 400_000))
        assertEquals(2, buffer.samples.size)
        assertEquals(listOf(buffer.samples[1]), track)
        // The sample decodes in the order CueSerializer wrote it: duration, count, then each cue.
        val input = DataInputStream(track[0].encoded.inputStream())
        assertEquals(listOf(400_000L, 2, "a", "b"), listOf(input.readLong(), input.readInt(), input.readUTF(), input.readUTF()))
        // no output start set: every sample is output
        DispatchHandler(6, CueSampleBuffer(track)).accept(TimedCues(listOf("early"), 0, 500_000))
        // The new buffer writes into the same track, which grows from 1 to 2.
        assertEquals(2, track.size)
    }

    @Test fun cueList() {
        val builder = FixedList.builder<TimedCues>()
        // Three cues starting at 0, 10 and 20 µs, each 5 µs long.
        val cues = List(3) { TimedCues(listOf("$it"), it * 10L, 5) }
        cues.forEach(DispatchHandler(7, builder)::accept)
        // An ArrayFixedList equals any List with the same elements in the same order, because
        // AbstractList defines equality that way.
        assertEquals(builder.build(), cues)
    }

    @Test fun sessionCommand() {
        val payload = Payload("volume")
        // Three nested handlers around the payload answer handleResult.
        val task = DispatchHandler(0, DispatchHandler(0, DispatchHandler(0, payload)))
        val controller = Controller()
        val session = SessionCore(WrappedPlayer())
        // A live session returns Unit, applies the payload to its player and records result code 0
        // under seq 7.
        assertEquals(Unit, task.handleResult(session, controller, 7))
        assertSame(payload, session.player.payload)
        assertEquals(0, controller.results[7]!!.resultCode)

        // A released session gets neither the payload nor a result.
        val released = SessionCore(WrappedPlayer()).apply { this.released = true }
        task.handleResult(released, controller, 8)
        assertNull(released.player.payload)
        assertNull(controller.results[8])
    }

    @Test fun sessionReply() {
        var sent: Any? = null
        val slot = Slot(3)
        // The lambda acts as the RemoteSession; reply should send seq 5 with the held slot.
        DispatchHandler(0, slot).reply({ seq, s -> sent = seq to s }, 5)
        assertEquals(5 to slot, sent)
    }

    @Test fun playerEvents() {
        val events = ArrayList<Any?>()
        val listener = object : PlayerListener {
            override fun onSoundAttributesChanged(attributes: SoundAttributes) { events += attributes }
            override fun onFrameSizeChanged(size: FrameSize) { events += size }
            override fun onCueBatch(batch: CueBatch) { events += batch }
            override fun onDeviceInfoChanged(deviceInfo: Any?) { events += deviceInfo }
            override fun onMetadataInfoChanged(metadata: MetadataInfo) { events += metadata }
        }
        val values = listOf(SoundAttributes(1), FrameSize(640, 480), CueBatch(listOf("hi")), "speaker", MetadataInfo("title"))
        // Index 3 wraps the device info in a playback state, yet the listener should still receive
        // only the inner value.
        val targets = values.toMutableList().also { it[3] = PlaybackInfo(PlaybackInfo.State("speaker")) }
        // Numbers 9 to 13 each deliver one value type to the matching listener callback.
        targets.forEachIndexed { i, target -> DispatchHandler(9 + i, target).applyTo(listener) }
        assertEquals(values, events)
    }

    @Test fun analyticsEvents() {
        val recorder = AnalyticsRecorder()
        val text = TextEditingState("abc")
        DispatchHandler(16, text).applyTo(recorder)
        repeat(2) { DispatchHandler(17, DecoderStats(3, 1)).applyTo(recorder) }
        // Handlers built from an event stamp are applied alongside the numbered ones.
        DispatchHandler(EventStamp(), LoadInfo(), LoadData(2), IOException(), false).applyTo(recorder)
        DispatchHandler(EventStamp(), DecoderStats(3, 1), 5L).applyTo(recorder)
        assertSame(text, recorder.textState)
        // Expected: 6 skipped and 2 dropped across the DecoderStats events, and data type 2 from
        // LoadData(2).
        assertEquals(listOf(6, 2, 2), listOf(recorder.skippedTotal, recorder.droppedTotal, recorder.dataType))
    }

    @Test fun captionBytes() {
        val outputs = listOf(ArrayList<EncodedSample>(), ArrayList())
        val reader = CaptionTrackReader(outputs)
        // a type-5 message, then GA94 cc_data with 2 triplets, then the trailing bits
        val sei = bytes(5, 2, 9, 9, 4, 16, 0xB5, 0, 0x31, 0x47, 0x41, 0x39, 0x34, 3, 0x42, 0xFF, 1, 2, 3, 4, 5, 6, 0x80)
        // Trace: type 5 with size 2 skips 9, 9. Type 4 with size 16 matches the header, and flags
        // 0x42 give 2 triplets, the bytes 1 to 6. One byte is then left, so the loop ends.
        DispatchHandler(21, reader).dispatchFrames(33_000, ParsableBytes(sei))
        for (output in outputs) {
            assertEquals(listOf(33_000L), output.map { it.startTimeUs })
            assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), output[0].encoded)
        }
        // a size past the end, and a cc_data block with the process flag clear
        DispatchHandler(21, reader).dispatchFrames(0, ParsableBytes(bytes(4, 40, 0xB5, 0)))
        // Flags 0x02 lack bit 0x40, so nothing is added and each output keeps its single sample.
        DispatchHandler(0, reader).dispatchFrames(0, ParsableBytes(bytes(0x02, 0xFF, 1, 2, 3, 4, 5, 6)))
        assertEquals(1, outputs[0].size)
    }

    @Test fun trackEntries() {
        val parameters = SelectionParameters()
        // Two formats with three support values: entries follow the formats, so the third value,
        // 0, gets no entry.
        val steps = DispatchHandler(0, parameters).buildSteps(1, FormatGroup(listOf("aac", "opus")), intArrayOf(4, 3, 0))
        assertEquals(listOf(0 to 4, 1 to 3), steps.map { (it as TrackEntry).index to it.support })
        assertSame(parameters, (steps[1] as TrackEntry).parameters)
    }

    @Test fun seekClamp() {
        val handler = DispatchHandler(0, StreamMetadata(44100, 441000))
        // 2.5 s at 44100 samples per second is sample 110250. 20 s lies past the 441000-sample
        // end, so it stops at 440999. A negative time clamps to 0.
        assertEquals(listOf(110250L, 440999L, 0L), listOf(2_500_000L, 20_000_000L, -1_000_000L).map(handler::clampPosition))
    }

    @Test fun listMapping() {
        val handler = DispatchHandler(0, TransformContext { key, item -> "$key$item" })
        // Each item goes through the editor with key "k", so 1 becomes "k1".
        assertEquals(listOf("k1", "k2"), handler.mapList("k", listOf(1, 2)))
    }
}
