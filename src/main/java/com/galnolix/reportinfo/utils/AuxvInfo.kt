/*
 * Holds three read-only maps (auxiliary-vector entries keyed by numeric type, system properties
 * and environment variables) and exposes selected auxv entries through typed getters that return
 * null when a key is absent. toString and toJson both walk the maps in iteration order and pass
 * each auxv key and value to AuxvUtils for its label and text, so both outputs name entries the
 * same way.
 */
package com.galnolix.reportinfo.utils

/**
 * AUXV 信息数据类
 */
data class AuxvInfo(
    val auxvEntries: MutableMap<Int, Long> = mutableMapOf(),
    val systemProperties: MutableMap<String, String> = mutableMapOf(),
    val environmentVars: MutableMap<String, String> = mutableMapOf()
) {
    /**
     * 获取页面大小
     */
    val pageSize: Long?
        get() = auxvEntries[AuxvUtils.AT_PAGESZ]
        
    /**
     * 获取硬件能力 (AT_HWCAP)
     */
    val hardwareCapabilities: Long?
        get() = auxvEntries[AuxvUtils.AT_HWCAP]
        
    /**
     * 获取扩展硬件能力 (AT_HWCAP2)
     */
    val hardwareCapabilities2: Long?
        get() = auxvEntries[AuxvUtils.AT_HWCAP2]
        
    /**
     * 获取时钟滴答
     */
    val clockTick: Long?
        get() = auxvEntries[AuxvUtils.AT_CLKTCK]
        
    /**
     * 获取安全模式状态
     */
    val isSecureMode: Boolean
        get() = auxvEntries[AuxvUtils.AT_SECURE]?.let { it != 0L } ?: true
        
    /**
     * 获取进程用户ID
     */
    val userId: Long?
        get() = auxvEntries[AuxvUtils.AT_UID]
        
    /**
     * 获取进程有效用户ID
     */
    val effectiveUserId: Long?
        get() = auxvEntries[AuxvUtils.AT_EUID]
        
    /**
     * 获取进程组ID
     */
    val groupId: Long?
        get() = auxvEntries[AuxvUtils.AT_GID]
        
    /**
     * 获取进程有效组ID
     */
    val effectiveGroupId: Long?
        get() = auxvEntries[AuxvUtils.AT_EGID]
    
    /**
     * 打印AUXV信息
     */
    override fun toString(): String {
        // Each section, header included, is written only when its map is non-empty, so an instance
        // with all maps empty prints just the title line.
        return buildString {
            appendLine("=== AUXV信息 ===")

            if (auxvEntries.isNotEmpty()) {
                appendLine("AUXV条目:")
                auxvEntries.forEach { (type, value) ->
                    val typeName = AuxvUtils.auxvTypeToString(type)
                    val valueStr = AuxvUtils.formatAuxvValue(type, value)
                    appendLine("  $typeName: $valueStr")
                }
            }

            if (systemProperties.isNotEmpty()) {
                appendLine("系统属性:")
                systemProperties.forEach { (key, value) ->
                    appendLine("  $key: $value")
                }
            }

            if (environmentVars.isNotEmpty()) {
                appendLine("环境变量:")
                environmentVars.forEach { (key, value) ->
                    appendLine("  $key: $value")
                }
            }
        }
    }

    /**
     * 将AUXV信息转换为JSON格式
     */
    fun toJson(): String {
        return buildString {
            appendLine("{")

            // AUXV条目
            appendLine("  \"auxv_entries\": {")
            // The index places the commas: with three entries, indexes 0 and 1 get a trailing
            // comma and index 2 does not, so no comma precedes the closing brace; an empty map
            // leaves just the opening and closing braces.
            auxvEntries.entries.forEachIndexed { index, (type, value) ->
                val typeName = AuxvUtils.auxvTypeToString(type)
                val valueStr = AuxvUtils.formatAuxvValue(type, value)
                // Values are always written as quoted strings, even numeric ones, using the text
                // AuxvUtils produces.
                append("    \"$typeName\": \"$valueStr\"")
                if (index < auxvEntries.size - 1) append(",")
                appendLine()
            }
            // This comma separates the section from the next one; the final section's closing
            // brace has none.
            appendLine("  },")

            // 系统属性
            appendLine("  \"system_properties\": {")
            systemProperties.entries.forEachIndexed { index, (key, value) ->
                append("    \"$key\": \"$value\"")
                if (index < systemProperties.size - 1) append(",")
                appendLine()
            }
            appendLine("  },")

            // 环境变量
            appendLine("  \"environment_vars\": {")
            environmentVars.entries.forEachIndexed { index, (key, value) ->
                append("    \"$key\": \"$value\"")
                if (index < environmentVars.size - 1) append(",")
                appendLine()
            }
            appendLine("  }")
            // append rather than appendLine, so the returned text ends at the closing brace with
            // no newline.
            append("}")
        }
    }
}
