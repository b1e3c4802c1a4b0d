/*
 * Reads the process auxiliary vector from /proc/self/auxv and adds a few CPU and build system
 * properties and environment variables, all gathered into an AuxvInfo. It also turns the stored
 * auxv entries into readable names and values. collectAuxvInfo is the entry point: it parses the
 * binary file through readAuxvFromProc, then fills properties by running getprop once per key,
 * then reads the environment. Each stage catches its own exceptions, so a failure leaves that part
 * of AuxvInfo empty but does not stop the later stages. auxvTypeToString and formatAuxvValue are
 * stateless display helpers keyed by the same type codes the parser stores.
 */
package com.galnolix.reportinfo.utils

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * AUXV（Auxiliary Vector）工具类
 * 从/proc/self/auxv读取数据，并提供数据格式化功能
 */
class AuxvUtils {
    
    /**
     * Holds only constants and stateless functions, with no shared mutable state, so the public
     * functions can be called in any order.
     */
    companion object {
        private const val TAG = "AuxvUtils"
        
        // AUXV类型常量
        private const val AT_NULL = 0
        /**
         * Only the codes declared here get a name in auxvTypeToString, so unlisted codes such as
         * 18 to 22 print as UNKNOWN.
         */
        private const val AT_IGNORE = 1
        private const val AT_EXECFD = 2
        private const val AT_PHDR = 3
        private const val AT_PHENT = 4
        private const val AT_PHNUM = 5
        internal const val AT_PAGESZ = 6
        private const val AT_BASE = 7
        private const val AT_FLAGS = 8
        private const val AT_ENTRY = 9
        private const val AT_NOTELF = 10
        internal const val AT_UID = 11
        internal const val AT_EUID = 12
        internal const val AT_GID = 13
        internal const val AT_EGID = 14
        private const val AT_PLATFORM = 15
        internal const val AT_HWCAP = 16
        internal const val AT_CLKTCK = 17
        internal const val AT_SECURE = 23
        private const val AT_BASE_PLATFORM = 24
        private const val AT_RANDOM = 25
        internal const val AT_HWCAP2 = 26
        private const val AT_EXECFN = 31
        
        /**
         * 收集完整的AUXV信息
         * /proc/self/auxv为主要数据源，系统属性和环境变量作为补充
         */
        fun collectAuxvInfo(): AuxvInfo {
            val auxvInfo = AuxvInfo()
            
            // Each helper already catches its own errors, so this outer catch only sees failures
            // in the copying and logging done here.
            try {
                // 首先从/proc/self/auxv读取AUXV数据
                val auxvFromProc = readAuxvFromProc()
                // An unreadable or empty file yields an empty map, which leaves auxvEntries empty
                // while the later stages still run.
                if (auxvFromProc.isNotEmpty()) {
                    auxvInfo.auxvEntries.putAll(auxvFromProc)
                    Log.d(TAG, "从/proc/self/auxv读取到 ${auxvFromProc.size} 个AUXV条目")
                }
                
                // 收集系统属性信息（相关的）
                collectSystemProperties(auxvInfo)
                
                // 收集环境变量信息（相关的）
                collectEnvironmentInfo(auxvInfo)
                
            } catch (e: Exception) {
                Log.e(TAG, "收集AUXV信息失败", e)
            }
            
            return auxvInfo
        }
        
        /**
         * 从/proc/self/auxv文件读取AUXV数据
         */
        private fun readAuxvFromProc(): Map<Int, Long> {
            val auxvMap = mutableMapOf<Int, Long>()
            
            try {
                val auxvFile = File("/proc/self/auxv")
                if (!auxvFile.exists() || !auxvFile.canRead()) {
                    Log.w(TAG, "/proc/self/auxv不可读")
                    return auxvMap
                }
                
                val fis = FileInputStream(auxvFile)
                // Only one read call is made, so at most 8192 bytes (512 sixteen-byte entries) are
                // parsed, and only as many bytes as that call returns.
                val buffer = ByteArray(8192)
                val bytesRead = fis.read(buffer)
                fis.close()
                
                if (bytesRead <= 0) {
                    Log.w(TAG, "读取auxv文件失败")
                    return auxvMap
                }
                
                // Wrapping with bytesRead as the length makes remaining() count only the bytes
                // actually read, not the whole 8192-byte array.
                val byteBuffer = ByteBuffer.wrap(buffer, 0, bytesRead)
                // The kernel writes auxv words in host byte order, so native order is needed for
                // the values to decode correctly.
                byteBuffer.order(ByteOrder.nativeOrder())
                
                // 解析AUXV条目
                while (byteBuffer.remaining() >= 16) { // 每个条目16字节（64位系统）
                    // Each entry is read as two 8-byte words, which assumes a 64-bit layout. For
                    // example, 40 bytes read gives two entries, and the last 8 bytes are never
                    // read. The type word is narrowed to Int for the map key.
                    val type = byteBuffer.getLong().toInt()
                    val value = byteBuffer.getLong()
                    
                    if (type == AT_NULL) {
                        break // 结束标记
                    }
                    
                    // If a type code appears more than once, the later value overwrites the
                    // earlier one.
                    auxvMap[type] = value
                }
                
                Log.d(TAG, "成功解析 ${auxvMap.size} 个AUXV条目")
                
            } catch (e: Exception) {
                Log.e(TAG, "读取/proc/self/auxv失败", e)
            }
            
            return auxvMap
        }
        
        /**
         * 收集系统属性信息
         */
        private fun collectSystemProperties(auxvInfo: AuxvInfo) {
            try {
                // 收集相关的系统属性
                val relevantProps = arrayOf(
                    "ro.product.cpu.abi",
                    "ro.product.cpu.abilist",
                    "ro.product.cpu.abilist32",
                    "ro.product.cpu.abilist64",
                    "ro.arch",
                    "ro.kernel.version",
                    "ro.build.version.sdk"
                )
                
                // Properties that return an empty string, whether missing or failed, are left out
                // of the map rather than stored as blanks.
                for (prop in relevantProps) {
                    val value = getSystemProperty(prop)
                    if (value.isNotEmpty()) {
                        auxvInfo.systemProperties[prop] = value
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "收集系统属性失败", e)
            }
        }
        
        /**
         * 收集环境变量信息
         */
        private fun collectEnvironmentInfo(auxvInfo: AuxvInfo) {
            try {
                val relevantEnvs = arrayOf(
                    "PATH",
                    "LD_LIBRARY_PATH",
                    "ANDROID_ROOT",
                    "ANDROID_DATA",
                    "ANDROID_STORAGE"
                )
                
                for (envName in relevantEnvs) {
                    val value = System.getenv(envName)
                    // isNullOrEmpty covers both unset variables, where getenv returns null, and
                    // variables set to an empty string.
                    if (!value.isNullOrEmpty()) {
                        auxvInfo.environmentVars[envName] = value
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "收集环境变量失败", e)
            }
        }
        
        /**
         * 获取系统属性值
         */
        private fun getSystemProperty(key: String): String {
            return try {
                // Starts a separate getprop process for every key. Only the first output line is
                // kept and trimmed, so " arm64-v8a\n" becomes "arm64-v8a".
                val process = Runtime.getRuntime().exec("getprop $key")
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val result = reader.readLine() ?: ""
                reader.close()
                // Waits for the process only after its output has been read; the exit status is
                // not checked.
                process.waitFor()
                result.trim()
            } catch (e: Exception) {
                Log.w(TAG, "获取系统属性失败: $key", e)
                ""
            }
        }
        
        /**
         * AUXV类型转字符串
         */
        fun auxvTypeToString(type: Int): String {
            // Unknown codes keep their decimal value in the name, so 33 becomes "UNKNOWN_33".
            return when (type) {
                AT_NULL -> "AT_NULL"
                AT_IGNORE -> "AT_IGNORE"
                AT_EXECFD -> "AT_EXECFD"
                AT_PHDR -> "AT_PHDR"
                AT_PHENT -> "AT_PHENT"
                AT_PHNUM -> "AT_PHNUM"
                AT_PAGESZ -> "AT_PAGESZ"
                AT_BASE -> "AT_BASE"
                AT_FLAGS -> "AT_FLAGS"
                AT_ENTRY -> "AT_ENTRY"
                AT_NOTELF -> "AT_NOTELF"
                AT_UID -> "AT_UID"
                AT_EUID -> "AT_EUID"
                AT_GID -> "AT_GID"
                AT_EGID -> "AT_EGID"
                AT_PLATFORM -> "AT_PLATFORM"
                AT_HWCAP -> "AT_HWCAP"
                AT_CLKTCK -> "AT_CLKTCK"
                AT_SECURE -> "AT_SECURE"
                AT_BASE_PLATFORM -> "AT_BASE_PLATFORM"
                AT_RANDOM -> "AT_RANDOM"
                AT_HWCAP2 -> "AT_HWCAP2"
                AT_EXECFN -> "AT_EXECFN"
                else -> "UNKNOWN_${type}"
            }
        }
        
        /**
         * 格式化AUXV值为可读字符串
         */
        fun formatAuxvValue(type: Int, value: Long): String {
            // Sizes, clock ticks and ids are printed in decimal, and AT_SECURE is printed as a
            // boolean. Every other type is treated as an address and printed as uppercase hex, so
            // 4096 prints as "4096" for AT_PAGESZ but as "0x1000" for AT_ENTRY.
            return when (type) {
                AT_PAGESZ,
                AT_CLKTCK,
                AT_UID,
                AT_EUID,
                AT_GID,
                AT_EGID -> {
                    value.toString()
                }
                
                AT_SECURE -> {
                    // Any nonzero value counts as true, not just 1.
                    if (value == 0L) "false" else "true"
                }
                
                else -> {
                    // 对于指针和地址，显示为十六进制
                    "0x${value.toString(16).uppercase()}"
                }
            }
        }
    }
}
