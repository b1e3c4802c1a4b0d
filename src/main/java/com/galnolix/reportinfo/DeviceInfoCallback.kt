package com.galnolix.reportinfo

import java.io.File

/**
 * 采集回调接口
 */
interface DeviceInfoCallback {
    /**
     * 信息采集完成 返回采集压缩包
     */
    fun onDeviceInfo(tarPath: File)

    /**
     * 信息采集失败
     * @param code 错误码
     * @param msg 错误信息
     */
    fun onError(code: Int, msg: String)
}
