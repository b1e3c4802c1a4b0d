/*
 * Validates collected device files before reporting. A CPU info file must hold a non-blank line,
 * and the verified boot state from a property dump must be green. I/O failures become false or
 * null rather than exceptions.
 */
package com.galnolix.reportinfo.manager

import java.io.File

internal const val BOOTLOADER_UNLOCKED_MESSAGE = "检测到手机 BL 锁可能已解锁，请检查 Bootloader 锁状态，锁定后重新采集，禁止上报"

internal const val EMPTY_CPUINFO_MESSAGE = "CPU 信息采集为空，请勿上报。请检查设备状态后重新采集。"

internal fun hasNonBlankCpuInfo(cpuInfoFile: File): Boolean {
    // Avoids opening missing or zero-length files at all.
    if (!cpuInfoFile.isFile || cpuInfoFile.length() <= 0L) {
        return false
    }

    return runCatching {
        cpuInfoFile.useLines { lines ->
            lines.any { it.isNotBlank() }
        }
    }.getOrDefault(false)
}

internal fun verifiedBootStateError(state: String?): String? {
    return when {
        // A null receiver makes equals return false, so null reaches the blank case.
        state.equals("green", ignoreCase = true) -> null
        state.equals("orange", ignoreCase = true) -> BOOTLOADER_UNLOCKED_MESSAGE
        state.isNullOrBlank() -> "无法读取 verifiedbootstate，请检查手机启动校验状态后重新采集"
        else -> "手机启动校验状态不符合要求（verifiedbootstate=$state），请检查 BL 锁状态后重新采集"
    }
}

internal fun readVerifiedBootState(propFile: File): String? {
    if (!propFile.isFile) {
        return null
    }

    val verifiedBootStatePattern = Regex("""^\[ro\.boot\.verifiedbootstate]: \[(.*)]$""")

    return runCatching {
        propFile.useLines { lines ->
            lines.mapNotNull { line ->
                val trimmed = line.trim()
                val bracketed = verifiedBootStatePattern.matchEntire(trimmed)?.groupValues?.get(1)
                // Handles key=value lines; an absent key yields empty, which takeIf drops. Because
                // the sequence is lazy, firstOrNull stops at the first match, e.g.
                // "[ro.boot.verifiedbootstate]: [green]" gives "green".
                bracketed ?: line.substringAfter("ro.boot.verifiedbootstate=", "").takeIf { it.isNotEmpty() }
            }.firstOrNull()
        }
    }.getOrNull()
}
