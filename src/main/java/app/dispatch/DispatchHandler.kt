/*
 * Runs one of many callbacks from a single class: the integer kind picks the branch inside methods
 * that have several, and target is cast to whatever type that branch needs. A kind paired with a
 * target of the wrong type fails with a ClassCastException at the cast. The secondary constructors
 * turn analytics event arguments into a fixed kind (18 or 19) or pass one through. The branches
 * cover buffering subtitle cues, notifying player and analytics listeners, committing IME content
 * to an editor, building track entries, clamping seek positions, replying to key events, and
 * answering method-channel calls for build info and sensor sampling periods.
 */
package app.dispatch

import analytics.AnalyticsRecorder
import analytics.EventStamp

import android.content.ClipData
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import android.view.ContentInfo
import android.view.inputmethod.InputConnection

import bridge.MethodResult

import channel.ChannelCall
import channel.ChannelResult
import channel.MethodCallHandler
import channel.ValueHandler

import collect.ArrayFixedList
import collect.FixedList
import collect.FixedListBuilder
import collect.KeyedEditor
import collect.ListTransforms
import collect.PairFunction
import collect.TransformContext

import com.sfsbpv.qgbhwjnb.MainActivity

import cues.CueBatch

import decode.FrameHandler

import extractor.KeyHandler
import extractor.SeiUtil
import extractor.StreamMetadata

import input.InputContent

import java.io.IOException

import load.LoadInfo

import org.json.JSONException
import org.json.JSONObject

import playback.DecoderStats
import playback.PlaybackInfo

import player.FormatGroup
import player.FrameSize
import player.MetadataInfo
import player.Payload
import player.PlayerListener
import player.ResponseCallback
import player.Slot
import player.SoundAttributes
import player.TextEditingState

import reader.CaptionTrackReader

import sensors.SensorListener
import sensors.SensorsHost

import session.Controller
import session.PlayerTask
import session.RemoteSession
import session.ResultSink
import session.SessionBinder
import session.SessionCore
import session.SessionTask
import session.TaskResult
import session.WrappedPlayer

import source.LoadData

import subtitle.CueSampleBuffer
import subtitle.EncodedSample
import subtitle.TimedCues

import support.InstallChannel
import support.PlatformContentBuilder

import util.ListenerHandler
import util.Numbers
import util.ParsableBytes
import util.ReplyHandler

import view.ContentBuilder
import view.StateHolder
import view.ViewContent

import widget.EditorView

// Shared callback implementation: [kind] selects which behaviour a method runs,
// [target] holds the value the callback was created with.
class DispatchHandler(@JvmField val kind: Int, @JvmField val target: Any?) :
    ResultHandler, MethodCallHandler, KeyHandler, ListenerHandler, ReplyHandler, ValueHandler, FrameHandler, ResultSink, SessionTask, PlayerTask, PairFunction {

    /**
     * The event time is dropped; only kind and target are kept.
     */
    constructor(eventTime: EventStamp, target: Any?, kind: Int) : this(kind, target)

    /**
     * The long value is dropped and kind is fixed at 19, which matches no applyTo branch, so
     * applyTo does nothing for this instance.
     */
    constructor(eventTime: EventStamp, target: Any?, value: Long) : this(19, target)

    /**
     * Keeps only loadData as target under kind 18, so applyTo later copies its dataType onto the
     * recorder.
     */
    constructor(
        eventTime: EventStamp,
        loadInfo: LoadInfo,
        loadData: LoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) : this(18, loadData)

    /**
     * Hands the player to the target handler; the controller is not used.
     */
    override fun forward(player: WrappedPlayer, controller: Controller) {
        (target as ListenerHandler).accept(player)
    }

    /**
     * Kind 6 encodes and buffers cues, kind 7 collects them into a list builder, and any other
     * kind applies the target payload to the player passed in.
     */
    override fun accept(value: Any?) {
        when (kind) {
            6 -> {
                val timed = value as TimedCues
                val buffer = target as CueSampleBuffer
                // Each sample is keyed by the cue start time and carries the encoded duration and
                // cues.
                val sample = EncodedSample(timed.startTimeUs, CueSerializer.encode(timed.durationUs, timed.cues))
                buffer.samples.add(sample)
                // A sample is always stored, but it is output only when no output start is set or
                // the cue ends at or after that start. For example, with an output start of
                // 5000000 a cue ending at 4000000 stays buffered and is not output.
                val outputStartTimeUs = buffer.outputStartTimeUs
                // -9223372036854775807L marks an unset time
                if (outputStartTimeUs == -9223372036854775807L || timed.endTimeUs >= outputStartTimeUs) {
                    buffer.output(sample)
                }
            }
            7 -> (target as FixedListBuilder).add(value as TimedCues)
            else -> (value as WrappedPlayer).applyPayload(target as Payload)
        }
    }

    /**
     * Kinds 9 to 13 notify a PlayerListener, kinds 16 to 18 write to an AnalyticsRecorder, and
     * every other kind is a no-op.
     */
    override fun applyTo(listener: Any?) {
        when (kind) {
            9 -> (listener as PlayerListener).onSoundAttributesChanged(target as SoundAttributes)
            10 -> (listener as PlayerListener).onFrameSizeChanged(target as FrameSize)
            11 -> (listener as PlayerListener).onCueBatch(target as CueBatch)
            12 -> (listener as PlayerListener).onDeviceInfoChanged((target as PlaybackInfo).state.deviceInfo)
            13 -> (listener as PlayerListener).onMetadataInfoChanged(target as MetadataInfo)
            16 -> (listener as AnalyticsRecorder).textState = target as TextEditingState
            17 -> {
                val recorder = listener as AnalyticsRecorder
                val stats = target as DecoderStats
                // The counts are added to running totals, so repeated calls accumulate instead of
                // replacing earlier values.
                recorder.skippedTotal += stats.skippedCount
                recorder.droppedTotal += stats.droppedCount
            }
            18 -> (listener as AnalyticsRecorder).dataType = (target as LoadData).dataType
            else -> {}
        }
    }

    @Throws(RemoteException::class)
    override fun reply(session: RemoteSession, seq: Int) {
        // Sends the target slot under the caller's sequence number.
        session.send(seq, target as Slot)
    }

    /**
     * Kind 21 uses consume and every other kind uses consumeCcData; both write into the caption
     * reader's outputs.
     */
    override fun dispatchFrames(presentationTimeUs: Long, buffer: ParsableBytes) {
        when (kind) {
            21 -> SeiUtil.consume(presentationTimeUs, buffer, (target as CaptionTrackReader).outputs)
            else -> SeiUtil.consumeCcData(presentationTimeUs, buffer, (target as CaptionTrackReader).outputs)
        }
    }

    /**
     * On a released session nothing is forwarded or sent, but Unit is still returned. Otherwise
     * the result with code 0 is sent only after forward returns, and it uses the same sequence
     * number.
     */
    override fun handleResult(session: SessionCore, controller: Controller, seq: Int): Any? {
        if (!session.isReleased()) {
            val player = session.player
            (target as PlayerTask).forward(player, controller)
            SessionBinder.sendResult(session, controller, seq, TaskResult(0))
        }
        return Unit
    }

    fun commitContent(content: InputContent, flags: Int, bundle: Bundle?): Boolean {
        var extras = bundle
        val sdk = Build.VERSION.SDK_INT
        // On API 25 and above with the read-grant flag, permission is requested before anything is
        // delivered. If that request fails, the method returns false.
        if (sdk >= 25 && (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                content.impl.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val info = content.impl.getInfo()
            // The caller's bundle is copied rather than changed, and an absent bundle becomes a
            // new one that holds the content info.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info)
        }
        val impl = content.impl
        val clip = ClipData(impl.getDescription(), ClipData.Item(impl.getContentUri()))
        // API 31 and above use the platform builder. Older versions fill a StateHolder with the
        // same clip and input-method source.
        val builder: ContentBuilder = if (sdk >= 31) {
            PlatformContentBuilder(clip, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            val holder = StateHolder()
            holder.primary = clip
            holder.source = ContentInfo.SOURCE_INPUT_METHOD
            holder
        }
        builder.setLinkUri(impl.getLinkUri())
        builder.setExtras(extras)
        val payload = builder.build()
        // Returns true only when performReceiveContent returns null for the editor.
        return ViewContent.performReceiveContent(target as EditorView, payload) == null
    }

    /**
     * Builds one TrackEntry per format in the group, pairing format index i with support[i]. The
     * support array therefore needs at least group.length entries.
     */
    override fun buildSteps(rendererIndex: Int, group: FormatGroup, support: IntArray): ArrayFixedList {
        val builder = FixedList.builder<TrackEntry>()
        for (index in 0 until group.length) {
            val formatSupport = support[index]
            builder.add(TrackEntry(rendererIndex, group, index, target as SelectionParameters, formatSupport))
        }
        return builder.build()
    }

    override fun clampPosition(currentTimeUs: Long): Long {
        val metadata = target as StreamMetadata
        // Converts microseconds to a sample index, multiplying before dividing to keep precision.
        // For example, 2000000 us at 44100 Hz gives 88200, which is then clamped to the range 0 to
        // totalSamples - 1.
        return Numbers.constrainValue(currentTimeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    /**
     * A null reply, or JSON without a readable "handled" flag, leaves handled false. The response
     * callback is invoked in every case. The callback is reached through the target
     * DispatchHandler's own target.
     */
    override fun onMessageReply(reply: Any?) {
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as DispatchHandler).target as ResponseCallback).onResponse(handled)
    }

    override fun mapList(key: Any?, values: Any?): Any? {
        // Transforms the list with an editor bound to the given key, taken from the target's
        // context.
        return ListTransforms.transform(values as List<*>, KeyedEditor((target as TransformContext).editor, key, false))
    }

    /**
     * Kind 2 answers only getInstalledBuildInfo. Every other kind answers the four sensor
     * sampling-period methods, and any other method name gets notImplemented.
     */
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        when (kind) {
            2 -> {
                val context: Context = target as MainActivity
                if (call.method != "getInstalledBuildInfo") {
                    (result as MethodResult).notImplemented()
                } else {
                    try {
                        val packageManager = context.packageManager
                        val packageName = context.packageName
                        // A patch id of 0 means no patch string is looked up.
                        var patchId = 0
                        val packageInfo = packageManager.getPackageInfo(packageName, 0)
                        // Without GET_META_DATA, metaData is null.
                        val metaData = context.packageManager
                            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                        val buildName = metaData?.getString("APP_BUILD_NAME")
                        // A missing or blank build name throws, and the catch below turns it into
                        // an installed_build_info_error result.
                        if (buildName == null || buildName.isBlank()) {
                            throw IllegalStateException("Missing APP_BUILD_NAME in installed APK")
                        }
                        if (metaData != null) {
                            patchId = metaData.getInt("APP_PATCH_ID", 0)
                        }
                        // API 28 and above report the long version code; older versions use the
                        // int versionCode.
                        val buildNumber = if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode.toString()
                        else packageInfo.versionCode.toString()
                        // The patch id is a string resource id, resolved through the app's
                        // resources.
                        val patch = if (patchId == 0) "" else context.resources.getString(patchId)
                        // Every optional value that is missing is sent as an empty string, so the
                        // map always has all eight keys.
                        val info = mapOf(
                            "appName" to buildName,
                            "appVersion" to (packageInfo.versionName ?: ""),
                            "appBuildNumber" to buildNumber,
                            "patchId" to patch,
                            "appCode" to (metaData?.getString("APP_CODE") ?: ""),
                            "appNickname" to (metaData?.getString("APP_NICKNAME") ?: ""),
                            "channel" to (InstallChannel.read(context.applicationContext) ?: ""),
                            "inviteCode" to (metaData?.getString("INVITE_CODE") ?: ""),
                        )
                        (result as MethodResult).success(info)
                    } catch (e: Exception) {
                        (result as MethodResult).error("installed_build_info_error", e.message, null)
                    }
                }
            }
            else -> {
                // Maps the method name to the matching stream handler on the sensors host. An
                // unknown name yields null.
                val handler: StateHolder? = when (call.method) {
                    "setAccelerationSamplingPeriod" -> (target as SensorsHost).accelerometerStreamHandler
                    "setMagnetometerSamplingPeriod" -> (target as SensorsHost).magnetometerStreamHandler
                    "setUserAccelerometerSamplingPeriod" -> (target as SensorsHost).userAccelStreamHandler
                    "setGyroscopeSamplingPeriod" -> (target as SensorsHost).gyroscopeStreamHandler
                    else -> null
                }
                if (handler != null) {
                    // The period is stored even when no listener is registered, and the argument
                    // must be an Int or the cast fails.
                    handler.samplingPeriod = call.arguments as Int
                    val listener = handler.listener as SensorListener?
                    if (listener != null) {
                        // re-register so the new sampling period takes effect
                        val manager = handler.primary as SensorManager
                        manager.unregisterListener(listener)
                        // The listener is registered again with the same sensor at the new period.
                        manager.registerListener(listener, handler.sensor as Sensor, handler.samplingPeriod)
                    }
                }
                // Success carries no value, and it is sent only after the period update has been
                // applied.
                if (handler != null) {
                    (result as MethodResult).success(null)
                } else {
                    (result as MethodResult).notImplemented()
                }
            }
        }
    }
}
