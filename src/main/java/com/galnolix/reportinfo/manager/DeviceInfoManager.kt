/*
 * DeviceInfoManager collects one device report into a tar file and turns such a tar into an
 * encrypted ADI file. A collection gathers the property dump, /proc/cpuinfo, the device JSON,
 * check.json, the font template, libc and the CPU nodes into a working directory, refuses a device
 * whose CPU info is empty or whose verified boot state is not green, records the steps that failed
 * without being fatal as CollectionWarning entries, and packs the directory as plain ustar into the
 * output directory. Extraction unpacks such a tar with TarExtractorUtils, runs the same checks,
 * reads it into a DeviceInfo and writes the ADI file with a fresh password. The helpers below the
 * class build and interpret a shell script that copies a tree of virtual CPU nodes.
 * buildCpuDirectoryCaptureCommand quotes its paths with shellQuote, and the script writes a
 * key=value summary file. parseCpuDirectoryCaptureSummary turns that file's text into a
 * CpuDirectoryCaptureSummary. androidMajorVersion maps an SDK level to a release number.
 */
package com.galnolix.reportinfo.manager

import android.app.Application
import android.os.Build
import com.galnolix.reportinfo.DeviceInfoEngine
import com.galnolix.reportinfo.collect.CheckDeviceInfoCollector
import com.galnolix.reportinfo.collect.FontTemplateCollector
import com.galnolix.reportinfo.collect.NewDeviceInfoHelper
import com.galnolix.reportinfo.result.AdIProcessResult
import com.galnolix.reportinfo.result.DeviceInfo
import com.galnolix.reportinfo.utils.LogcatUtils
import com.galnolix.reportinfo.utils.TarExtractorUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 设备信息管理器：采集设备信息打包为 TAR，并把 TAR 处理为加密的 ADI 文件。
 * 工作目录与输出目录固定在应用私有存储下，新的实例能找到之前实例的输出。
 */
class DeviceInfoManager(private val context: Application) {

    companion object {
        private const val TAG = "DeviceInfoManager"
        internal const val PROP_FILE = "getprop.txt"
        internal const val CPUINFO_FILE = "cpuinfo.txt"
        internal const val DEVICE_INFO_FILE = "device_info.json"
        internal const val CHECK_FILE = "check.json"
        internal const val COLLECTION_FILE = "collection.json"
        private const val LIBC_FILE = "libc.so"
        private const val CPU_SOURCE = "/sys/devices/system/cpu"
        private const val TAR_NAME_LENGTH = 100
        private const val PASSWORD_BYTES = 16
        private const val GCM_IV_BYTES = 12
    }

    private val rootDir = File(context.filesDir, "device_info")
    private val workDir = File(rootDir, "work")
    private val outputDir = File(rootDir, "output")

    /**
     * 创建工作目录与输出目录
     */
    fun initialize() {
        listOf(workDir, outputDir).forEach { dir ->
            if (!dir.isDirectory && !dir.mkdirs()) {
                throw IllegalStateException("无法创建目录: ${dir.absolutePath}")
            }
        }
    }

    /**
     * 在后台线程采集一次设备信息，完成时给出输出目录中的新 TAR 文件
     */
    fun collectDeviceInfoAsync(): CompletableFuture<File> =
        CompletableFuture.supplyAsync { collect() }

    private fun collect(): File {
        val stamp = timestamp()
        val dir = File(workDir, "collect_$stamp").apply { mkdirs() }
        val warnings = mutableListOf<CollectionWarning>()
        LogcatUtils.i(TAG, "开始采集: %s", dir.absolutePath)

        // The fatal checks come first, so a refused device costs no further collection.
        val propFile = File(dir, PROP_FILE)
        runStep(warnings, "getprop", "请确认系统 getprop 命令可用") {
            val rc = runShell("getprop", propFile, 30)
            check(rc == 0 && propFile.length() > 0) { "getprop 退出码 $rc" }
        }
        val cpuInfoFile = File(dir, CPUINFO_FILE)
        runStep(warnings, "cpuinfo", "请确认 /proc/cpuinfo 可读") {
            File("/proc/cpuinfo").inputStream().use { input -> cpuInfoFile.outputStream().use { input.copyTo(it) } }
        }
        validateCollection(dir)?.let { throw IllegalStateException(it) }

        val deviceJson = NewDeviceInfoHelper.collectInfo(context)
            ?: throw IllegalStateException("设备基础信息采集失败")
        File(dir, DEVICE_INFO_FILE).writeText(deviceJson.toString(2))
        runStep(warnings, "check", "请检查应用权限后重新采集") {
            check(CheckDeviceInfoCollector(context).saveDeviceInfoToJson(dir.absolutePath)) { "check.json 写入失败" }
        }
        runStep(warnings, "fonts", "请检查系统字体目录是否可读") {
            FontTemplateCollector().collect(dir.absolutePath)
        }
        runStep(warnings, "libc", "请确认 libc.so 可读") {
            checkNotNull(LibcCollector.collect(File(dir, LIBC_FILE))) { "未找到可读的 libc.so" }
        }
        var cpuSummary: CpuDirectoryCaptureSummary? = null
        runStep(warnings, "cpu", "部分 CPU 虚拟节点不可读，可忽略") {
            val scriptLog = File(dir, ".cpu_capture.log")
            val rc = runShell(buildCpuDirectoryCaptureCommand(CPU_SOURCE, dir.absolutePath), scriptLog, 300)
            scriptLog.delete()
            cpuSummary = parseCpuDirectoryCaptureSummary(File(dir, "cpu_capture_summary.txt").readText())
            check(rc == 0 && cpuSummary != null) { "CPU 节点复制退出码 $rc，摘要 $cpuSummary" }
        }

        val tooLong = dir.walkTopDown().filter { it.isFile && it.relativeTo(dir).invariantSeparatorsPath.length > TAR_NAME_LENGTH }.toList()
        tooLong.forEach { file ->
            warnings += CollectionWarning("tar", "路径过长未打包: ${file.relativeTo(dir).invariantSeparatorsPath}", "可忽略")
            file.delete()
        }
        File(dir, COLLECTION_FILE).writeText(JSONObject().apply {
            put("created_at", stamp)
            put("sdk_int", Build.VERSION.SDK_INT)
            put("android_version", androidMajorVersion(Build.VERSION.SDK_INT))
            cpuSummary?.let { put("cpu_capture", JSONObject().put("copied", it.copied).put("skipped", it.skipped)) }
            put("warnings", JSONArray(warnings.map {
                JSONObject().put("step", it.step).put("reason", it.reason).put("suggestion", it.suggestion)
            }))
        }.toString(2))

        val tarFile = File(outputDir, "device_info_$stamp.tar")
        tarFile.outputStream().buffered().use { writeTar(dir, it) }
        LogcatUtils.i(TAG, "采集完成: %s (警告 %d 条)", tarFile.absolutePath, warnings.size)
        return tarFile
    }

    /**
     * 解压并处理指定 TAR 文件，生成加密的 ADI 文件
     */
    fun filterFileByTarFile(tarFile: File, listener: DeviceInfoEngine.ExtraListener) {
        CompletableFuture.runAsync {
            val result = try {
                process(tarFile)
            } catch (e: Exception) {
                LogcatUtils.e(TAG, "ADI 处理异常", e)
                AdIProcessResult.failure("处理失败: ${e.message}")
            }
            when (result) {
                is AdIProcessResult.Success -> listener.onSuccess(result.adiFile, result.password)
                is AdIProcessResult.Failure -> listener.onError(DeviceInfoEngine.ErrorCode.EXTRA_FAILED, result.error)
            }
        }
    }

    /**
     * 处理输出目录中最新的 TAR 文件
     */
    fun filterFileByPath(listener: DeviceInfoEngine.ExtraListener) {
        val newest = outputDir.listFiles { file -> file.isFile && file.name.endsWith(".tar") }
            ?.maxByOrNull { it.lastModified() }
        when {
            newest == null -> listener.onError(DeviceInfoEngine.ErrorCode.FILE_NOT_FOUND, "未找到采集文件: ${outputDir.absolutePath}")
            newest.length() == 0L -> listener.onError(DeviceInfoEngine.ErrorCode.FILE_EMPTY, "文件为空: ${newest.absolutePath}")
            else -> filterFileByTarFile(newest, listener)
        }
    }

    /**
     * 删除采集与解压的工作文件，输出目录中的 TAR 与 ADI 文件保留
     */
    fun cleanup() {
        workDir.deleteRecursively()
    }

    private fun process(tarFile: File): AdIProcessResult {
        initialize()
        val dir = File(workDir, "extract_${timestamp()}")
        try {
            if (!TarExtractorUtils().extract(tarFile, dir)) {
                return AdIProcessResult.failure("TAR文件解压失败: ${tarFile.name}")
            }
            val deviceJsonFile = File(dir, DEVICE_INFO_FILE)
            if (!deviceJsonFile.isFile) {
                return AdIProcessResult.failure("不是设备信息采集文件: 缺少 $DEVICE_INFO_FILE")
            }
            validateCollection(dir)?.let { return AdIProcessResult.failure(it) }
            val properties = readProperties(File(dir, PROP_FILE))
            val deviceJson = JSONObject(deviceJsonFile.readText())
            val deviceInfo = DeviceInfo.fromJson(properties, deviceJson)

            val report = JSONObject().apply {
                put("source", tarFile.name)
                put("properties", JSONObject(properties))
                put("device", deviceJson)
                File(dir, CHECK_FILE).takeIf { it.isFile }?.let { put("check", JSONObject(it.readText())) }
                File(dir, COLLECTION_FILE).takeIf { it.isFile }?.let { put("collection", JSONObject(it.readText())) }
            }
            val password = NewDeviceInfoHelper.generateRandomBytes(PASSWORD_BYTES).joinToString("") { "%02x".format(it) }
            val adiFile = File(outputDir, "${tarFile.nameWithoutExtension}.adi")
            adiFile.writeBytes(encrypt(report.toString().toByteArray(), password))
            LogcatUtils.i(TAG, "ADI 生成: %s (%s %s)", adiFile.absolutePath, deviceInfo.brand, deviceInfo.model)
            return AdIProcessResult.success(adiFile, password, deviceInfo)
        } finally {
            dir.deleteRecursively()
        }
    }

    /**
     * The collection's own refusals: empty CPU info, then a verified boot state that is not green.
     */
    private fun validateCollection(dir: File): String? {
        if (!hasNonBlankCpuInfo(File(dir, CPUINFO_FILE))) {
            return EMPTY_CPUINFO_MESSAGE
        }
        return verifiedBootStateError(readVerifiedBootState(File(dir, PROP_FILE)))
    }

    /**
     * Reads getprop's "[key]: [value]" lines into a map; other lines are skipped.
     */
    private fun readProperties(propFile: File): Map<String, String> {
        val pattern = Regex("""^\[(.+?)]: \[(.*)]$""")
        if (!propFile.isFile) return emptyMap()
        return propFile.readLines().mapNotNull { line ->
            pattern.matchEntire(line.trim())?.groupValues?.let { it[1] to it[2] }
        }.toMap()
    }

    /**
     * AES-GCM under the 128-bit key that the password spells in hex; the file is the IV followed
     * by the ciphertext and its tag.
     */
    private fun encrypt(data: ByteArray, password: String): ByteArray {
        val key = SecretKeySpec(password.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES")
        val iv = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(data)
    }

    private fun runStep(warnings: MutableList<CollectionWarning>, step: String, suggestion: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            LogcatUtils.w(TAG, "采集步骤 %s 失败: %s", step, e.message)
            warnings += CollectionWarning(step, e.message ?: e.javaClass.simpleName, suggestion)
        }
    }

    /**
     * Runs the script with sh, its output going to outFile; the exit code, or -1 on a time-out.
     */
    private fun runShell(script: String, outFile: File, timeoutSeconds: Long): Int {
        val process = ProcessBuilder("sh", "-c", script)
            .redirectOutput(outFile)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return -1
        }
        return process.exitValue()
    }

    private fun timestamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())

    /**
     * Plain ustar: a 512-byte header per directory and file (names relative to dir, '/'
     * separated), file data padded to 512 bytes, and two zero blocks at the end.
     */
    private fun writeTar(dir: File, out: OutputStream) {
        dir.walkTopDown().filter { it != dir }.sortedBy { it.relativeTo(dir).invariantSeparatorsPath }.forEach { file ->
            val isDir = file.isDirectory
            val name = file.relativeTo(dir).invariantSeparatorsPath + if (isDir) "/" else ""
            if (name.length > TAR_NAME_LENGTH) return@forEach
            val size = if (isDir) 0L else file.length()
            out.write(tarHeader(name, size, if (isDir) '5' else '0', file.lastModified() / 1000))
            if (!isDir) {
                file.inputStream().use { it.copyTo(out) }
                val padding = ((512 - size % 512) % 512).toInt()
                out.write(ByteArray(padding))
            }
        }
        out.write(ByteArray(1024))
    }

    private fun tarHeader(name: String, size: Long, type: Char, mtime: Long): ByteArray {
        val header = ByteArray(512)
        fun field(offset: Int, length: Int, value: String) =
            value.toByteArray().copyInto(header, offset, 0, minOf(value.length, length))
        fun octal(offset: Int, length: Int, value: Long) =
            field(offset, length - 1, value.toString(8).padStart(length - 1, '0'))
        field(0, TAR_NAME_LENGTH, name)
        octal(100, 8, if (type == '5') 493 else 420)
        octal(108, 8, 0)
        octal(116, 8, 0)
        octal(124, 12, size)
        octal(136, 12, mtime)
        header[156] = type.code.toByte()
        field(257, 6, "ustar")
        field(263, 2, "00")
        field(148, 8, "        ")
        octal(148, 7, header.sumOf { it.toInt() and 0xff }.toLong())
        return header
    }
}

internal data class CpuDirectoryCaptureSummary(
    val copied: Int,
    val skipped: Int,
)

/**
 * Known levels map to their release number, with 31 and 32 both giving 12. Any other value, such
 * as 28, is returned unchanged.
 */
internal fun androidMajorVersion(sdkInt: Int): Int =
    when (sdkInt) {
        29 -> 10
        30 -> 11
        31, 32 -> 12
        33 -> 13
        34 -> 14
        35 -> 15
        36 -> 16
        37 -> 17
        else -> sdkInt
    }

/**
 * Lines without '=' or starting with it are skipped, and keys and values are trimmed. A value that
 * is not an integer drops its line, and a repeated key keeps its last value. Example:
 * "copied=5\nskipped= 2" gives (5, 2).
 */
internal fun parseCpuDirectoryCaptureSummary(content: String): CpuDirectoryCaptureSummary? {
    val values = content
        .lineSequence()
        .mapNotNull { line ->
            val separator = line.indexOf('=')
            if (separator <= 0) {
                return@mapNotNull null
            }
            val key = line.substring(0, separator).trim()
            line.substring(separator + 1).trim().toIntOrNull()?.let { key to it }
        }
        .toMap()
    // A missing key, or one whose value did not parse, makes the whole result null.
    val copied = values["copied"] ?: return null
    val skipped = values["skipped"] ?: return null
    // Negative counts also give null, so a non-null result always holds two values of zero or
    // more.
    return CpuDirectoryCaptureSummary(copied, skipped).takeIf { copied >= 0 && skipped >= 0 }
}

/**
 * Each embedded quote becomes close-quote, double-quoted quote, reopen-quote, so it's becomes
 * 'it'"'"'s' and the shell reads one literal word.
 */
internal fun shellQuote(value: String): String =
    "'${value.replace("'", "'\"'\"'")}'"

// Builds a shell script that copies every file under sourceRoot with a per-file timeout,
// in parallel batches, and writes a copied/skipped summary next to the copied tree.
internal fun buildCpuDirectoryCaptureCommand(
    sourceRoot: String,
    destinationRoot: String,
    perFileTimeoutSeconds: Double = 0.5,
    parallelism: Int = 8,
): String {
    // Both checks throw IllegalArgumentException before any script text exists. The timeout is
    // inserted into the script exactly as Kotlin prints the Double.
    require(perFileTimeoutSeconds > 0)
    require(parallelism > 0)

    // The script exits with 10 when the target cannot be created. It exits with 11 when no timeout
    // utility exists, after writing copied=0. Otherwise it succeeds only if at least one file was
    // copied. Error lines are tab-separated path, code and message. Files start in background
    // batches, and each batch is awaited before the next begins.
    return """
        cpu_source=${shellQuote(sourceRoot)}
        capture_root=${shellQuote(destinationRoot)}
        cpu_target="${'$'}capture_root/cpu"
        error_file="${'$'}capture_root/cpu_read_errors.txt"
        summary_file="${'$'}capture_root/cpu_capture_summary.txt"
        list_file="${'$'}capture_root/.cpu_file_list"
        find_error_file="${'$'}capture_root/.cpu_find_error"
        timeout_seconds=$perFileTimeoutSeconds
        parallelism=$parallelism

        mkdir -p "${'$'}cpu_target" || exit 10
        : > "${'$'}error_file"
        : > "${'$'}find_error_file"

        find "${'$'}cpu_source" -type f -print > "${'$'}list_file" 2> "${'$'}find_error_file"
        find_rc=$?
        if [ -s "${'$'}find_error_file" ]; then
            find_error=$(tr '\r\n\t' '   ' < "${'$'}find_error_file" | cut -c 1-240)
            printf '%s\t%s\t%s\n' '.' "${'$'}find_rc" "${'$'}find_error" >> "${'$'}error_file"
        fi

        if ! command -v timeout >/dev/null 2>&1; then
            printf '%s\t%s\t%s\n' '.' '127' '系统缺少 timeout 命令，无法安全读取 CPU 虚拟节点' >> "${'$'}error_file"
            skipped=$(wc -l < "${'$'}error_file" | tr -d ' ')
            printf 'copied=0\nskipped=%s\n' "${'$'}skipped" > "${'$'}summary_file"
            rm -f "${'$'}list_file" "${'$'}find_error_file"
            exit 11
        fi

        capture_cpu_node() {
            source_file="${'$'}1"
            relative=${'$'}{source_file#"${'$'}cpu_source"/}
            target_file="${'$'}cpu_target/${'$'}relative"
            target_parent=${'$'}{target_file%/*}
            temp_file="${'$'}target_file.part"
            node_error_file="${'$'}target_file.error.part"

            if ! mkdir -p "${'$'}target_parent"; then
                printf '%s\t%s\t%s\n' "${'$'}relative" '12' '无法创建目标目录' >> "${'$'}error_file"
                return 0
            fi

            : > "${'$'}node_error_file"
            if timeout "${'$'}timeout_seconds" cat "${'$'}source_file" > "${'$'}temp_file" 2> "${'$'}node_error_file"; then
                if mv -f "${'$'}temp_file" "${'$'}target_file"; then
                    rm -f "${'$'}node_error_file"
                else
                    rm -f "${'$'}temp_file" "${'$'}node_error_file"
                    printf '%s\t%s\t%s\n' "${'$'}relative" '13' '无法保存目标文件' >> "${'$'}error_file"
                fi
            else
                read_rc=${'$'}?
                rm -f "${'$'}temp_file"
                read_error=$(tr '\r\n\t' '   ' < "${'$'}node_error_file" | cut -c 1-240)
                if [ -z "${'$'}read_error" ]; then
                    read_error="读取失败或超过 ${'$'}timeout_seconds 秒"
                fi
                printf '%s\t%s\t%s\n' "${'$'}relative" "${'$'}read_rc" "${'$'}read_error" >> "${'$'}error_file"
                rm -f "${'$'}node_error_file"
            fi
            return 0
        }

        active=0
        while IFS= read -r source_file; do
            capture_cpu_node "${'$'}source_file" &
            active=${'$'}((active + 1))
            if [ "${'$'}active" -ge "${'$'}parallelism" ]; then
                wait
                active=0
            fi
        done < "${'$'}list_file"
        wait

        copied=$(find "${'$'}cpu_target" -type f ! -name '*.part' | wc -l | tr -d ' ')
        skipped=$(wc -l < "${'$'}error_file" | tr -d ' ')
        printf 'copied=%s\nskipped=%s\n' "${'$'}copied" "${'$'}skipped" > "${'$'}summary_file"
        rm -f "${'$'}list_file" "${'$'}find_error_file"
        if [ "${'$'}skipped" -eq 0 ]; then
            rm -f "${'$'}error_file"
        fi
        printf 'CPU_CAPTURE copied=%s skipped=%s\n' "${'$'}copied" "${'$'}skipped"
        [ "${'$'}copied" -gt 0 ]
    """.trimIndent()
}
