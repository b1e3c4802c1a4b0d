/*
 * Entry points for collecting device information into a TAR file and extracting a TAR file, with
 * every result delivered to listener callbacks. Each public call builds a fresh OperationContext
 * holding a new PermissionManager and DeviceInfoManager, so calls share no manager state; the only
 * shared state is the main-thread Handler. Collection runs asynchronously through the manager's
 * future, and extraction through a manager callback. Both results are re-posted to the main thread
 * when they arrive on another thread. collectAndExtract chains the two stages, starting extraction
 * only after collection succeeds, and the permission helpers decide whether a given operation may
 * run.
 */
package com.galnolix.reportinfo

import android.Manifest
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.galnolix.reportinfo.activity.PermissionActivity
import com.galnolix.reportinfo.manager.DeviceInfoManager
import com.galnolix.reportinfo.manager.PermissionManager
import com.galnolix.reportinfo.utils.LogcatUtils
import com.galnolix.reportinfo.utils.SafeToastUtils
import java.io.File
import java.util.concurrent.CompletionException

/**
 * ## 设备信息收集工具类
 *
 * 设备信息收集、权限检查和错误处理的统一入口。
 *
 * ### 核心功能
 * - **设备信息收集** - 异步设备信息收集
 * - **文件提取** - TAR包文件内容提取
 * - **权限管理** - 权限检查和申请
 * - **错误处理** - 错误码回调，回调统一切换到主线程执行
 *
 * ## 使用示例
 *
 * ```kotlin
 * // 基础设备信息收集
 * DeviceInfoUtil.collectDeviceInfo(context, object : DeviceInfoEngine.CollectListener {
 *     override fun onSuccess(tarFile: File) {
 *         println("收集成功: ${tarFile.absolutePath}")
 *     }
 *
 *     override fun onError(errorCode: Int, errorMessage: String) {
 *         println("收集失败: [$errorCode] $errorMessage")
 *     }
 * })
 *
 * // 提取TAR文件
 * DeviceInfoUtil.extractTarFile(context, tarFile, object : DeviceInfoEngine.ExtraListener {
 *     override fun onSuccess(extraFile: File, password: String) {
 *         println("提取完成")
 *     }
 *
 *     override fun onError(errorCode: Int, errorMessage: String) {
 *         println("提取错误: $errorMessage")
 *     }
 * })
 *
 * // 一键完整操作
 * DeviceInfoUtil.collectAndExtract(context, collectListener, extractListener)
 * ```
 */
object DeviceInfoUtil {

    // ==================== 常量定义 ====================

    /**
     * 日志标签常量
     */
    private const val TAG = "DeviceInfoUtil"

    /**
     * 关键权限列表，用于快速检查核心功能依赖
     */
    private val CRITICAL_PERMISSIONS = listOf(
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE
    )

    /**
     * 主线程 Handler
     * 
     * 用于确保回调在主线程执行。
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ==================== 数据类定义 ====================

    /**
     * 操作上下文数据类
     * 
     * 封装执行设备信息收集操作所需的核心依赖。
     * 
     * @param context Android应用上下文
     * @param permissionManager 权限管理器实例
     * @param deviceInfoManager 设备信息收集管理器实例
     */
    private data class OperationContext(
        val context: Application,
        val permissionManager: PermissionManager,
        val deviceInfoManager: DeviceInfoManager,
    )

    /**
     * 权限检查结果数据类
     * 
     * 存储权限检查的结果，按权限重要级别分类。
     * 
     * @param hasRequiredPermissions 关键权限是否全部具备
     * @param missingCritical 缺失的关键权限列表
     * @param missingImportant 缺失的重要权限列表
     * @param missingOptional 缺失的可选权限列表
     * @param errorMessage 错误信息（如果有）
     */
    private data class PermissionResult(
        val hasRequiredPermissions: Boolean,
        val missingCritical: List<String>,
        val missingImportant: List<String>,
        val missingOptional: List<String>,
        val errorMessage: String? = null,
    )

    // ==================== 公共API ====================

    /**
     * 收集设备信息 (主要入口方法)
     * 
     * 初始化设备信息管理器并异步收集设备信息，结果为TAR文件，
     * 通过回调在主线程返回。
     * 
     * @param context Android应用上下文
     * @param callback 收集结果回调接口
     */
    fun collectDeviceInfo(context: Application, callback: DeviceInfoEngine.CollectListener) {
        // The work is delegated to performDeviceInfoCollection. Exceptions thrown while the
        // manager starts up are reported synchronously on the caller's thread, while asynchronous
        // results arrive on the main thread.
        LogcatUtils.logMethodCall(TAG, "collectDeviceInfo")

        // 创建操作上下文
        val operationContext = createOperationContext(context)

        // 执行核心收集操作
        performDeviceInfoCollection(operationContext, callback)
    }

    /**
     * 提取TAR文件内容
     * 
     * 对现有TAR文件进行提取，通过回调返回提取结果文件和密码。
     * 
     * @param context Android应用上下文  
     * @param tarFile 待提取的TAR文件
     * @param callback 提取结果回调接口
     */
    fun extractTarFile(
        context: Application,
        tarFile: File,
        callback: DeviceInfoEngine.ExtraListener,
    ) {
        LogcatUtils.logMethodCall(TAG, "extractTarFile", tarFile.absolutePath)

        // 验证TAR文件有效性
        val fileValidation = validateTarFile(tarFile)
        // first is the validity flag and second the message. An invalid file never reaches the
        // manager.
        if (!fileValidation.first) {
            // Code 401 is reported directly on the caller's thread, without the main-thread switch
            // that performTarFileExtraction applies.
            callback.onError(DeviceInfoEngine.ErrorCode.FILE_NOT_FOUND, fileValidation.second)
            return
        }

        // 创建操作上下文并执行提取
        val operationContext = createOperationContext(context)
        // A new context is built here, so extraction uses a different DeviceInfoManager instance
        // from any earlier collection.
        performTarFileExtraction(operationContext, tarFile, callback)
    }

    /**
     * 一键收集并提取
     * 
     * 串行执行设备信息收集和文件提取操作。
     * 
     * 执行流程：
     * 1. 收集设备信息并生成TAR文件
     * 2. 立即对生成的文件进行提取处理
     * 3. 收集和提取阶段分别通过各自的回调返回结果
     * 
     * @param context Android应用上下文
     * @param collectCallback 收集阶段结果回调
     * @param extractCallback 提取阶段结果回调
     */
    fun collectAndExtract(
        context: Application,
        collectCallback: DeviceInfoEngine.CollectListener,
        extractCallback: DeviceInfoEngine.ExtraListener,
    ) {
        LogcatUtils.logMethodCall(TAG, "collectAndExtract")
        LogcatUtils.i(TAG, "开始一键收集并提取设备信息")

        // One start time spans both stages, so the time logged on extraction success covers
        // collection plus extraction.
        val startTime = System.currentTimeMillis()

        // 步骤1: 收集设备信息
        collectDeviceInfo(context, object : DeviceInfoEngine.CollectListener {
            // This runs on the main thread, because performDeviceInfoCollection posts its result
            // there before calling this listener.
            override fun onSuccess(tarFile: File) {
                // The caller's collect callback is invoked before extraction begins. Any exception
                // it throws is caught and logged inside safeCallCollectCallback, so extraction
                // still starts.
                LogcatUtils.i(TAG, "收集阶段完成，开始提取阶段")

                // 安全地调用收集成功回调
                safeCallCollectCallback(collectCallback, tarFile = tarFile)

                // 步骤2: 提取生成的文件
                extractTarFile(context, tarFile, object : DeviceInfoEngine.ExtraListener {
                    // Both user-facing extraction results go through safeCallExtractCallback, so
                    // an exception in the caller's listener is logged and does not propagate.
                    override fun onSuccess(extraFile: File, password: String) {
                        LogcatUtils.logMethodTime(TAG, "collectAndExtract", startTime)
                        LogcatUtils.i(TAG, "一键操作完成：收集+提取成功")

                        // 安全地调用提取成功回调
                        safeCallExtractCallback {
                            extractCallback.onSuccess(extraFile, password)
                        }
                    }

                    // The error code is passed through unchanged. It can be 401 from file
                    // validation, 301 or 501 from synchronous exceptions, or whatever code the
                    // manager reports.
                    override fun onError(errorCode: Int, errorMessage: String) {
                        LogcatUtils.e(TAG, "提取阶段失败: [%d] %s", errorCode, errorMessage)

                        // 安全地调用提取失败回调
                        safeCallExtractCallback {
                            extractCallback.onError(errorCode, errorMessage)
                        }
                    }
                })
            }

            // When collection fails, extraction is never attempted and extractCallback is never
            // invoked.
            override fun onError(errorCode: Int, errorMessage: String) {
                LogcatUtils.e(TAG, "收集阶段失败: [%d] %s", errorCode, errorMessage)

                // 安全地调用收集失败回调
                safeCallCollectCallback(
                    collectCallback,
                    tarFile = null,
                    errorCode = errorCode,
                    errorMessage = errorMessage
                )
            }
        })
    }

    /**
     * 传统上传方式 (向后兼容)
     * 
     * 已弃用，建议使用 collectDeviceInfo 方法。
     * 
     * @deprecated 使用 collectDeviceInfo 替代
     * @param context Android应用上下文
     * @param callback 旧版收集回调
     * @param extraCallback 可选的提取回调
     */
    @Deprecated(
        message = "Use collectDeviceInfo instead",
        replaceWith = ReplaceWith("collectDeviceInfo(context, callback)")
    )
    /**
     * Wraps collectDeviceInfo for the older DeviceInfoCallback interface, and optionally runs a
     * follow-up manager step after a successful collection.
     */
    fun startUpload(
        context: Application,
        callback: DeviceInfoCallback,
        extraCallback: DeviceInfoEngine.ExtraListener?,
    ) {
        LogcatUtils.w(TAG, "使用已废弃的 startUpload 方法，建议使用 collectDeviceInfo")

        collectDeviceInfo(context, object : DeviceInfoEngine.CollectListener {
            override fun onSuccess(tarFile: File) {
                // This is called directly, without the try/catch wrapper used in
                // collectAndExtract, so an exception here propagates out of the listener.
                callback.onDeviceInfo(tarFile)
                // 继续原有的处理流程
                if (extraCallback != null) {
                    LogcatUtils.d(TAG, "开始额外处理流程")
                    // This is a new DeviceInfoManager, not the one that produced tarFile; that
                    // manager has already been cleaned up in performDeviceInfoCollection. cleanup
                    // is not called on this branch.
                    val operationContext = createOperationContext(context)
                    operationContext.deviceInfoManager.filterFileByPath(extraCallback)
                } else {
                    LogcatUtils.d(TAG, "执行清理操作")
                    // A second fresh manager is created only to run cleanup on it.
                    val operationContext = createOperationContext(context)
                    operationContext.deviceInfoManager.cleanup()
                }
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                callback.onError(errorCode, errorMessage)
            }
        })
    }

    // ==================== 核心实现 ====================

    /**
     * 创建操作上下文
     * 
     * 初始化并封装所有核心依赖组件。
     * 
     * @param context Android应用上下文
     * @return 完整的操作上下文实例
     */
    private fun createOperationContext(context: Application): OperationContext {
        // Nothing is cached: every call allocates both managers from the given Application.
        return OperationContext(
            context = context,
            permissionManager = PermissionManager(context),
            deviceInfoManager = DeviceInfoManager(context)
        )
    }

    /**
     * 执行权限检查和用户授权流程
     * 
     * 流程：
     * 1. 预检查关键权限，缺失则直接报错
     * 2. 通过权限管理器检查缺失权限
     * 3. 无缺失权限时直接执行操作
     * 4. 否则进入缺失权限处理流程
     * 
     * @param operationContext 操作上下文
     * @param operation 权限满足后要执行的主要操作
     * @param onPermissionDenied 权限不足时的错误处理回调
     */
    private fun executeWithPermissionCheck(
        operationContext: OperationContext,
        operation: () -> Unit,
        onPermissionDenied: (String) -> Unit,
    ) {
        // Permissions are checked in two phases. A local pre-check of the critical permissions can
        // stop the call early; otherwise the manager's asynchronous check decides whether to run
        // directly or go through the permission request flow.
        LogcatUtils.logMethodCall(TAG, "executeWithPermissionCheck")

        // 预检查关键权限
        val permissionResult = checkPermissions(operationContext)
        // checkPermissions always sets errorMessage when hasRequiredPermissions is false, so in
        // practice this branch always calls onPermissionDenied and returns.
        if (!permissionResult.hasRequiredPermissions) {
            permissionResult.errorMessage?.let { errorMessage ->
                LogcatUtils.e(TAG, "权限预检查失败: %s", errorMessage)
                onPermissionDenied(errorMessage)
                return
            }
        }

        LogcatUtils.i(TAG, "开始权限检查流程")
        // The status is logged only once the pre-check has passed.
        logPermissionStatus(permissionResult)

        // 执行完整的权限检查流程
        operationContext.permissionManager.checkPermissions { missingPermissions ->
            if (missingPermissions.isNotEmpty()) {
                // A non-empty list may still stop the operation here, because
                // handleMissingPermissions re-checks it against CRITICAL_PERMISSIONS.
                handleMissingPermissions(
                    operationContext,
                    missingPermissions,
                    operation,
                    onPermissionDenied
                )
            } else {
                LogcatUtils.i(TAG, "所有权限已授予，直接执行操作")
                operation()
            }
        }
    }

    /**
     * 处理缺失权限的请求流程
     * 
     * - 关键权限缺失：立即阻断操作
     * - 其他权限缺失：启动权限申请Activity，并在结果返回后继续处理
     * 
     * @param operationContext 操作上下文
     * @param missingPermissions 缺失的权限列表
     * @param operation 主要操作
     * @param onPermissionDenied 错误处理回调
     */
    private fun handleMissingPermissions(
        operationContext: OperationContext,
        missingPermissions: List<String>,
        operation: () -> Unit,
        onPermissionDenied: (String) -> Unit,
    ) {
        // The full missing list is logged before it is filtered.
        LogcatUtils.w(
            TAG,
            "发现缺失权限 %d 个: %s",
            missingPermissions.size,
            missingPermissions.joinToString(", ")
        )

        // 检查是否有缺失的关键权限
        val missingCritical = missingPermissions.intersect(CRITICAL_PERMISSIONS.toSet())
        // For example, if the missing list is [ACCESS_NETWORK_STATE, CAMERA], the intersection is
        // {ACCESS_NETWORK_STATE}. The operation is denied and no request activity is launched.
        if (missingCritical.isNotEmpty()) {
            val errorMsg = "缺少关键权限，无法继续执行: ${missingCritical.joinToString(", ")}"
            onPermissionDenied(errorMsg)
            return
        }

        // 启动权限申请Activity
        PermissionActivity.startForResult(
            operationContext.context,
            missingPermissions,
            object : PermissionActivity.Companion.PermissionCallback {
                // The activity reports which permissions the user granted and which were denied.
                override fun onPermissionResult(
                    allGranted: Boolean,
                    grantedPermissions: List<String>,
                    deniedPermissions: List<String>,
                ) {
                    // onPermissionDenied is not passed on, so once the request activity has been
                    // shown, the operation always runs and this denial callback is never used.
                    handlePermissionResult(
                        operationContext,
                        allGranted,
                        grantedPermissions,
                        deniedPermissions,
                        operation
                    )
                }
            }
        )
    }

    /**
     * 处理权限申请结果
     * 
     * 记录申请结果，关键权限被拒绝时提示用户，然后继续执行主要操作。
     * 
     * @param operationContext 操作上下文
     * @param allGranted 是否全部授予
     * @param grantedPermissions 已授予的权限列表
     * @param deniedPermissions 被拒绝的权限列表
     * @param operation 主要操作
     */
    private fun handlePermissionResult(
        operationContext: OperationContext,
        allGranted: Boolean,
        grantedPermissions: List<String>,
        deniedPermissions: List<String>,
        operation: () -> Unit,
    ) {
        LogcatUtils.logMethodCall(
            TAG,
            "handlePermissionResult",
            allGranted,
            grantedPermissions.size,
            deniedPermissions.size
        )

        LogcatUtils.i(
            TAG,
            "权限申请结果: 已授予 %d 个，被拒绝 %d 个",
            grantedPermissions.size,
            deniedPermissions.size
        )

        // Denied permissions only produce log lines and possibly a toast; none of them stop the
        // operation.
        if (deniedPermissions.isNotEmpty()) {
            LogcatUtils.w(TAG, "被拒绝权限: %s", deniedPermissions.joinToString(", "))

            // 检查被拒绝的关键权限
            val criticalDenied = deniedPermissions.intersect(CRITICAL_PERMISSIONS.toSet())
            if (criticalDenied.isNotEmpty()) {
                LogcatUtils.e(TAG, "关键权限被拒绝: %s", criticalDenied.joinToString(", "))
                // This warning is shown only when a denied permission is one of
                // CRITICAL_PERMISSIONS.
                SafeToastUtils.showShort(operationContext.context, "关键权限被拒绝，部分功能可能无法正常使用")
            }
        }

        // 无论权限申请结果如何都继续执行
        LogcatUtils.i(TAG, "继续执行操作")
        // The operation runs after every request result, including when allGranted is false.
        operation()
    }

    /**
     * 执行实际的设备信息收集操作
     * 
     * 执行流程：
     * 1. 初始化设备信息管理器
     * 2. 启动异步收集操作
     * 3. 处理收集结果并在主线程触发相应回调
     * 
     * @param operationContext 操作上下文
     * @param callback 收集结果回调
     */
    private fun performDeviceInfoCollection(
        operationContext: OperationContext,
        callback: DeviceInfoEngine.CollectListener,
    ) {
        LogcatUtils.logMethodCall(TAG, "performDeviceInfoCollection")
        LogcatUtils.i(TAG, "开始设备信息收集...")

        // The start time is captured before initialize, so the logged duration includes manager
        // setup.
        val startTime = System.currentTimeMillis()

        // The try covers only initialize and obtaining the future. Inside whenComplete, cleanup
        // runs before the result callback. The result is run directly if already on the main
        // looper and posted through mainHandler otherwise, so the listener always sees it on the
        // main thread.
        try {
            // 初始化设备信息管理器
            operationContext.deviceInfoManager.initialize()

            // 获取异步收集任务
            val future = operationContext.deviceInfoManager.collectDeviceInfoAsync()

            // 添加完成回调
            future.whenComplete { tarFile, throwable ->
                LogcatUtils.logMethodTime(TAG, "performDeviceInfoCollection", startTime)

                // 清理资源
                operationContext.deviceInfoManager.cleanup()

                // 结果回调
                val callbackAction = {
                    if (tarFile != null) {
                        // A non-null tarFile takes the success branch, whatever throwable holds.
                        LogcatUtils.i(TAG, "设备信息收集成功: %s", tarFile.absolutePath)
                        callback.onSuccess(tarFile)
                    } else {
                        // Failures are often wrapped in CompletionException, so it is unwrapped to
                        // show the real cause. For example, CompletionException(IOException("disk
                        // full")) produces "设备信息收集失败: disk full".
                        val e = throwable as? CompletionException
                        val rootCause = e?.cause ?: throwable
                        val errorMsg = "设备信息收集失败: ${rootCause?.message ?: "未知错误"}"
                        LogcatUtils.e(TAG, errorMsg, throwable!!)
                        // This uses code 201, the same code as the synchronous generic failure
                        // below.
                        callback.onError(DeviceInfoEngine.ErrorCode.COLLECTION_FAILED, errorMsg)
                    }
                }

                // 确保在主线程执行回调
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // 已经在主线程，直接执行
                    callbackAction()
                } else {
                    // 切换到主线程执行
                    mainHandler.post { callbackAction() }
                }
            }
        } catch (e: SecurityException) {
            LogcatUtils.e(TAG, "权限不足，设备信息收集失败", e)
            // A SecurityException gets code 501, distinct from other failures. Both catch blocks
            // report on the caller's thread without posting.
            callback.onError(DeviceInfoEngine.ErrorCode.PERMISSION_DENIED, "权限不足: ${e.message}")
        } catch (e: Exception) {
            LogcatUtils.e(TAG, "设备信息收集异常", e)
            callback.onError(DeviceInfoEngine.ErrorCode.COLLECTION_FAILED, "收集失败: ${e.message}")
        }
    }

    /**
     * 执行TAR文件提取操作
     * 
     * 触发文件的提取操作，并处理提取结果和错误信息。
     * 
     * @param operationContext 操作上下文
     * @param tarFile 待提取的TAR文件
     * @param callback 提取结果回调
     */
    private fun performTarFileExtraction(
        operationContext: OperationContext,
        tarFile: File,
        callback: DeviceInfoEngine.ExtraListener,
    ) {
        LogcatUtils.logMethodCall(TAG, "performTarFileExtraction", tarFile.absolutePath)
        // Size and path are logged before any validation by the manager; length() gives 0 for a
        // missing file.
        LogcatUtils.i(TAG, "开始提取文件: %s (大小: %d bytes)", tarFile.absolutePath, tarFile.length())

        // The start time is captured so that only the success path logs elapsed time.
        val startTime = System.currentTimeMillis()

        // 创建包装回调，确保在主线程执行
        val extractCallback = object : DeviceInfoEngine.ExtraListener {
            // This wraps the caller's listener so the manager's result is logged and then
            // delivered on the main thread.
            override fun onSuccess(file: File,password: String) {
                LogcatUtils.logMethodTime(TAG, "performTarFileExtraction", startTime)
                LogcatUtils.i(TAG, "文件提取成功: %s", file.name)

                // 在主线程执行成功回调
                val callbackAction = { callback.onSuccess(file,password) }
                // The callback runs immediately when already on the main looper; otherwise it is
                // queued, and this method returns before the caller sees the result.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callbackAction()
                } else {
                    mainHandler.post { callbackAction() }
                }
            }

            // The manager's error code and message are forwarded unchanged, only moved to the main
            // thread.
            override fun onError(errorCode: Int, msg: String) {
                LogcatUtils.e(TAG, "文件提取失败: [%d] %s", errorCode, msg)

                // 在主线程执行错误回调
                val callbackAction = { callback.onError(errorCode, msg) }
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callbackAction()
                } else {
                    mainHandler.post { callbackAction() }
                }
            }
        }

        // Exceptions thrown synchronously from filterFileByTarFile bypass the wrapper. They go to
        // the raw callback on the current thread, with code 501 for SecurityException and 301 for
        // anything else.
        try {
            // 执行文件提取操作
            operationContext.deviceInfoManager.filterFileByTarFile(tarFile, extractCallback)
        } catch (e: SecurityException) {
            LogcatUtils.e(TAG, "权限不足，文件提取失败", e)
            callback.onError(DeviceInfoEngine.ErrorCode.PERMISSION_DENIED, "权限不足: ${e.message}")
        } catch (e: Exception) {
            LogcatUtils.e(TAG, "文件提取异常", e)
            callback.onError(DeviceInfoEngine.ErrorCode.EXTRA_FAILED, "提取失败: ${e.message}")
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 检查权限状态
     * 
     * 按级别（关键、重要、可选）整理缺失的权限，
     * 并判断 CRITICAL_PERMISSIONS 中的权限是否缺失。
     * 
     * @param operationContext 操作上下文
     * @return 权限检查结果
     */
    private fun checkPermissions(operationContext: OperationContext): PermissionResult {
        LogcatUtils.logMethodCall(TAG, "checkPermissions")

        return try {
            // The result maps each permission level to its missing entries. A level with no entry
            // becomes an empty list below.
            val missingPermissionsByLevel =
                operationContext.permissionManager.getMissingPermissionsByLevel()

            // 按级别提取权限列表
            val missingCritical =
                missingPermissionsByLevel[PermissionManager.Companion.PermissionLevel.CRITICAL]?.map { it.permission }
                    ?: emptyList()
            val missingImportant =
                missingPermissionsByLevel[PermissionManager.Companion.PermissionLevel.IMPORTANT]?.map { it.permission }
                    ?: emptyList()
            val missingOptional =
                missingPermissionsByLevel[PermissionManager.Companion.PermissionLevel.OPTIONAL]?.map { it.permission }
                    ?: emptyList()

            // 检查是否有关键权限缺失（用于快速阻断）
            val criticalMissing = CRITICAL_PERMISSIONS.intersect(missingCritical.toSet())
            // Only critical-level entries are compared with CRITICAL_PERMISSIONS. For example, a
            // missing set of [ACCESS_WIFI_STATE, X] intersects to {ACCESS_WIFI_STATE}, which gives
            // false. A listed permission that the manager classifies at another level does not
            // count.
            val hasRequiredPermissions = criticalMissing.isEmpty()

            // errorMessage is non-null exactly when hasRequiredPermissions is false, which is what
            // executeWithPermissionCheck relies on to return early.
            val errorMessage = if (!hasRequiredPermissions) {
                "缺少关键权限: ${criticalMissing.joinToString(", ")}"
            } else null

            PermissionResult(
                hasRequiredPermissions = hasRequiredPermissions,
                missingCritical = missingCritical,
                missingImportant = missingImportant,
                missingOptional = missingOptional,
                errorMessage = errorMessage
            )
        } catch (e: Exception) {
            LogcatUtils.e(TAG, "权限检查异常", e)
            // Any failure during the check is treated as missing critical permissions, with a
            // message, so the caller reports a denial instead of proceeding.
            PermissionResult(
                hasRequiredPermissions = false,
                missingCritical = emptyList(),
                missingImportant = emptyList(),
                missingOptional = emptyList(),
                errorMessage = "权限检查失败: ${e.message}"
            )
        }
    }

    /**
     * 记录权限状态信息
     * 
     * 将权限检查结果记录到日志中，便于调试和问题诊断。
     * 
     * @param permissionResult 权限检查结果
     */
    private fun logPermissionStatus(permissionResult: PermissionResult) {
        // These are debug-level logs only; they do not affect control flow.
        LogcatUtils.d(TAG, "权限检查结果: 关键权限 OK=%s", permissionResult.hasRequiredPermissions)
        LogcatUtils.d(TAG, "缺失关键权限: %s", permissionResult.missingCritical.joinToString(", "))
        LogcatUtils.d(TAG, "缺失重要权限: %s", permissionResult.missingImportant.joinToString(", "))
        LogcatUtils.d(TAG, "缺失可选权限: %s", permissionResult.missingOptional.joinToString(", "))
    }

    /**
     * 验证TAR文件有效性
     * 
     * 检查文件是否存在、可读以及非空。
     * 
     * @param tarFile 待验证的TAR文件
     * @return Pair<Boolean, String> 验证结果和错误信息
     */
    private fun validateTarFile(tarFile: File): Pair<Boolean, String> {
        // The checks run in order, so each file reports only its first problem. A missing file
        // reports "不存在" rather than "无法读取", and an existing, readable file of 0 bytes reports
        // "文件为空".
        return when {
            !tarFile.exists() -> false to "文件不存在: ${tarFile.absolutePath}"
            !tarFile.canRead() -> false to "文件无法读取: ${tarFile.absolutePath}"
            tarFile.length() == 0L -> false to "文件为空: ${tarFile.absolutePath}"
            else -> true to "文件验证通过"
        }
    }

    /**
     * 安全执行收集回调
     * 
     * 确保回调在主线程执行，且回调中的异常不会影响主流程。
     * 
     * @param callback 要执行的收集回调
     * @param tarFile 成功时的文件对象（可选）
     * @param errorCode 错误码（失败时使用）
     * @param errorMessage 错误信息（失败时使用）
     */
    private fun safeCallCollectCallback(
        callback: DeviceInfoEngine.CollectListener,
        tarFile: File? = null,
        errorCode: Int = 0,
        errorMessage: String = "",
    ) {
        // A non-null tarFile selects onSuccess; null selects onError with the given code and
        // message, which default to 0 and "".
        val callbackAction: () -> Unit = {
            try {
                if (tarFile != null) {
                    LogcatUtils.d(TAG, "调用收集成功回调")
                    callback.onSuccess(tarFile)
                } else {
                    LogcatUtils.d(TAG, "调用收集失败回调: [%d] %s", errorCode, errorMessage)
                    callback.onError(errorCode, errorMessage)
                }
            } catch (e: Exception) {
                // Exceptions from the caller's listener are logged and dropped, so they never
                // reach the collection or extraction flow.
                LogcatUtils.e(TAG, "收集回调执行异常，但不影响主流程", e)
            }
        }

        // 确保在主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callbackAction()
        } else {
            LogcatUtils.d(TAG, "切换到主线程执行收集回调")
            // When posted, the callback runs later on the main thread, after this method has
            // returned.
            mainHandler.post { callbackAction() }
        }
    }

    /**
     * 安全执行文件提取回调
     * 
     * 确保回调在主线程执行，且回调中的异常不会影响主流程。
     * 
     * @param callbackAction 要执行的回调操作
     */
    private fun safeCallExtractCallback(callbackAction: () -> Unit) {
        // Same pattern as the collect helper, but the caller supplies the whole action, so it
        // covers both onSuccess and onError.
        val safeAction: () -> Unit = {
            try {
                LogcatUtils.d(TAG, "调用提取回调")
                callbackAction()
            } catch (e: Exception) {
                LogcatUtils.e(TAG, "提取回调执行异常，但不影响主流程", e)
            }
        }

        // 确保在主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            safeAction()
        } else {
            LogcatUtils.d(TAG, "切换到主线程执行提取回调")
            // Posted actions run after this method returns.
            mainHandler.post { safeAction() }
        }
    }

    // ==================== 扩展功能方法 ====================

    /**
     * 检查权限状态 (扩展功能)
     * 
     * 返回权限名称到授予状态的映射，不触发权限申请流程。
     * 
     * @param context 应用上下文
     * @return 权限名称到授予状态的映射表
     */
    fun checkPermissionStatus(context: Application): Map<String, Boolean> {
        // The map is built from getMissingPermissionsByLevel, so it holds only the entries that
        // method returns. A value is true only when the status is GRANTED.
        LogcatUtils.logMethodCall(TAG, "checkPermissionStatus")

        val permissionStatus = mutableMapOf<String, Boolean>()

        try {
            val operationContext = createOperationContext(context)
            val allPermissions =
                operationContext.permissionManager.getMissingPermissionsByLevel()

            // 记录各权限的授予状态
            allPermissions.forEach { (level, permissions) ->
                permissions.forEach { permissionInfo ->
                    val isGranted =
                        permissionInfo.status == com.galnolix.reportinfo.manager.PermissionManager.Companion.PermissionStatus.GRANTED
                    // If the same permission appears under two levels, the later entry overwrites
                    // the earlier one.
                    permissionStatus[permissionInfo.permission] = isGranted
                }
            }

            LogcatUtils.d(TAG, "权限状态检查完成，共检查 %d 个权限", permissionStatus.size)
        } catch (e: Exception) {
            // On failure, whatever was added before the exception is still returned, possibly an
            // empty map.
            LogcatUtils.e(TAG, "权限状态检查失败", e)
        }

        // No permission request is made; the map only reflects the current status.
        return permissionStatus
    }

    /**
     * 获取权限建议 (扩展功能)
     * 
     * 按级别汇总缺失权限的数量，生成权限建议文本。
     * 
     * @param context 应用上下文
     * @return 格式化的权限建议文本
     */
    fun getPermissionSuggestions(context: Application): String {
        LogcatUtils.logMethodCall(TAG, "getPermissionSuggestions")

        return try {
            val operationContext = createOperationContext(context)
            // A new PermissionManager is created for each call, so the text reflects the
            // permission state at the moment of the call.
            val missingPermissions = operationContext.permissionManager.getMissingPermissionsByLevel()
            val suggestions =
                StringBuilder("权限建议:\n")

            // Lines follow the map's iteration order, and levels with empty lists are skipped.
            missingPermissions.forEach { (level, permissions) ->
                if (permissions.isNotEmpty()) {
                    // This when has no else branch, so it must cover every PermissionLevel value;
                    // a new level would need a branch here.
                    val levelName = when (level) {
                        com.galnolix.reportinfo.manager.PermissionManager.Companion.PermissionLevel.CRITICAL -> "关键"
                        com.galnolix.reportinfo.manager.PermissionManager.Companion.PermissionLevel.IMPORTANT -> "重要"
                        com.galnolix.reportinfo.manager.PermissionManager.Companion.PermissionLevel.OPTIONAL -> "可选"
                    }
                    // For example, two missing critical permissions produce the line "- 关键 权限缺失 2
                    // 个".
                    suggestions.append("- $levelName 权限缺失 ${permissions.size} 个\n")
                }
            }

            // If nothing is missing, only the "权限建议:" header line is returned.
            suggestions.toString()
        } catch (e: Exception) {
            // The error text is returned in place of suggestions, so callers get a String either
            // way.
            LogcatUtils.e(TAG, "生成权限建议失败", e)
            "权限建议生成失败: ${e.message}"
        }
    }
}
