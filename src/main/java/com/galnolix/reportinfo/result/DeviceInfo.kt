/*
 * Holds a device profile built from a JSON report plus a separate property map. fromJson reads
 * fixed sub-objects (props, screen, battery, gpu, disk, uname, sensor) and pulls named fields from
 * each. It turns the allSensor array into SensorInfo entries through SensorInfo.fromJson. The
 * caller-supplied map is stored as given and also supplies the Android version.
 */
package com.galnolix.reportinfo.result

import org.json.JSONObject

/**
 * 设备信息数据类
 */
data class DeviceInfo(
    val properties: Map<String, String>,
    val brand: String,
    val model: String,
    val device: String,
    val fingerprint: String,
    val description: String,
    val buildTags: String,
    val buildType: String,
    val verifiedBootState: String,
    val androidVersion: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val screenDpi: Int,
    val screenXdpi: Float,
    val screenYdpi: Float,
    val batteryCapacity: Int,
    val glRenderer: String,
    val dataTotalSize: Long,
    val unameRelease: String,
    val unameVersion: String,
    val sensors: List<SensorInfo>
) {
    companion object {
        /**
         * 从 JSON 对象创建 DeviceInfo
         */
        fun fromJson(properties: Map<String, String> , deviceInfoJson: JSONObject): DeviceInfo {
            // Every sub-object is required, because getJSONObject throws a JSONException when a
            // key is missing or is not an object, so a report lacking any section fails the whole
            // parse rather than yielding partial data.
            val propsObj = deviceInfoJson.getJSONObject("props")
            val screenObj = deviceInfoJson.getJSONObject("screen")
            val batteryObj = deviceInfoJson.getJSONObject("battery")
            val gpuObj = deviceInfoJson.getJSONObject("gpu")
            val diskObj = deviceInfoJson.getJSONObject("disk")
            val unameObj = deviceInfoJson.getJSONObject("uname")
            val sensorObj = deviceInfoJson.getJSONObject("sensor")
            
            // 解析传感器列表
            val sensors = mutableListOf<SensorInfo>()
            // Sensors are read in array order, so the list keeps the report's ordering; an empty
            // allSensor array gives an empty list, while a missing key throws.
            val allSensorsArray = sensorObj.getJSONArray("allSensor")
            for (i in 0 until allSensorsArray.length()) {
                val sensorJson = allSensorsArray.getJSONObject(i)
                sensors.add(SensorInfo.fromJson(sensorJson))
            }
            
            // Most strings come from the JSON props object, but androidVersion comes from the
            // properties map and falls back to an empty string when ro.build.version.release is
            // absent. xdpi and ydpi are read as doubles and narrowed to Float, so 420.5 becomes
            // 420.5f.
            return DeviceInfo(
                properties = properties ,
                brand = propsObj.getString("ro.product.brand"),
                model = propsObj.getString("ro.product.model"),
                device = propsObj.getString("ro.product.device"),
                fingerprint = propsObj.getString("ro.build.fingerprint"),
                description = propsObj.getString("ro.build.description"),
                buildTags = propsObj.getString("ro.build.tags"),
                buildType = propsObj.getString("ro.build.type"),
                verifiedBootState = propsObj.getString("ro.boot.verifiedbootstate"),
                androidVersion = properties["ro.build.version.release"] ?:"",
                screenWidth = screenObj.getInt("widthPixels"),
                screenHeight = screenObj.getInt("heightPixels"),
                screenDpi = screenObj.getInt("densityDpi"),
                screenXdpi = screenObj.getDouble("xdpi").toFloat(),
                screenYdpi = screenObj.getDouble("ydpi").toFloat(),
                batteryCapacity = batteryObj.getInt("cap"),
                glRenderer = gpuObj.getString("gles20.renderer"),
                dataTotalSize = diskObj.getLong("data.totalSize"),
                unameRelease = unameObj.getString("release"),
                unameVersion = unameObj.getString("version"),
                sensors = sensors
            )
        }
    }
}
