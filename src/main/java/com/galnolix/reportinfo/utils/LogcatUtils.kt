/*
 * Wraps android.util.Log so that nearly every message is printed only while DeviceInfoEngine
 * reports debug logging as enabled. Each public method exists in a tagged form and a tagless form,
 * and the tagless form fills in DEFAULT_TAG. Messages with arguments go through formatMessage, and
 * the Throwable overloads pass the exception straight to Log. The flag is read again on every
 * call, so a change takes effect on the next log line. The forceLog family is the only path that
 * skips the check and always prints.
 */
package com.galnolix.reportinfo.utils

import android.util.Log
import com.galnolix.reportinfo.DeviceInfoEngine
import java.util.Locale

/**
 * 日志工具类 - 统一管理debug日志输出
 *
 * 特性：
 * 1. 基于DeviceInfoEngine.isDebugLogEnabled状态控制日志开关
 * 2. 当isDebugLogEnabled为true时才打印日志
 * 3. 支持多种日志级别：VERBOSE, DEBUG, INFO, WARN, ERROR
 * 4. 支持格式化输出，方便调试复杂对象
 * 5. 提供静态方法，可在任何地方直接调用
 */
object LogcatUtils {

    /**
     * Tag used by every overload that takes no tag argument, including the forceLog and
     * logThreadInfo shortcuts.
     */
    private const val DEFAULT_TAG = "DeviceSDK"

    /**
     * 检查调试日志是否启用
     * 委托给DeviceInfoEngine.isDebugLogEnabled状态
     *
     * @return true表示启用调试日志，false表示禁用
     */
    private fun isDebugEnabled(): Boolean {
        // This is called once per log call and nothing is cached, so toggling the engine flag at
        // runtime applies to the very next message.
        return try {
            DeviceInfoEngine.isDebugLogEnabled()
        } catch (e: Exception) {
            // 出现异常时默认禁用日志
            false
        }
    }

    // ==================== 基础日志方法 ====================

    /**
     * Debug级别日志
     * 仅在调试日志启用时输出
     */
    @JvmStatic
    fun d(tag: String, msg: String, vararg params: Any?) {
        // The message is formatted only after the flag check passes, so disabled logging never
        // pays for String.format.
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.d(tag, formattedMsg)
        }
    }

    /**
     * Debug级别日志（使用默认TAG）
     */
    @JvmStatic
    fun d(msg: String, vararg params: Any?) {
        // The spread operator is required here; without it the whole params array would reach
        // formatMessage as a single argument and no longer match the format specifiers.
        d(DEFAULT_TAG, msg, *params)
    }

    /**
     * Info级别日志
     */
    @JvmStatic
    fun i(tag: String, msg: String, vararg params: Any?) {
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.i(tag, formattedMsg)
        }
    }

    /**
     * Info级别日志（使用默认TAG）
     */
    @JvmStatic
    fun i(msg: String, vararg params: Any?) {
        i(DEFAULT_TAG, msg, *params)
    }

    /**
     * Warning级别日志
     */
    @JvmStatic
    fun w(tag: String, msg: String, vararg params: Any?) {
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.w(tag, formattedMsg)
        }
    }

    /**
     * Warning级别日志（使用默认TAG）
     */
    @JvmStatic
    fun w(msg: String, vararg params: Any?) {
        w(DEFAULT_TAG, msg, *params)
    }

    /**
     * Warning级别日志，带异常信息
     */
    @JvmStatic
    fun w(tag: String, msg: String, throwable: Throwable) {
        // When a Throwable is passed third, Kotlin prefers this non-vararg overload over the
        // vararg one, so msg is not formatted and a literal "%" is printed as is.
        if (isDebugEnabled()) {
            Log.w(tag, msg, throwable)
        }
    }

    /**
     * Warning级别日志，带异常信息（使用默认TAG）
     */
    @JvmStatic
    fun w(msg: String, throwable: Throwable) {
        w(DEFAULT_TAG, msg, throwable)
    }

    /**
     * Error级别日志
     */
    @JvmStatic
    fun e(tag: String, msg: String, vararg params: Any?) {
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.e(tag, formattedMsg)
        }
    }

    /**
     * Error级别日志（使用默认TAG）
     */
    @JvmStatic
    fun e(msg: String, vararg params: Any?) {
        e(DEFAULT_TAG, msg, *params)
    }

    /**
     * Error级别日志，带异常堆栈
     */
    @JvmStatic
    fun e(tag: String, msg: String, throwable: Throwable) {
        if (isDebugEnabled()) {
            Log.e(tag, msg, throwable)
        }
    }

    /**
     * Error级别日志，带异常堆栈（使用默认TAG）
     */
    @JvmStatic
    fun e(msg: String, throwable: Throwable) {
        e(DEFAULT_TAG, msg, throwable)
    }

    /**
     * 打印异常堆栈
     * 当isDebugLogEnabled为true时输出完整堆栈，为false时不输出
     */
    @JvmStatic
    fun exception(tag: String, throwable: Throwable) {
        if (isDebugEnabled()) {
            // Only the tag varies; the text is always "Exception occurred", followed by the stack
            // trace that Log appends.
            Log.e(tag, "Exception occurred", throwable)
        }
    }

    /**
     * 打印异常堆栈（使用默认TAG）
     */
    @JvmStatic
    fun exception(throwable: Throwable) {
        exception(DEFAULT_TAG, throwable)
    }

    /**
     * 打印错误堆栈（更简洁的别名方法）
     * 等同于exception()，提供更直观的方法名
     */
    @JvmStatic
    fun error(tag: String, throwable: Throwable) {
        // Same output as exception(tag, throwable); both are gated by the same flag.
        if (isDebugEnabled()) {
            Log.e(tag, "Exception occurred", throwable)
        }
    }

    /**
     * 打印错误堆栈（使用默认TAG）
     */
    @JvmStatic
    fun error(throwable: Throwable) {
        error(DEFAULT_TAG, throwable)
    }

    /**
     * Verbose级别日志
     */
    @JvmStatic
    fun v(tag: String, msg: String, vararg params: Any?) {
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.v(tag, formattedMsg)
        }
    }

    /**
     * Verbose级别日志（使用默认TAG）
     */
    @JvmStatic
    fun v(msg: String, vararg params: Any?) {
        v(DEFAULT_TAG, msg, *params)
    }

    // ==================== 格式化输出方法 ====================

    /**
     * 打印对象的详细信息
     * 适用于打印复杂对象、集合等
     *
     * @param tag 日志标签
     * @param obj 要打印的对象
     */
    @JvmStatic
    fun printObject(tag: String, obj: Any?) {
        if (isDebugEnabled()) {
            // Branches are checked in order, with null first. Primitive arrays such as IntArray
            // are not Array<*>, so they fall through to the else branch and print through their
            // toString.
            when (obj) {
                null -> Log.d(tag, "Object is null")
                is Collection<*> -> {
                    Log.d(tag, "Collection size: ${obj.size}")
                    // Each element becomes its own log line. For example, listOf("a", "b") logs
                    // "Collection size: 2", "[0]: a" and "[1]: b", so large collections produce
                    // many lines.
                    obj.forEachIndexed { index, item ->
                        Log.d(tag, "[$index]: $item")
                    }
                }
                is Map<*, *> -> {
                    Log.d(tag, "Map size: ${obj.size}")
                    obj.forEach { (key, value) ->
                        Log.d(tag, "$key: $value")
                    }
                }
                is Array<*> -> {
                    Log.d(tag, "Array size: ${obj.size}")
                    obj.forEachIndexed { index, item ->
                        Log.d(tag, "[$index]: $item")
                    }
                }
                else -> Log.d(tag, "Object: $obj")
            }
        }
    }

    /**
     * 打印对象的详细信息（使用默认TAG）
     */
    @JvmStatic
    fun printObject(obj: Any?) {
        printObject(DEFAULT_TAG, obj)
    }

    /**
     * 打印方法调用信息
     * 记录方法名和参数
     *
     * @param tag 日志标签
     * @param methodName 方法名
     * @param params 方法参数
     */
    @JvmStatic
    fun logMethodCall(tag: String, methodName: String, vararg params: Any) {
        if (isDebugEnabled()) {
            // For example, logMethodCall("init", 1, "x") prints "[init] called with params: 1, x".
            // With no arguments it prints "no params" instead.
            val paramStr = if (params.isNotEmpty()) {
                params.joinToString(", ") { it.toString() }
            } else {
                "no params"
            }
            Log.d(tag, "[$methodName] called with params: $paramStr")
        }
    }

    /**
     * 打印方法调用信息（使用默认TAG）
     */
    @JvmStatic
    fun logMethodCall(methodName: String, vararg params: Any) {
        logMethodCall(DEFAULT_TAG, methodName, *params)
    }

    /**
     * 打印方法执行时间
     * 适用于性能分析
     *
     * @param tag 日志标签
     * @param methodName 方法名
     * @param startTime 开始时间（毫秒）
     */
    @JvmStatic
    fun logMethodTime(tag: String, methodName: String, startTime: Long) {
        if (isDebugEnabled()) {
            // The duration is measured against System.currentTimeMillis, so startTime must come
            // from the same clock. For example, startTime 1000 and endTime 1250 log "execution
            // time: 250ms".
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            Log.d(tag, "[$methodName] execution time: ${duration}ms")
        }
    }

    /**
     * 打印方法执行时间（使用默认TAG）
     */
    @JvmStatic
    fun logMethodTime(methodName: String, startTime: Long) {
        logMethodTime(DEFAULT_TAG, methodName, startTime)
    }

    /**
     * 打印当前线程信息
     * 记录线程名和ID
     *
     * @param tag 日志标签
     * @param msg 附加消息
     */
    @JvmStatic
    fun logThreadInfo(tag: String, msg: String) {
        if (isDebugEnabled()) {
            val thread = Thread.currentThread()
            // The no-message overloads pass "", so their line ends with a trailing " - ".
            Log.d(tag, "Thread: ${thread.name} (ID: ${thread.id}) - $msg")
        }
    }

    /**
     * 打印当前线程信息（使用默认TAG）
     */
    @JvmStatic
    fun logThreadInfo() {
        logThreadInfo(DEFAULT_TAG, "")
    }

    /**
     * 打印当前线程信息（使用指定TAG）
     */
    @JvmStatic
    fun logThreadInfo(tag: String) {
        logThreadInfo(tag, "")
    }

    /**
     * 强制日志输出方法（即使debug模式关闭也输出）
     * 用于关键信息或错误信息的输出
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param level 日志级别（默认INFO）
     */
    @JvmStatic
    fun forceLog(tag: String, msg: String, level: LogLevel = LogLevel.INFO) {
        // This does not check isDebugEnabled, and msg is never formatted. The when covers every
        // enum constant, so adding a LogLevel requires a new branch here.
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, msg)
            LogLevel.DEBUG -> Log.d(tag, msg)
            LogLevel.INFO -> Log.i(tag, msg)
            LogLevel.WARN -> Log.w(tag, msg)
            LogLevel.ERROR -> Log.e(tag, msg)
            LogLevel.WTF -> Log.wtf(tag, msg)
        }
    }

    /**
     * 强制日志输出方法（即使debug模式关闭也输出）
     * 使用默认TAG和INFO级别
     *
     * @param msg 日志消息
     */
    @JvmStatic
    fun forceLog(msg: String) {
        forceLog(DEFAULT_TAG, msg, LogLevel.INFO)
    }

    /**
     * 强制日志输出方法（即使debug模式关闭也输出）
     * 使用指定TAG和INFO级别
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    @JvmStatic
    fun forceLog(tag: String, msg: String) {
        forceLog(tag, msg, LogLevel.INFO)
    }

    // ==================== 工具方法 ====================

    /**
     * 检查当前是否启用调试日志
     * 委托给DeviceInfoEngine.isDebugLogEnabled状态
     *
     * @return true表示启用调试日志
     */
    @JvmStatic
    fun checkDebugEnabled(): Boolean {
        // Lets callers skip building costly log arguments when logging is off; it gives the same
        // answer, including false on exception.
        return isDebugEnabled()
    }

    /**
     * 格式化消息
     * 支持printf风格的格式化
     *
     * @param msg 消息模板
     * @param params 格式化参数
     * @return 格式化后的消息
     */
    private fun formatMessage(msg: String, vararg params: Any?): String {
        // With no arguments the template is returned verbatim, so "%" signs in it are not
        // interpreted. With arguments, Locale.US fixes the number format, so ("%.1f", 2.5) gives
        // "2.5" whatever the device locale.
        return if (params.isNotEmpty()) {
            try {
                // A mismatched argument, such as "%d" given the string "x", throws here. The catch
                // then returns the raw template with the exception message appended instead of
                // propagating.
                String.format(Locale.US, msg, *params)
            } catch (e: Exception) {
                // 如果格式化失败，返回原始消息并附带错误信息
                "$msg [Format Error: ${e.message}]"
            }
        } else {
            msg
        }
    }

    /**
     * 日志级别枚举
     */
    enum class LogLevel {
        /**
         * Read only by forceLog, where each constant maps to exactly one android.util.Log method.
         */
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        WTF
    }
}
