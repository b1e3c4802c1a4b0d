/*
 * The checks behind check.json reading the device as Android gives it: Android's system
 * properties for the Xposed and emulator probes, the MAC that current releases give every app,
 * and the DNS listing of the network report.
 */
package com.galnolix.reportinfo.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class DeviceChecksTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun xposedProbes_findAnXposedAndroidProperty() {
        assertFalse(XposedDetector.isXposedInstalled())
        ShadowSystemProperties.override("ro.xposed.version", "93")
        assertTrue(XposedDetector.isXposedInstalled())
        for (report in listOf(XposedDetector.getXposedCheckResult(app), CheckFileUtils.getXposedCheckResult(), FileUtils.getXposedCheckResult())) {
            assertTrue(report, report.contains("• ro.xposed.version = 93\n"))
        }
    }

    @Test
    fun emulatorPropertyGroups_failOnEmulatorValuesOnly() {
        assertTrue(EmulatorDetector.checkQemuServiceProperties().isRealDevice)
        ShadowSystemProperties.override("init.svc.qemud", "running")
        assertFalse(EmulatorDetector.checkQemuServiceProperties().isRealDevice)

        // Every real device sets its boot properties.
        ShadowSystemProperties.override("ro.bootloader", "slider-1.2")
        ShadowSystemProperties.override("ro.bootmode", "normal")
        ShadowSystemProperties.override("ro.hardware", "qcom")
        assertTrue(EmulatorDetector.checkBootProperties().isRealDevice)
        ShadowSystemProperties.override("ro.hardware", "goldfish")
        assertFalse(EmulatorDetector.checkBootProperties().isRealDevice)
    }

    @Test
    fun network_acceptsThePlaceholderMacOfCurrentReleases() {
        val result = EmulatorDetector.checkNetwork(app)
        assertTrue(result.getFullMessage(), result.getFullMessage().contains("MAC地址: 02:00:00:00:00:00"))
        assertTrue(result.isRealDevice)
    }

    @Test
    fun networkInfo_listsDnsPropertiesThroughAShell() {
        // The stand-in device has no DNS property, so the listing is empty and says so.
        val info = NetworkUtils.getNetworkInfo(app)
        assertEquals("• DNS配置: 无法获取", info.substringAfter("5. DNS信息：\n").substringBefore("\n"))
    }
}
