/*
 * The engine's jobs as the app joins them (MyApp has called init): collecting, extracting a real
 * collection, both in one call, the SDK and permission queries, the deprecated startUpload, and
 * the engine refusing every job before init. Then the file checks that extraction rests on.
 */
package com.galnolix.reportinfo

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceInfoEngineTest {
    @get:Rule
    val temp = TemporaryFolder()

    private class Collected : DeviceInfoEngine.CollectListener {
        var tar: File? = null
        var error: Pair<Int, String>? = null
        override fun onSuccess(tarFile: File) { tar = tarFile }
        override fun onError(errorCode: Int, errorMessage: String) { error = errorCode to errorMessage }
        val done get() = tar != null || error != null
    }

    private class Extracted : DeviceInfoEngine.ExtraListener {
        var adi: Pair<File, String>? = null
        var error: Pair<Int, String>? = null
        override fun onSuccess(extraFile: File, password: String) { adi = extraFile to password }
        override fun onError(errorCode: Int, errorMessage: String) { error = errorCode to errorMessage }
        val done get() = adi != null || error != null
    }

    private fun collect(): File {
        val collected = Collected()
        DeviceInfoEngine.get().collectDeviceInfo(collected)
        awaitMain { collected.done }
        return collected.tar ?: error("collection failed: ${collected.error}")
    }

    private fun extract(tar: File): Extracted {
        val extracted = Extracted()
        DeviceInfoEngine.get().extraTarFile(tar, extracted)
        awaitMain { extracted.done }
        return extracted
    }

    @Test
    fun collectDeviceInfo_packsTheCollectionWithNativeValues() {
        val tar = collect()
        val out = temp.newFolder()
        ProcessBuilder("tar", "-xf", tar.absolutePath, "-C", out.absolutePath).start().waitFor()
        for (name in listOf("device_info.json", "check.json", "getprop.txt", "cpuinfo.txt", "collection.json", "fonts/fonts_manifest.json")) {
            assertTrue(name, File(out, name).isFile)
        }
        val device = JSONObject(File(out, "device_info.json").readText())
        val memTotalKb = File("/proc/meminfo").readLines().first { it.startsWith("MemTotal:") }.split(Regex("\\s+"))[1].toLong()
        assertEquals(memTotalKb * 1024, device.getJSONObject("mem").getLong("totalSize"))
        val machine = ProcessBuilder("uname", "-m").start().inputStream.reader().readText().trim()
        assertEquals(machine, device.getJSONObject("uname").getString("machine"))
        assertTrue(device.getJSONArray("environmentVariables").toString().contains("PATH="))
        // The stand-in keystore generates no key: an empty certificate list and no chain.
        assertEquals(0, device.getJSONObject("keystore").getJSONArray("certs").length())
        assertTrue(!device.has("certificate_chain"))
        assertEquals("[green]", File(out, "getprop.txt").readLines().first { "verifiedbootstate" in it }.substringAfter(": "))
    }

    @Test
    fun extraTarFile_turnsACollectionIntoAnAdiFile() {
        val tar = collect()
        val (adi, password) = extract(tar).adi!!
        assertTrue(adi.isFile)
        val report = openAdi(adi, password)
        assertEquals(tar.name, report.getString("source"))
        assertEquals("15", report.getJSONObject("properties").getString("ro.build.version.release"))
        assertEquals("Robolectric stand-in renderer", report.getJSONObject("device").getJSONObject("gpu").getString("gles20.renderer"))
        assertEquals(32, password.length)
        assertTrue(tar.isFile)
    }

    @Test
    fun collectAndExtra_reportsBothStages() {
        val collected = Collected()
        val extracted = Extracted()
        DeviceInfoEngine.get().collectAndExtra(collected, extracted)
        awaitMain { extracted.done }
        assertTrue(collected.tar!!.isFile)
        val (adi, password) = extracted.adi!!
        assertEquals(collected.tar!!.name, openAdi(adi, password).getString("source"))
    }

    @Test
    fun sdkAndPermissionQueries_answerOnceInitialized() {
        assertEquals(true, DeviceInfoEngine.get().getSDKInfo()["initialized"])
        val status = DeviceInfoEngine.get().checkPermissionStatus()
        assertEquals(false, status[android.Manifest.permission.CAMERA])
        assertTrue(DeviceInfoEngine.get().getPermissionSuggestions().startsWith("权限建议:\n- 关键 权限缺失 3 个\n"))
    }

    @Test
    @Suppress("DEPRECATION")
    fun startUpload_collectsThenExtractsOrCleansUp() {
        val app = RuntimeEnvironment.getApplication()
        var tar: File? = null
        val callback = object : DeviceInfoCallback {
            override fun onDeviceInfo(tarPath: File) { tar = tarPath }
            override fun onError(code: Int, msg: String) = error("$code $msg")
        }
        DeviceInfoUtil.startUpload(app, callback, null)
        awaitMain { tar != null }
        assertTrue(tar!!.isFile)
        assertTrue(File(app.filesDir, "device_info/work").list().isNullOrEmpty())

        tar = null
        val extracted = Extracted()
        DeviceInfoUtil.startUpload(app, callback, extracted)
        awaitMain { extracted.done }
        assertEquals(tar!!.name, openAdi(extracted.adi!!.first, extracted.adi!!.second).getString("source"))
    }

    @Test
    @Config(application = Application::class)
    fun everyJob_isRefusedBeforeInit() {
        DeviceInfoEngine::class.java.getDeclaredField("mContext").apply { isAccessible = true }.set(DeviceInfoEngine, null)
        val collected = Collected()
        DeviceInfoEngine.get().collectDeviceInfo(collected)
        val extracted = Extracted()
        DeviceInfoEngine.get().extraTarFile(temp.newFile(), extracted)
        val both = Collected()
        DeviceInfoEngine.get().collectAndExtra(both, Extracted())
        assertEquals(101, collected.error!!.first)
        assertEquals(101, extracted.error!!.first)
        assertEquals(101, both.error!!.first)
        assertEquals(false, DeviceInfoEngine.get().getSDKInfo()["initialized"])
        assertTrue(DeviceInfoEngine.get().checkPermissionStatus().isEmpty())
    }

    @Test
    fun extraTarFile_rejectsMissingEmptyAndForeignFiles() {
        assertEquals(401, extract(File(temp.root, "none.tar")).error!!.first)
        val empty = extract(temp.newFile("empty.tar")).error!!
        assertEquals(401 to "文件为空: ${File(temp.root, "empty.tar").absolutePath}", empty)

        val foreign = File(temp.root, "foreign.tar").apply { writeBytes(tarOf(Triple("notes.txt", '0', "hello".toByteArray()))) }
        assertEquals(301 to "不是设备信息采集文件: 缺少 device_info.json", extract(foreign).error)
        val garbage = File(temp.root, "garbage.tar").apply { writeBytes(ByteArray(2000) { 7 }) }
        assertEquals(301, extract(garbage).error!!.first)
    }
}
