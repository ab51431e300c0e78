/*
 * On creation, registers the build-info channel handler and builds a sensor host, which registers
 * its own handler.
 */
package com.sfsbpv.qgbhwjnb

import android.app.Activity
import android.os.Bundle
import app.dispatch.DispatchHandler
import channel.Channels
import sensors.SensorsHost

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Channels.handlers["app/build_info"] = DispatchHandler(2, this)
        SensorsHost(this)
    }
}
