/*
 * Builds and interprets a shell script that copies a tree of virtual CPU nodes.
 * buildCpuDirectoryCaptureCommand quotes its paths with shellQuote, and the script writes a
 * key=value summary file. parseCpuDirectoryCaptureSummary turns that file's text into a
 * CpuDirectoryCaptureSummary. androidMajorVersion is an independent helper that maps an SDK level
 * to a release number.
 */
package com.galnolix.reportinfo.manager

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
