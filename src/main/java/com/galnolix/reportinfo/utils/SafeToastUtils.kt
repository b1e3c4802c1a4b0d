/*
 * Shows short or long Toasts from any thread, using the application context when one is available.
 * showShort and showLong follow the same path: they reject a null context, run directly when
 * already on the main looper, and otherwise post the work to it. Both end in showToastInternal,
 * which performs the actual show. Every failure is caught and reported through LogcatUtils, so it
 * is visible only while debug logging is enabled.
 */
package com.galnolix.reportinfo.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * 安全的Toast工具类
 *
 * 功能特性：
 * 1. 使用ApplicationContext，避免Activity内存泄漏
 * 2. 线程安全，自动切换到主线程
 * 3. 异常保护，防止Toast显示失败导致应用崩溃
 */
object SafeToastUtils {

    /**
     * Tag passed to LogcatUtils for every message this object writes.
     */
    private const val TAG = "SafeToastUtils"

    /**
     * 安全显示短时间Toast
     *
     * @param context 上下文，会自动转换为ApplicationContext
     * @param message Toast消息内容
     */
    @JvmStatic
    fun showShort(context: Context?, message: String) {
        if (context == null) {
            // A null context is only reported, and only through the gated debug logger, so callers
            // get no signal beyond the missing Toast.
            LogcatUtils.w(TAG, "Context为空，无法显示Toast: %s", message)
            return
        }

        try {
            // If applicationContext is null, the passed context itself is used, which may be an
            // Activity.
            val appContext = context.applicationContext ?: context
            // 确保在主线程中执行UI操作
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 已经在主线程，直接显示
                showToastInternal(appContext, message, Toast.LENGTH_SHORT)
            } else {
                // 不在主线程，切换到主线程
                Handler(Looper.getMainLooper()).post {
                    // This runs later on the main thread, outside the enclosing try. Exceptions
                    // here are handled only by showToastInternal's own catch. A new Handler is
                    // created on every call.
                    showToastInternal(appContext, message, Toast.LENGTH_SHORT)
                }
            }
        } catch (e: Exception) {
            // 异常保护，防止Toast显示失败导致应用崩溃
            LogcatUtils.e(TAG, "显示Toast失败: %s", e.message ?: "未知错误")
        }
    }

    /**
     * 安全显示长时间Toast
     *
     * @param context 上下文，会自动转换为ApplicationContext
     * @param message Toast消息内容
     */
    @JvmStatic
    fun showLong(context: Context?, message: String) {
        if (context == null) {
            LogcatUtils.w(TAG, "Context为空，无法显示Toast: %s", message)
            return
        }

        try {
            // Same flow as showShort; only the duration constant differs.
            val appContext = context.applicationContext ?: context
            // 确保在主线程中执行UI操作
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 已经在主线程，直接显示
                showToastInternal(appContext, message, Toast.LENGTH_LONG)
            } else {
                // 不在主线程，切换到主线程
                Handler(Looper.getMainLooper()).post {
                    showToastInternal(appContext, message, Toast.LENGTH_LONG)
                }
            }
        } catch (e: Exception) {
            // 异常保护，防止Toast显示失败导致应用崩溃
            LogcatUtils.e(TAG, "显示Toast失败: %s", e.message ?: "未知错误")
        }
    }

    /**
     * 内部显示Toast方法
     *
     * @param context 应用上下文
     * @param message Toast消息内容
     * @param duration Toast显示时长
     */
    private fun showToastInternal(context: Context, message: String, duration: Int) {
        try {
            // The success line is logged only after show() returns without throwing.
            Toast.makeText(context, message, duration).show()
            LogcatUtils.d(TAG, "Toast显示成功: %s", message)
        } catch (e: Exception) {
            // 记录具体错误信息，便于问题排查
            LogcatUtils.e(TAG, "Toast显示异常: %s", e.message ?: "未知错误")
        }
    }

    /**
     * 检查是否可以显示Toast
     *
     * @param context 上下文
     * @return 是否可以显示Toast
     */
    @JvmStatic
    fun canShowToast(context: Context?): Boolean {
        return try {
            // Only checks that a context and its application context are non-null. It does not
            // check the calling thread, and any exception yields false.
            context != null && context.applicationContext != null
        } catch (e: Exception) {
            LogcatUtils.e(TAG, "检查Toast显示条件失败", e)
            false
        }
    }
}
