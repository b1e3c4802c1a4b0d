/*
 * Runs a one-shot permission request on a transparent screen. A caller passes permission names
 * through startForResult, and the activity shows an explanation dialog and then launches the
 * system multi-permission request. It splits the answers into granted and denied lists and hands
 * them to the stored callback before finishing. The callback lives in a companion field, so only
 * one request can be pending and a later start replaces the earlier callback. Every exit goes
 * through finishWithResult, which clears that field before invoking it, so it fires at most once.
 */
package com.galnolix.reportinfo.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galnolix.reportinfo.manager.PermissionManager

/**
 * 权限申请Activity
 * 用于处理SDK库的权限申请
 */
class PermissionActivity : AppCompatActivity() {
    
    companion object {
        private const val TAG = "PermissionActivity"
        const val EXTRA_PERMISSIONS = "extra_permissions"
        
        interface PermissionCallback {
            fun onPermissionResult(allGranted: Boolean, grantedPermissions: List<String>, deniedPermissions: List<String>)
        }
        
        /**
         * Kept in the companion so it outlives the caller and is reachable from the activity
         * instance the system creates from the intent.
         */
        private var permissionCallback: PermissionCallback? = null
        
        /**
         * 启动权限申请Activity
         */
        fun startForResult(
            context: Context,
            permissions: List<String>,
            callback: PermissionCallback
        ) {
            permissionCallback = callback
            
            val intent = Intent(context, PermissionActivity::class.java).apply {
                putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
                // NEW_TASK lets a non-activity context such as the Application start this screen.
                // CLEAR_TOP removes any activities above an existing instance of it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            context.startActivity(intent)
        }
    }

    
    private var permissionManager: PermissionManager? = null
    /** The callback of the request that started this instance; a later request installs its own. */
    private val startedCallback = permissionCallback
    private var requestedPermissions: List<String> = emptyList()
    
    /**
     * Registered as a field initializer, before the activity reaches STARTED, which the activity
     * result API requires; registering later, for example in the dialog's click handler, would
     * throw.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        handlePermissionResults(permissions)
    }


    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置透明背景
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // 初始化权限管理器
        permissionManager = PermissionManager(this)
        
        // 获取需要申请的权限列表
        requestedPermissions = intent.getStringArrayListExtra(EXTRA_PERMISSIONS) ?: emptyList()
        
        // An absent extra and an empty list both count as success with no permissions, so the
        // callback still fires and the screen closes at once.
        if (requestedPermissions.isEmpty()) {
            Log.w(TAG, "没有需要申请的权限")
            finishWithResult(true, emptyList(), emptyList())
            return
        }
        
        Log.i(TAG, "开始权限申请流程，需要申请 ${requestedPermissions.size} 个权限")
        
        // 显示权限申请说明对话框
        showPermissionExplanationDialog()
    }
    
    /**
     * 显示权限申请说明对话框
     */
    private fun showPermissionExplanationDialog() {
        val message = buildString {
            append("设备信息收集需要以下权限：\n\n")
            append("🔴 关键权限：确保基本功能正常运行\n")
            append("🟡 重要权限：获取详细设备信息\n")
            append("🟢 可选权限：提供额外的设备特性\n\n")
            append("需要申请 ${requestedPermissions.size} 个权限")
        }
        
        AlertDialog.Builder(this)
            .setTitle("权限申请")
            .setMessage(message)
            .setPositiveButton("授予权限") { _, _ ->
                requestPermissions()
            }
            .setNegativeButton("跳过") { _, _ ->
                Log.w(TAG, "用户选择跳过权限申请")
                // Skipping reports every requested permission as denied without asking the system,
                // even ones that may already be granted.
                finishWithResult(false, emptyList(), requestedPermissions)
            }
            .setCancelable(false)
            .show()
    }
    

    
    /**
     * 申请权限
     */
    private fun requestPermissions() {
        Log.i(TAG, "开始申请权限: ${requestedPermissions.joinToString(", ")}")
        permissionLauncher.launch(requestedPermissions.toTypedArray())
    }
    
    /**
     * 处理权限申请结果
     */
    private fun handlePermissionResults(permissions: Map<String, Boolean>) {
        // The map holds the system's answer per requested name. For example, {CAMERA=true,
        // RECORD_AUDIO=false} yields granted [CAMERA] and denied [RECORD_AUDIO].
        val grantedPermissions = permissions.filter { it.value }.keys.toList()
        val deniedPermissions = permissions.filter { !it.value }.keys.toList()
        
        Log.i(TAG, "权限申请结果:")
        Log.i(TAG, "已授予权限: ${grantedPermissions.joinToString(", ")}")
        
        if (deniedPermissions.isNotEmpty()) {
            Log.w(TAG, "被拒绝权限: ${deniedPermissions.joinToString(", ")}")
        }
        
        // This is derived only from the denied list, so an empty result map counts as all granted.
        val allGranted = deniedPermissions.isEmpty()
        finishWithResult(allGranted, grantedPermissions, deniedPermissions)
    }
    
    /**
     * 完成权限申请并返回结果
     */
    private fun finishWithResult(
        allGranted: Boolean,
        grantedPermissions: List<String>,
        deniedPermissions: List<String>
    ) {
        Log.i(TAG, "权限申请流程完成，所有权限已授予: $allGranted")
        
        // 调用回调
        val callback = permissionCallback
        // Cleared before the call, so a callback that starts another request installs its own
        // callback without it being wiped straight afterwards.
        permissionCallback = null // 清除回调引用
        callback?.onPermissionResult(allGranted, grantedPermissions, deniedPermissions)
        
        finish()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // 清理回调引用，防止内存泄漏. Only this instance's own callback is cleared, so a request
        // started meanwhile keeps its callback.
        if (isFinishing && permissionCallback === startedCallback) {
            permissionCallback = null
        }
    }
    
    /**
     * 检查Activity是否有效
     */
    private fun isActivityValid(): Boolean {
        return !isFinishing && !isDestroyed
    }
}
