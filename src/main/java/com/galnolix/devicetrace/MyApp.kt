/*
 * Initializes DeviceInfoEngine at app start with an empty callback.
 */
package com.galnolix.devicetrace

import android.app.Application
import com.galnolix.reportinfo.DeviceInfoEngine

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        DeviceInfoEngine.get().init(this) { }
    }
}
