/*
 * The permission request screen reporting granted and denied permissions to its caller, and the
 * permission levels that the engine's checks rest on.
 */
package com.galnolix.reportinfo.activity

import android.Manifest
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.galnolix.reportinfo.manager.PermissionManager
import com.galnolix.reportinfo.manager.PermissionManager.Companion.PermissionLevel
import com.galnolix.reportinfo.manager.PermissionManager.Companion.PermissionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val asked = listOf(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)

    private fun intentFor(callback: PermissionActivity.Companion.PermissionCallback): android.content.Intent {
        PermissionActivity.startForResult(app, asked, callback)
        return shadowOf(app).nextStartedActivity
    }

    /** Starts the request as the engine does, answers its dialog with the button, gives the result. */
    private fun request(button: Int): Triple<Boolean, List<String>, List<String>> {
        var result: Triple<Boolean, List<String>, List<String>>? = null
        PermissionActivity.startForResult(app, asked, object : PermissionActivity.Companion.PermissionCallback {
            override fun onPermissionResult(allGranted: Boolean, grantedPermissions: List<String>, deniedPermissions: List<String>) {
                result = Triple(allGranted, grantedPermissions, deniedPermissions)
            }
        })
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(true, activity.isFinishing)
        return result!!
    }

    @Test
    fun startForResult_reportsGrantedPermissions() {
        shadowOf(app).grantPermissions(*asked.toTypedArray())
        assertEquals(Triple(true, asked, emptyList<String>()), request(DialogInterface.BUTTON_POSITIVE))
    }

    @Test
    fun startForResult_reportsSkippedPermissionsAsDenied() {
        assertEquals(Triple(false, emptyList<String>(), asked), request(DialogInterface.BUTTON_NEGATIVE))
    }

    @Test
    fun startForResult_fromTheCallback_getsItsOwnResult() {
        var second: Boolean? = null
        val first = Robolectric.buildActivity(PermissionActivity::class.java, intentFor(object : PermissionActivity.Companion.PermissionCallback {
            override fun onPermissionResult(allGranted: Boolean, grantedPermissions: List<String>, deniedPermissions: List<String>) {
                PermissionActivity.startForResult(app, asked, object : PermissionActivity.Companion.PermissionCallback {
                    override fun onPermissionResult(allGranted: Boolean, grantedPermissions: List<String>, deniedPermissions: List<String>) { second = allGranted }
                })
            }
        })).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        first.destroy()
        Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(false, second)
    }

    @Test
    fun missingPermissions_areGroupedByLevel() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.BLUETOOTH, Manifest.permission.CAMERA)
        val missing = PermissionManager(app).getMissingPermissionsByLevel()
        assertNull(missing[PermissionLevel.CRITICAL])
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, "android.permission.QUERY_ALL_PACKAGES", "android.permission.USE_BIOMETRIC",
            "android.permission.USE_FINGERPRINT"), missing[PermissionLevel.IMPORTANT]!!.map { it.permission })
        assertEquals(3, missing[PermissionLevel.OPTIONAL]!!.size)
        // Outside an activity a permission that is not granted counts as refused for good.
        assertEquals(setOf(PermissionStatus.DENIED_FOREVER), missing.values.flatten().map { it.status }.toSet())
    }
}
