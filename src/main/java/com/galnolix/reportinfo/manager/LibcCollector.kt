/*
 * Copies the libc shared library to a target file. Paths from the process memory map are tried
 * first, then fixed system locations. Candidates keep their order without duplicates, and collect
 * stops at the first one that copies fully.
 */
package com.galnolix.reportinfo.manager

import java.io.File

object LibcCollector {
    private val commonPaths = listOf(
        "/apex/com.android.runtime/lib64/bionic/libc.so",
        "/apex/com.android.runtime/lib/bionic/libc.so",
        "/system/lib64/libc.so",
        "/system/lib/libc.so",
    )

    fun collect(target: File, processMaps: File = File("/proc/self/maps")): String? {
        val candidates = linkedSetOf<String>()
        candidates += pathsFromMaps(processMaps)
        candidates += commonPaths

        target.parentFile?.mkdirs()
        // The old target is removed first, so a null return never leaves a stale copy behind.
        target.delete()
        candidates.forEach { candidate ->
            val source = File(candidate)
            if (!source.isFile || !source.canRead() || source.length() <= 0L) return@forEach
            // Copy through a temporary file so a partial copy never ends up as the target.
            val temporaryTarget = File(target.parentFile, "${target.name}.tmp")
            try {
                temporaryTarget.delete()
                source.inputStream().use { input ->
                    temporaryTarget.outputStream().use { output -> input.copyTo(output) }
                }
                if (temporaryTarget.length() <= 0L) return@forEach
                if (!temporaryTarget.renameTo(target)) {
                    temporaryTarget.copyTo(target, overwrite = true)
                }
                // A size mismatch throws here, the catch deletes the target, and the loop moves on
                // to the next candidate.
                check(target.isFile && target.length() == source.length())
                return source.absolutePath
            } catch (e: Exception) {
                target.delete()
            } finally {
                temporaryTarget.delete()
            }
        }
        return null
    }

    /**
     * Each line has a trailing " (deleted)" dropped, and its last space-separated field is kept if
     * it ends in /libc.so. An unreadable file yields an empty list.
     */
    internal fun pathsFromMaps(processMaps: File): List<String> =
        runCatching {
            processMaps.bufferedReader().use { reader ->
                reader.lineSequence()
                    .mapNotNull { line ->
                        line.removeSuffix(" (deleted)")
                            .substringAfterLast(' ', "")
                            .takeIf { it.endsWith("/libc.so") }
                    }
                    .distinct()
                    .toList()
            }
        }.getOrDefault(emptyList())
}
