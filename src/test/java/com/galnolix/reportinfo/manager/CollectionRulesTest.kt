/*
 * The rules a collection rests on: the CPU-info and verified-boot refusals (alone and through
 * extraction), the CPU node capture script and its summary, and the libc candidates.
 */
package com.galnolix.reportinfo.manager

import com.galnolix.reportinfo.DeviceInfoEngine
import com.galnolix.reportinfo.awaitMain
import com.galnolix.reportinfo.collectionTar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CollectionRulesTest {
    @get:Rule
    val temp = TemporaryFolder()

    private fun file(text: String?) = temp.newFile().apply { if (text == null) delete() else writeText(text) }

    @Test
    fun cpuInfo_mustHoldANonBlankLine() {
        assertFalse(hasNonBlankCpuInfo(file(null)))
        assertFalse(hasNonBlankCpuInfo(file("")))
        assertFalse(hasNonBlankCpuInfo(file(" \n\t\n")))
        assertTrue(hasNonBlankCpuInfo(file("\nprocessor\t: 0\n")))
    }

    @Test
    fun verifiedBootState_mustBeGreen() {
        assertNull(verifiedBootStateError("GREEN"))
        assertEquals(BOOTLOADER_UNLOCKED_MESSAGE, verifiedBootStateError("orange"))
        assertEquals(verifiedBootStateError(null), verifiedBootStateError(" "))
        assertTrue(verifiedBootStateError(null)!!.startsWith("无法读取 verifiedbootstate"))
        assertTrue(verifiedBootStateError("yellow")!!.contains("verifiedbootstate=yellow"))

        assertEquals("orange", readVerifiedBootState(file("[ro.a]: [1]\n  [ro.boot.verifiedbootstate]: [orange]\n")))
        assertEquals("green", readVerifiedBootState(file("ro.boot.verifiedbootstate=green\n")))
        assertNull(readVerifiedBootState(file("[ro.boot.vbmeta.device_state]: [locked]\n")))
        assertNull(readVerifiedBootState(file(null)))
    }

    @Test
    fun extraction_refusesAnUnlockedOrEmptyCollection() {
        val manager = DeviceInfoManager(RuntimeEnvironment.getApplication())
        fun extract(tar: File): Pair<Int, String> {
            var error: Pair<Int, String>? = null
            manager.filterFileByTarFile(tar, object : DeviceInfoEngine.ExtraListener {
                override fun onSuccess(extraFile: File, password: String) = kotlin.error("accepted $extraFile")
                override fun onError(errorCode: Int, errorMessage: String) { error = errorCode to errorMessage }
            })
            awaitMain { error != null }
            return error!!
        }
        assertEquals(301 to BOOTLOADER_UNLOCKED_MESSAGE, extract(collectionTar(temp.newFolder(), "[ro.boot.verifiedbootstate]: [orange]\n")))
        assertEquals(301 to EMPTY_CPUINFO_MESSAGE, extract(collectionTar(temp.newFolder(), "[ro.boot.verifiedbootstate]: [green]\n", cpuInfo = "\n")))
    }

    @Test
    fun cpuCaptureSummary_parsesOnlyTwoCountsOfZeroOrMore() {
        assertEquals(CpuDirectoryCaptureSummary(5, 2), parseCpuDirectoryCaptureSummary("copied=5\nskipped= 2"))
        assertEquals(CpuDirectoryCaptureSummary(7, 0), parseCpuDirectoryCaptureSummary("=1\nnoise\ncopied=x\ncopied=3\ncopied=7\nskipped=0"))
        assertNull(parseCpuDirectoryCaptureSummary("copied=5"))
        assertNull(parseCpuDirectoryCaptureSummary("copied=-1\nskipped=0"))
    }

    @Test
    fun cpuCaptureCommand_quotesPathsAndCopiesTheTree() {
        assertEquals("'it'\"'\"'s'", shellQuote("it's"))
        assertTrue(runCatching { buildCpuDirectoryCaptureCommand("/a", "/b", perFileTimeoutSeconds = 0.0) }.isFailure)
        assertTrue(runCatching { buildCpuDirectoryCaptureCommand("/a", "/b", parallelism = 0) }.isFailure)

        val source = File(temp.root, "cpu's nodes").apply { File(this, "cpu0/cpufreq").mkdirs() }
        File(source, "online").writeText("0-1\n")
        File(source, "cpu0/cpufreq/scaling_cur_freq").writeText("1800000\n")
        val target = File(temp.root, "out dir")
        val process = ProcessBuilder("sh", "-c", buildCpuDirectoryCaptureCommand(source.path, target.path, parallelism = 1)).start()
        assertEquals("CPU_CAPTURE copied=2 skipped=0", process.inputStream.reader().readText().trim())
        assertEquals(0, process.waitFor())
        assertEquals("1800000\n", File(target, "cpu/cpu0/cpufreq/scaling_cur_freq").readText())
        assertEquals(CpuDirectoryCaptureSummary(2, 0), parseCpuDirectoryCaptureSummary(File(target, "cpu_capture_summary.txt").readText()))
        assertFalse(File(target, "cpu_read_errors.txt").exists())

        val empty = ProcessBuilder("sh", "-c", buildCpuDirectoryCaptureCommand(temp.newFolder().path, temp.newFolder().path)).start()
        assertEquals(1, empty.waitFor())
    }

    @Test
    fun libc_isCopiedFromTheFirstReadableCandidate() {
        val libc = File(temp.newFolder("lib"), "libc.so").apply { writeText("ELF") }
        val maps = file(
            "7f00-7f01 r-xp 0 08:01 1 /gone/libc.so (deleted)\n" +
                "7f01-7f02 r-xp 0 08:01 2 ${libc.path}\n7f02-7f03 r--p 0 08:01 2 ${libc.path}\n7f03-7f04 r-xp 0 08:01 3 /lib/libm.so\n"
        )
        assertEquals(listOf("/gone/libc.so", libc.path), LibcCollector.pathsFromMaps(maps))
        assertEquals(emptyList<String>(), LibcCollector.pathsFromMaps(file(null)))

        val target = File(temp.root, "out/libc.so")
        assertEquals(libc.absolutePath, LibcCollector.collect(target, maps))
        assertEquals("ELF", target.readText())
        // With no candidate readable (the fixed system paths exist only on a device) nothing is left.
        if (listOf("/apex", "/system").none { File(it).exists() }) {
            assertNull(LibcCollector.collect(target, file("7f00-7f01 r-xp 0 08:01 1 /gone/libc.so\n")))
            assertFalse(target.exists())
        }
    }
}
