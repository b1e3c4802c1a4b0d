/*
 * Models the outcome of an AdI processing step as a success, which carries the produced file, its
 * password and the parsed DeviceInfo, or as a failure, which carries only an error text. Callers
 * branch on isSuccess/isFailure or on a when over the two subclasses.
 */
package com.galnolix.reportinfo.result

import java.io.File

/**
 * AdI 处理结果密封类
 */
sealed class AdIProcessResult {
    /**
     * 成功结果
     */
    data class Success(
        val adiFile: File,
        val password: String,
        val deviceInfo: DeviceInfo,
        val message: String = "处理成功"
    ) : AdIProcessResult()
    
    /**
     * 失败结果
     */
    data class Failure(
        val error: String
    ) : AdIProcessResult()
    
    /**
     * 判断是否成功
     */
    fun isSuccess(): Boolean = this is Success
    
    /**
     * 判断是否失败
     */
    fun isFailure(): Boolean = this is Failure
    
    companion object {
        /**
         * 创建成功结果
         */
        fun success(adiFile: File, password: String, deviceInfo: DeviceInfo): AdIProcessResult {
            // Leaves message at its default, so every result built here reports 处理成功.
            return Success(adiFile, password, deviceInfo)
        }
        
        /**
         * 创建失败结果
         */
        fun failure(error: String): AdIProcessResult {
            return Failure(error)
        }
    }
}
