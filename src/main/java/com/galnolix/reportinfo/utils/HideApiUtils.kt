/*
 * Lifts the platform's hidden-API limits for this app with HiddenApiBypass, which exempts every
 * signature starting with "L" (all classes). Below Android 9 there are no such limits, so nothing
 * is done there.
 */
package com.galnolix.reportinfo.utils

import android.os.Build
import org.lsposed.hiddenapibypass.HiddenApiBypass

object HideApiUtils {
    private const val TAG = "HideApiUtils"

    /**
     * Failures of the bypass itself are thrown to the caller, which logs them and carries on with
     * public APIs.
     */
    fun bypassHiddenAPI(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true
        }
        val exempted = HiddenApiBypass.addHiddenApiExemptions("L")
        LogcatUtils.d(TAG, "隐藏API豁免结果: %s", exempted)
        return exempted
    }
}
