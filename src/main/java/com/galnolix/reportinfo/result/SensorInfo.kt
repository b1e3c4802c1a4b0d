/*
 * Holds one sensor's descriptive fields as an immutable value and rebuilds it from a JSON object
 * whose keys match the property names, so key strings and property names must be kept in step.
 */
package com.galnolix.reportinfo.result

import org.json.JSONObject

/**
 * 传感器信息数据类
 * 封装传感器功能的基本信息
 */
data class SensorInfo(
    val name: String,                    // 传感器名称
    val type: Int,                       // 传感器类型常量
    val vendor: String,                  // 供应商信息
    val version: Int,                    // 版本号
    val typeString: String,              // 类型字符串描述
    val maxRange: Float,                 // 最大范围
    val resolution: Float,               // 分辨率
    val power: Float,                    // 功耗
    val maxDelay: Int,                   // 最大采样间隔
    val minDelay: Int,                   // 最小采样间隔
    val fifoMaxEventCount: Int,          // FIFO_max_event_count
    val fifoReservedEventCount: Int,     // FIFO_reserved_event_count
) {
    companion object {
        /**
         * 从JSON创建SensorInfo实例
         * @param json JSON对象
         * @return SensorInfo实例
         */
        fun fromJson(json: JSONObject): SensorInfo {
            // Strict getters are used, so a missing key or a value org.json cannot coerce throws
            // JSONException instead of yielding a default; the three float fields are read as
            // double and narrowed, so 0.1 comes back as the nearest float.
            return SensorInfo(
                name = json.getString("name"),
                type = json.getInt("type"),
                vendor = json.getString("vendor"),
                version = json.getInt("version"),
                typeString = json.getString("typeString"),
                maxRange = json.getDouble("maxRange").toFloat(),
                resolution = json.getDouble("resolution").toFloat(),
                power = json.getDouble("power").toFloat(),
                maxDelay = json.getInt("maxDelay"),
                minDelay = json.getInt("minDelay"),
                fifoMaxEventCount = json.getInt("fifoMaxEventCount"),
                fifoReservedEventCount = json.getInt("fifoReservedEventCount"),
            )
        }

    }
}
