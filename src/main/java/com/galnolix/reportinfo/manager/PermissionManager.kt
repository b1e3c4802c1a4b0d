/*
 * Builds a live picture of which Android permissions the app holds, sorted into critical,
 * important and optional groups, and turns it into log reports, a suggestion line and dialogs.
 * Every query goes through getAllPermissionInfo, which rebuilds the full list and rechecks each
 * permission on every call, so nothing is cached between calls. The expected flow starts with
 * checkPermissions, which logs the report and hands the caller the runtime permissions still
 * missing. The caller requests them and passes the outcome to handlePermissionResults, which logs
 * again, summarises the result in a dialog and calls onComplete from its buttons. When the context
 * is not an Activity, every ungranted permission is reported as DENIED_FOREVER.
 */
package com.galnolix.reportinfo.manager

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.galnolix.reportinfo.utils.PermissionHelper
import com.blankj.utilcode.util.ToastUtils

/**
 * 权限管理器，负责管理和检查应用所需的各种权限
 */
class PermissionManager(private val context: Context) {

    /**
     * Level order CRITICAL, IMPORTANT, OPTIONAL is also the order in which groups appear in
     * reports, because groupBy keeps the order of first appearance in getAllPermissionInfo.
     */
    companion object {
        private const val TAG = "PermissionManager"

        /**
         * 权限重要性级别
         */
        enum class PermissionLevel {
            CRITICAL,    // 关键权限，缺失会影响核心功能
            IMPORTANT,   // 重要权限，缺失会影响部分功能
            OPTIONAL     // 可选权限，缺失会减少信息收集范围
        }

        /**
         * 权限状态
         */
        enum class PermissionStatus {
            GRANTED,     // 已授予
            DENIED,      // 被拒绝
            DENIED_FOREVER // 被永久拒绝
        }
    }

    /**
     * 权限信息
     */
    data class PermissionInfo(
        val permission: String,
        val name: String,
        val description: String,
        val level: PermissionLevel,
        val status: PermissionStatus
    )

    /**
     * 检查所有需要的权限
     */
    fun checkPermissions(callback: (List<String>) -> Unit) {
        /**
         * Always ends by invoking callback synchronously, even when nothing is missing (an empty
         * list); the toast for missing critical permissions does not stop the flow.
         */
        Log.i(TAG, "开始检查权限...")

        // 生成权限状态报告
        val report = generatePermissionReport()
        Log.i(TAG, "权限状态报告:\n$report")

        // 获取权限建议
        val suggestion = getPermissionSuggestion()
        Log.i(TAG, "权限建议: $suggestion")

        // 检查基本权限是否满足
        if (!hasBasicPermissions()) {
            Log.e(TAG, "缺少关键权限，应用可能无法正常工作")
            ToastUtils.showShort("缺少关键权限，请检查应用权限设置")
        }

        // 获取缺失的运行时权限
        val missingPermissions = getMissingRuntimePermissions()
        callback(missingPermissions)
    }

    /**
     * 构建权限说明信息
     */
    fun showPermissionDialog(
        missingPermissions: List<String>,
        onRequestPermissions: (List<String>) -> Unit
    ) {
        // The message is built from live grouped status, so it lists every ungranted entry of all
        // three levels, including entries that getMissingRuntimePermissions does not return.
        val permissionsByLevel = getMissingPermissionsByLevel()

        val message = buildString {
            append("设备信息收集需要以下权限：\n\n")

            // Only levels with at least one ungranted entry appear as keys, in CRITICAL,
            // IMPORTANT, OPTIONAL order.
            permissionsByLevel.forEach { (level, permissions) ->
                if (permissions.isNotEmpty()) {
                    val levelName = when (level) {
                        PermissionLevel.CRITICAL -> "🔴 关键权限"
                        PermissionLevel.IMPORTANT -> "🟡 重要权限"
                        PermissionLevel.OPTIONAL -> "🟢 可选权限"
                    }
                    append("$levelName:\n")

                    permissions.forEach { permInfo ->
                        val statusIcon = when (permInfo.status) {
                            PermissionStatus.DENIED -> "❌"
                            PermissionStatus.DENIED_FOREVER -> "⛔"
                            else -> "❓"
                        }
                        append("$statusIcon ${permInfo.name}\n")
                        append("   ${permInfo.description}\n")
                    }
                    append("\n")
                }
            }

            // The closing tip is recomputed from the same live status, so it names the most severe
            // level that still has a gap.
            append("💡 ${getPermissionSuggestion()}")
        }

    }

    /**
     * 处理权限请求结果
     */
    fun handlePermissionResults(
        permissions: Map<String, Boolean>,
        onComplete: () -> Unit
    ) {
        // Keys mapped to true go to granted and false to denied; an empty map leaves both empty,
        // so only the impact section appears in the dialog.
        val granted = permissions.filter { it.value }.keys
        val denied = permissions.filter { !it.value }.keys

        Log.i(TAG, "已授予权限: ${granted.joinToString(", ")}")
        if (denied.isNotEmpty()) {
            Log.w(TAG, "被拒绝权限: ${denied.joinToString(", ")}")
        }

        // 重新生成权限报告
        val updatedReport = generatePermissionReport()
        Log.i(TAG, "更新后的权限报告:\n$updatedReport")

        // 分析权限获取结果并显示相应提示
        val analysis = analyzePermissionResults(granted, denied)
        // onComplete is not called here; it runs only from a button of the result dialog, so the
        // caller's next step waits for the user.
        showPermissionResultDialog(analysis, onComplete)
    }

    /**
     * 获取权限状态
     */
    private fun getPermissionStatus(permission: String): PermissionStatus {
        // Checks run in order: granted wins first, then DENIED only for an Activity whose
        // shouldShowRequestPermissionRationale is true. Everything else becomes DENIED_FOREVER,
        // including a permission never requested (rationale is false then too) and any ungranted
        // permission when context is not an Activity.
        return when {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED ->
                PermissionStatus.GRANTED
            context is Activity && context.shouldShowRequestPermissionRationale(permission) ->
                PermissionStatus.DENIED
            else ->
                PermissionStatus.DENIED_FOREVER
        }
    }

    /**
     * 获取所有权限信息列表
     */
    private fun getAllPermissionInfo(): List<PermissionInfo> {
        // Rebuilt on each call, so every entry's status is a fresh check. Below API 31 the list
        // holds 12 entries: 3 critical, 6 important and 3 optional. On API 31 and above, the two
        // extra Bluetooth entries make 14.
        return mutableListOf(
            // 关键权限
            PermissionInfo(
                Manifest.permission.ACCESS_WIFI_STATE,
                "WiFi状态",
                "获取WiFi连接信息和状态",
                PermissionLevel.CRITICAL,
                getPermissionStatus(Manifest.permission.ACCESS_WIFI_STATE)
            ),
            PermissionInfo(
                Manifest.permission.ACCESS_NETWORK_STATE,
                "网络状态",
                "获取网络连接状态和类型",
                PermissionLevel.CRITICAL,
                getPermissionStatus(Manifest.permission.ACCESS_NETWORK_STATE)
            ),
            PermissionInfo(
                Manifest.permission.BLUETOOTH,
                "蓝牙基础",
                "获取蓝牙适配器基本信息",
                PermissionLevel.CRITICAL,
                getPermissionStatus(Manifest.permission.BLUETOOTH)
            ),

            // 重要权限
            PermissionInfo(
                Manifest.permission.READ_PHONE_STATE,
                "设备信息",
                "读取设备IMEI、SIM卡状态等信息",
                PermissionLevel.IMPORTANT,
                getPermissionStatus(Manifest.permission.READ_PHONE_STATE)
            ),
            PermissionInfo(
                Manifest.permission.CAMERA,
                "相机信息",
                "获取相机硬件规格和支持的功能",
                PermissionLevel.IMPORTANT,
                getPermissionStatus(Manifest.permission.CAMERA)
            ),
            PermissionInfo(
                Manifest.permission.BLUETOOTH_ADMIN,
                "蓝牙管理",
                "管理蓝牙设备连接和发现",
                PermissionLevel.IMPORTANT,
                getPermissionStatus(Manifest.permission.BLUETOOTH_ADMIN)
            ),

            // Android 12+ 蓝牙新权限
            *(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The spread (*) inlines these two entries on API 31+ or none below it, so they
                // sit between BLUETOOTH_ADMIN and QUERY_ALL_PACKAGES.
                arrayOf(
                    PermissionInfo(
                        Manifest.permission.BLUETOOTH_CONNECT,
                        "蓝牙连接",
                        "连接已配对的蓝牙设备(Android 12+)",
                        PermissionLevel.IMPORTANT,
                        getPermissionStatus(Manifest.permission.BLUETOOTH_CONNECT)
                    ),
                    PermissionInfo(
                        Manifest.permission.BLUETOOTH_SCAN,
                        "蓝牙扫描",
                        "扫描和发现蓝牙设备(Android 12+)",
                        PermissionLevel.IMPORTANT,
                        getPermissionStatus(Manifest.permission.BLUETOOTH_SCAN)
                    )
                )
            } else emptyArray<PermissionInfo>()),

            PermissionInfo(
                Manifest.permission.QUERY_ALL_PACKAGES,
                "查询应用包",
                "获取设备上所有已安装应用信息",
                PermissionLevel.IMPORTANT,
                getPermissionStatus(Manifest.permission.QUERY_ALL_PACKAGES)
            ),
            PermissionInfo(
                Manifest.permission.USE_BIOMETRIC,
                "生物识别",
                "获取生物识别硬件信息",
                PermissionLevel.IMPORTANT,
                getPermissionStatus(Manifest.permission.USE_BIOMETRIC)
            ),
            PermissionInfo(
                Manifest.permission.USE_FINGERPRINT,
                "指纹识别",
                "获取指纹识别硬件信息",
                PermissionLevel.IMPORTANT,
                getPermissionStatus(Manifest.permission.USE_FINGERPRINT)
            ),

            // 可选权限
            PermissionInfo(
                Manifest.permission.ACCESS_FINE_LOCATION,
                "精确位置",
                "获取GPS精确位置信息",
                PermissionLevel.OPTIONAL,
                getPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION)
            ),
            PermissionInfo(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                "大概位置",
                "获取网络基站大概位置信息",
                PermissionLevel.OPTIONAL,
                getPermissionStatus(Manifest.permission.ACCESS_COARSE_LOCATION)
            ),
            PermissionInfo(
                "android.permission.READ_PRIVILEGED_PHONE_STATE",
                "特权电话状态",
                "读取特权级别的电话状态信息",
                PermissionLevel.OPTIONAL,
                getPermissionStatus("android.permission.READ_PRIVILEGED_PHONE_STATE")
            )
        )
    }

    /**
     * 获取缺失的权限按级别分组
     */
    fun getMissingPermissionsByLevel(): Map<PermissionLevel, List<PermissionInfo>> {
        // Filtering runs before groupBy, so a level with nothing missing has no key at all; for
        // that reason callers read entries with ?. and compare to true.
        return getAllPermissionInfo()
            .filter { it.status != PermissionStatus.GRANTED }
            .groupBy { it.level }
    }
    /**
     * 获取缺失的权限
     */
    private fun getMissingRuntimePermissions(): List<String> {
        // Only these entries, plus the two Bluetooth ones on API 31+, are returned for a runtime
        // request. The critical entries, BLUETOOTH_ADMIN, QUERY_ALL_PACKAGES and
        // READ_PRIVILEGED_PHONE_STATE appear in reports but never here.
        val basicPermissions = mutableListOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.USE_BIOMETRIC,
            Manifest.permission.USE_FINGERPRINT
        )

        // Android 12+ 蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            basicPermissions.addAll(listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            ))
        }

        // Both DENIED and DENIED_FOREVER count as missing, so a permanently refused permission is
        // still handed back to the caller.
        return basicPermissions.filter { permission ->
            getPermissionStatus(permission) != PermissionStatus.GRANTED
        }
    }

    /**
     * 生成权限状态报告
     */
    private fun generatePermissionReport(): String {
        // getAllPermissionInfo runs twice here, once for grouping and once for the totals, so each
        // permission is checked twice per report.
        val sb = StringBuilder()
        sb.append("=== 设备信息收集权限报告 ===\n\n")

        // 按级别显示权限状态
        val permissionsByLevel = getAllPermissionInfo().groupBy { it.level }

        // Unlike getMissingPermissionsByLevel, this groups all entries, so all three headings
        // always appear.
        permissionsByLevel.forEach { (level, permissions) ->
            val levelName = when (level) {
                PermissionLevel.CRITICAL -> "关键权限"
                PermissionLevel.IMPORTANT -> "重要权限"
                PermissionLevel.OPTIONAL -> "可选权限"
            }

            sb.append("【$levelName】\n")
            permissions.forEach { permInfo ->
                val statusIcon = when (permInfo.status) {
                    PermissionStatus.GRANTED -> "✓"
                    PermissionStatus.DENIED -> "✗"
                    PermissionStatus.DENIED_FOREVER -> "⚠"
                }
                sb.append("$statusIcon ${permInfo.name}: ${permInfo.description}\n")
            }
            sb.append("\n")
        }

        // 统计信息
        val allPermissions = getAllPermissionInfo()
        val grantedCount = allPermissions.count { it.status == PermissionStatus.GRANTED }
        val totalCount = allPermissions.size

        sb.append("统计信息:\n")
        sb.append("已授予: $grantedCount/$totalCount\n")
        // Integer division truncates: 5 of 14 granted gives 500 / 14 = 35%. totalCount is at least
        // 12, so the division never sees zero.
        sb.append("完成度: ${(grantedCount * 100 / totalCount)}%\n")

        return sb.toString()
    }

    /**
     * 检查基本权限是否满足
     */
    private fun hasBasicPermissions(): Boolean {
        // Only the three CRITICAL entries (Wi-Fi state, network state, Bluetooth) decide the
        // result; any of them not GRANTED gives false.
        val criticalPermissions = getAllPermissionInfo()
            .filter { it.level == PermissionLevel.CRITICAL }

        return criticalPermissions.all { it.status == PermissionStatus.GRANTED }
    }

    /**
     * 获取权限建议
     */
    private fun getPermissionSuggestion(): String {
        val permissionsByLevel = getMissingPermissionsByLevel()

        // The first level with a gap wins. With only OPTIONAL entries missing, the first two
        // lookups return null, null?.isNotEmpty() == true is false, and the third branch is
        // chosen.
        return when {
            permissionsByLevel[PermissionLevel.CRITICAL]?.isNotEmpty() == true ->
                "建议授予关键权限以确保基本功能正常运行"
            permissionsByLevel[PermissionLevel.IMPORTANT]?.isNotEmpty() == true ->
                "建议授予重要权限以获取完整的设备信息"
            permissionsByLevel[PermissionLevel.OPTIONAL]?.isNotEmpty() == true ->
                "可选择授予可选权限以获取更详细的设备信息"
            else -> "所有权限已授予，可以获取完整的设备信息"
        }
    }

    /**
     * 显示详细权限报告弹窗
     */
    private fun showDetailedPermissionReport() {
        val report = generatePermissionReport()

        // The OK button handler is empty, so the dialog just closes.
        AlertDialog.Builder(context)
            .setTitle("详细权限报告")
            .setMessage(report)
            .setPositiveButton("确定") { _, _ -> }
            .show()
    }

    /**
     * 分析权限获取结果
     */
    private fun analyzePermissionResults(granted: Set<String>, denied: Set<String>): String {
        // The granted and denied sections appear only when their set is non-empty, each followed
        // by a blank line; the impact section is always added.
        val sb = StringBuilder()

        if (granted.isNotEmpty()) {
            sb.append("✅ 成功获得权限:\n")
            granted.forEach { permission ->
                val desc = PermissionHelper.getPermissionDescription(permission)
                sb.append("• $desc\n")
            }
            sb.append("\n")
        }

        if (denied.isNotEmpty()) {
            sb.append("❌ 被拒绝的权限:\n")
            denied.forEach { permission ->
                val desc = PermissionHelper.getPermissionDescription(permission)
                sb.append("• $desc\n")

                // 如果是被永久拒绝的权限，添加提示
                if (getPermissionStatus(permission) == PermissionStatus.DENIED_FOREVER) {
                    // Status is rechecked after the request, so this hint is added for a refusal
                    // where the system no longer offers a rationale, or for any refusal with a
                    // non-Activity context.
                    sb.append("  ⚠️ 已被永久拒绝，需要手动在设置中开启\n")
                }
            }
            sb.append("\n")
        }

        // 添加影响评估
        sb.append("📊 影响评估:\n")
        // The impact lines read current status rather than the granted and denied sets, so
        // permissions that were not part of this request also count.
        if (hasBasicPermissions()) {
            sb.append("• 基本功能正常\n")
        } else {
            sb.append("• ⚠️ 基本功能可能受限\n")
        }

        // getMissingPermissionsByLevel is called twice here, rebuilding and rechecking the full
        // list each time.
        if (getMissingPermissionsByLevel()[PermissionLevel.IMPORTANT]?.isNotEmpty() == true) {
            sb.append("• 部分设备信息无法获取\n")
        }

        if (getMissingPermissionsByLevel()[PermissionLevel.OPTIONAL]?.isNotEmpty() == true) {
            sb.append("• 详细信息收集受限\n")
        }

        return sb.toString()
    }

    /**
     * 显示权限获取结果弹窗
     */
    private fun showPermissionResultDialog(analysis: String, onComplete: () -> Unit) {
        val suggestion = getPermissionSuggestion()
        val message = buildString {
            append(analysis)
            append("\n💡 建议: $suggestion")
        }

        // Both buttons call onComplete; dismissing the dialog without a button, for example with
        // back, does not.
        AlertDialog.Builder(context)
            .setTitle("权限申请结果")
            .setMessage(message)
            .setPositiveButton("继续") { _, _ ->
                ToastUtils.showShort("开始初始化设备信息收集...")
                onComplete()
            }
            .setNeutralButton("查看报告") { _, _ ->
                showDetailedPermissionReport()
                // onComplete runs right after the report dialog is shown, without waiting for it
                // to be closed.
                onComplete()
            }
            .show()
    }
}
