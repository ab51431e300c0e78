/*
 * Exposes four motion sensors as streams and answers the sensor method channel. Construction
 * builds one holder per sensor type, each with the manager, the default sensor and a starting
 * period. It then registers the host under the sensor channel. listen later attaches a listener
 * that pushes each event's values into a sink and stores that listener on the holder.
 */
package sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.dispatch.DispatchHandler
import channel.Channels
import view.StateHolder

class SensorsHost(context: Context) {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Declared after manager, because property initializers run in order and streamHandler reads
     * manager.
     */
    @JvmField val accelerometerStreamHandler = streamHandler(Sensor.TYPE_ACCELEROMETER)
    @JvmField val magnetometerStreamHandler = streamHandler(Sensor.TYPE_MAGNETIC_FIELD)
    @JvmField val userAccelStreamHandler = streamHandler(Sensor.TYPE_LINEAR_ACCELERATION)
    @JvmField val gyroscopeStreamHandler = streamHandler(Sensor.TYPE_GYROSCOPE)

    init {
        // Runs after all four holders exist; put replaces any earlier host on this channel.
        Channels.handlers["app/sensors/method"] = DispatchHandler(1, this)
    }

    private fun streamHandler(type: Int) = StateHolder().apply {
        primary = manager
        // getDefaultSensor returns null when the device has no sensor of this type.
        sensor = manager.getDefaultSensor(type)
        // In microseconds, the unit registerListener takes: 200000 µs, or 0.2 s, between events.
        samplingPeriod = 200000
    }

    // The stream start, called by the engine side.
    fun listen(handler: StateHolder, sink: (FloatArray) -> Unit) {
        val listener = SensorListener(sink)
        handler.listener = listener
        // The cast needs a sensor to be present. The listener is kept on the holder, so a stream's
        // current listener can be read back.
        manager.registerListener(listener, handler.sensor as Sensor, handler.samplingPeriod)
    }
}

class SensorListener(private val sink: (FloatArray) -> Unit) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) = sink(event.values)

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
