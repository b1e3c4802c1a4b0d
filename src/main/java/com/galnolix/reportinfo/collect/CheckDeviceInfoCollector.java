/*
 * Gathers a snapshot of the running device into one JSONObject. collectAllDeviceInfo calls each
 * collect method in a fixed order and stores each result under its own key, so a JSONException in
 * one section stops the later ones but keeps the earlier ones. Most sections wrap their probes in
 * try/catch and record an "error" string plus fallback flags instead of throwing.
 * saveDeviceInfoToJson stamps the snapshot, writes it as check.json to a given directory or to the
 * app files directory, then logs a per-section verdict; loadDeviceInfoFromJson and
 * deleteCheckJsonFile work on the same file name. The only shared state is the Context given to
 * the constructor, which every permission check, system-service lookup, package query and file
 * path depends on.
 */
package com.galnolix.reportinfo.collect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.galnolix.reportinfo.utils.BatteryUtils;
import com.galnolix.reportinfo.utils.CheckFileUtils;
import com.galnolix.reportinfo.utils.CheckUtils;
import com.galnolix.reportinfo.utils.EmulatorDetector;
import com.galnolix.reportinfo.utils.NetworkUtils;
import com.galnolix.reportinfo.utils.XposedDetector;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息采集工具类
 */
public class CheckDeviceInfoCollector {
    /**
     * Log tag shared by every Log call in this class, including the per-section summary lines
     * written after a save.
     */
    private static final String TAG = "DeviceInfoCollector";
    /**
     * Assigned only in the constructor and never changed afterwards, so every collect method,
     * permission check and file path works against the Context passed in at construction.
     */
    private Context context;

    /**
     * Stores the Context as given with no null check, so every later call depends on it being
     * usable.
     */
    public CheckDeviceInfoCollector(Context context) {
        this.context = context;
    }

    /**
     * 采集所有设备信息
     * @return 包含所有设备信息的JSONObject
     */
    public JSONObject collectAllDeviceInfo() {
        // Filled one section at a time. Only JSONException is caught below, so a RuntimeException
        // from a collect method without its own handler, such as the battery or sensor sections,
        // propagates out of this method to the caller.
        JSONObject deviceInfo = new JSONObject();
        // If any put throws JSONException, the remaining sections are skipped and the partly
        // filled object is still returned.
        try {
            // 1. Magisk检测
            deviceInfo.put("magisk_detection", collectMagiskDetection());
            
            // 2. Root检测
            deviceInfo.put("root_detection", collectRootDetection());
            
            // 3. Xposed检测
            deviceInfo.put("xposed_detection", collectXposedDetection());
            
            // 4. 模拟器检测
            deviceInfo.put("emulator_detection", collectEmulatorDetection());
            
            // 5. 硬件特征
            deviceInfo.put("hardware_features", collectHardwareFeatures());
            
            // 6. 系统属性
            deviceInfo.put("system_properties", collectSystemProperties());
            
            // 7. 文件系统检测
            deviceInfo.put("file_system_detection", collectFileSystemDetection());
            
            // 8. 网络特征
            deviceInfo.put("network_features", collectNetworkFeatures());
            
            // 9. 电池信息
            deviceInfo.put("battery_info", collectBatteryInfo());
            
            // 10. SIM卡信息
            deviceInfo.put("sim_card_info", collectSimCardInfo());
            
            // 11. 设备信息
            deviceInfo.put("device_info", collectDeviceInfo());
            
            // 12. 网络信息
            deviceInfo.put("network_info", collectNetworkInfo());
            
            // 13. 蓝牙信息
            deviceInfo.put("bluetooth_info", collectBluetoothInfo());
            
            // 14. 安全检测
            deviceInfo.put("security_detection", collectSecurityDetection());
            
            // 15. 证书检测
            deviceInfo.put("certificate_detection", collectCertificateDetection());
            
            // 16. 应用信息
            deviceInfo.put("application_info", collectApplicationInfo());
            
            // 18. 传感器列表
            deviceInfo.put("sensor_list", collectSensorList());
            
        } catch (JSONException e) {
            // Logged only; the caller gets the partial object and can tell a section is missing
            // only by its absent key.
            Log.e(TAG, "Error creating device info JSON", e);
        }
        
        // Never null: at worst this is an empty object when the first section already failed.
        return deviceInfo;
    }

    // ==================== 1. Magisk检测 ====================
    
    public JSONObject collectMagiskDetection() throws JSONException {
        JSONObject magiskInfo = new JSONObject();
        // Each of the three probes below can only set this to true and record what matched.
        // Detected is therefore the OR of every file, property and package hit, and one hit of any
        // kind is enough.
        boolean hasMagisk = false;
        JSONArray foundFiles = new JSONArray();
        JSONArray foundProps = new JSONArray();
        JSONArray foundPackages = new JSONArray();
        
        // 检查Magisk文件路径
        String[] magiskPaths = {
            "/sbin/magisk",
            "/system/bin/magisk", 
            "/system/xbin/magisk",
            "/data/adb/magisk",
            "/data/magisk",
            "/cache/magisk",
            "/system/app/MagiskManager",
            "/data/adb/modules",
            "/data/adb/post-fs-data.d",
            "/data/adb/service.d"
        };
        
        // File.exists returns false both when the path is absent and when this process cannot see
        // it, so an inaccessible location counts as not found.
        for (String path : magiskPaths) {
            File file = new File(path);
            if (file.exists()) {
                hasMagisk = true;
                foundFiles.put(path);
            }
        }
        
        // 检查Magisk属性
        String[] magiskProps = {
            "ro.magisk.disable",
            "ro.magisk.hide", 
            "ro.boot.verifiedbootstate",
            "ro.boot.warranty_bit",
            "ro.warranty_bit",
            "ro.debuggable"
        };
        
        // System.getProperty reads the Java runtime's own property table. Any non-null, non-empty
        // value for one of these names counts as a hit and is recorded as a property/value pair in
        // found_properties.
        for (String prop : magiskProps) {
            String value = System.getProperty(prop);
            if (value != null && !value.isEmpty()) {
                hasMagisk = true;
                JSONObject propObj = new JSONObject();
                propObj.put("property", prop);
                propObj.put("value", value);
                foundProps.put(propObj);
            }
        }
        
        // 检查Magisk相关包名
        String[] magiskPackages = {
            "io.github.vvb2060.magisk",
            "com.topjohnwu.magisk",
            "io.github.lsposed.manager",
            "org.lsposed.manager"
        };
        
        // A successful getPackageInfo means the package is visible to this app.
        // NameNotFoundException is the not-installed case and is swallowed, so the loop moves on
        // to the next name.
        PackageManager pm = context.getPackageManager();
        for (String pkg : magiskPackages) {
            try {
                pm.getPackageInfo(pkg, 0);
                hasMagisk = true;
                foundPackages.put(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        
        // All four keys are always written, with empty arrays when nothing matched, so readers can
        // rely on their presence.
        magiskInfo.put("detected", hasMagisk);
        magiskInfo.put("found_files", foundFiles);
        magiskInfo.put("found_properties", foundProps);
        magiskInfo.put("found_packages", foundPackages);
        
        return magiskInfo;
    }

    // ==================== 2. Root检测 ====================
    
    public JSONObject collectRootDetection() throws JSONException {
        JSONObject rootInfo = new JSONObject();
        
        // Three independent calls into CheckFileUtils. The two flags and the detailed string are
        // not reconciled here; each is stored exactly as its call returns it.
        String rootCheckResult = CheckFileUtils.getRootCheckResult();
        boolean isRooted = CheckFileUtils.isDeviceRooted();
        boolean hasSuPath = CheckFileUtils.isSuPath();
        
        rootInfo.put("is_rooted", isRooted);
        rootInfo.put("has_su_path", hasSuPath);
        rootInfo.put("detailed_result", rootCheckResult);
        
        return rootInfo;
    }

    // ==================== 3. Xposed检测 ====================
    
    public JSONObject collectXposedDetection() throws JSONException {
        JSONObject xposedInfo = new JSONObject();
        
        // isXposedInstalled feeds "detected", and the report of getXposedCheckResult is stored
        // verbatim as detailed_result.
        boolean isXposedDetected = XposedDetector.isXposedInstalled();
        String detailedResult = XposedDetector.getXposedCheckResult(context);
        
        xposedInfo.put("detected", isXposedDetected);
        xposedInfo.put("detailed_result", detailedResult);
        
        return xposedInfo;
    }

    // ==================== 4. 模拟器检测 ====================
    
    public JSONObject collectEmulatorDetection() throws JSONException {
        JSONObject emulatorInfo = new JSONObject();
        
        // Any exception from the detector is logged and turned into an error entry, and
        // is_real_device then defaults to true. Code that reads only that flag sees a failed check
        // the same way as a passing one.
        try {
            EmulatorDetector.DetectionResult result = EmulatorDetector.comprehensiveCheck(context);
            
            emulatorInfo.put("is_real_device", result.isRealDevice);
            emulatorInfo.put("error_messages", result.getErrorMessage());
            emulatorInfo.put("info_messages", result.getInfoMessage());
            emulatorInfo.put("full_message", result.getFullMessage());
            
        } catch (Exception e) {
            Log.e(TAG, "模拟器检测失败", e);
            emulatorInfo.put("error", "模拟器检测失败: " + e.getMessage());
            emulatorInfo.put("is_real_device", true); // 默认认为是真实设备
        }
        
        return emulatorInfo;
    }

    // ==================== 5. 硬件特征 ====================
    
    public JSONObject collectHardwareFeatures() throws JSONException {
        JSONObject hardwareInfo = new JSONObject();
        
        try {
            // checkHardware runs before any put. If it throws, the catch still records ABI and
            // core count and sets is_hardware_genuine to true, so hardware_check_result is the
            // only key missing after a failure.
            EmulatorDetector.DetectionResult hardwareResult = EmulatorDetector.checkHardware(context);
            
            // 硬件信息
            hardwareInfo.put("cpu_abi", Build.SUPPORTED_ABIS[0]);
            // availableProcessors gives the processors available to the JVM at call time, which
            // can be fewer than the physical core count.
            hardwareInfo.put("cpu_cores", Runtime.getRuntime().availableProcessors());
            hardwareInfo.put("hardware_check_result", hardwareResult.getFullMessage());
            hardwareInfo.put("is_hardware_genuine", hardwareResult.isRealDevice);
            
        } catch (Exception e) {
            Log.e(TAG, "硬件特征检测失败", e);
            hardwareInfo.put("error", "硬件特征检测失败: " + e.getMessage());
            hardwareInfo.put("cpu_abi", Build.SUPPORTED_ABIS[0]);
            hardwareInfo.put("cpu_cores", Runtime.getRuntime().availableProcessors());
            hardwareInfo.put("is_hardware_genuine", true);
        }
        
        return hardwareInfo;
    }

    // ==================== 6. 系统属性 ====================
    
    public JSONObject collectSystemProperties() throws JSONException {
        JSONObject systemProps = new JSONObject();
        
        // checkSystemProperties runs before any put, so the Build fields are written in both
        // branches. Only properties_check_result is absent after a failure.
        try {
            EmulatorDetector.DetectionResult propsResult = EmulatorDetector.checkSystemProperties();
            
            // Android系统属性
            systemProps.put("ro_build_version_release", Build.VERSION.RELEASE);
            systemProps.put("ro_build_version_sdk", Build.VERSION.SDK_INT);
            systemProps.put("ro_product_model", Build.MODEL);
            systemProps.put("ro_product_manufacturer", Build.MANUFACTURER);
            systemProps.put("ro_product_brand", Build.BRAND);
            systemProps.put("ro_build_fingerprint", Build.FINGERPRINT);
            systemProps.put("ro_build_type", Build.TYPE);
            systemProps.put("ro_build_tags", Build.TAGS);
            
            // 系统属性检测结果
            systemProps.put("properties_check_result", propsResult.getFullMessage());
            systemProps.put("properties_genuine", propsResult.isRealDevice);
            
        } catch (Exception e) {
            Log.e(TAG, "系统属性检测失败", e);
            systemProps.put("error", "系统属性检测失败: " + e.getMessage());
            
            // 仍然收集基本系统属性
            systemProps.put("ro_build_version_release", Build.VERSION.RELEASE);
            systemProps.put("ro_build_version_sdk", Build.VERSION.SDK_INT);
            systemProps.put("ro_product_model", Build.MODEL);
            systemProps.put("ro_product_manufacturer", Build.MANUFACTURER);
            systemProps.put("ro_product_brand", Build.BRAND);
            systemProps.put("ro_build_fingerprint", Build.FINGERPRINT);
            systemProps.put("ro_build_type", Build.TYPE);
            systemProps.put("ro_build_tags", Build.TAGS);
            // After a failure the properties are reported as genuine, the same default the other
            // detector-backed sections use.
            systemProps.put("properties_genuine", true);
        }
        
        return systemProps;
    }

    // ==================== 7. 文件系统检测 ====================
    
    public JSONObject collectFileSystemDetection() throws JSONException {
        JSONObject fileSystemInfo = new JSONObject();
        
        // Calls the same CheckFileUtils root methods again rather than reusing the root_detection
        // section, and adds the Xposed file check as a string.
        try {
            String xposedCheckResult = CheckFileUtils.getXposedCheckResult();
            
            fileSystemInfo.put("root_check", CheckFileUtils.getRootCheckResult());
            fileSystemInfo.put("xposed_check", xposedCheckResult);
            fileSystemInfo.put("is_rooted", CheckFileUtils.isDeviceRooted());
            fileSystemInfo.put("has_su_path", CheckFileUtils.isSuPath());
            
        } catch (Exception e) {
            Log.e(TAG, "文件系统检测失败", e);
            fileSystemInfo.put("error", "文件系统检测失败: " + e.getMessage());
            // On failure both flags fall back to false. Like the "genuine = true" fallbacks
            // elsewhere, this reads as nothing suspicious found.
            fileSystemInfo.put("is_rooted", false);
            fileSystemInfo.put("has_su_path", false);
        }
        
        return fileSystemInfo;
    }

    // ==================== 8. 网络特征 ====================
    
    public JSONObject collectNetworkFeatures() throws JSONException {
        JSONObject networkFeatures = new JSONObject();
        
        try {
            // 检查网络相关权限
            if (hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
                // The detector runs only when ACCESS_WIFI_STATE is granted. Otherwise
                // permission_status is limited_access and network_genuine defaults to true without
                // any check being run.
                EmulatorDetector.DetectionResult networkResult = EmulatorDetector.checkNetwork(context);
                
                networkFeatures.put("network_check_result", networkResult.getFullMessage());
                networkFeatures.put("network_genuine", networkResult.isRealDevice);
                networkFeatures.put("permission_status", "full_access");
            } else {
                networkFeatures.put("permission_status", "limited_access");
                networkFeatures.put("note", "需要ACCESS_WIFI_STATE权限获取详细信息");
                networkFeatures.put("network_genuine", true); // 默认认为是真实设备
            }
            
        } catch (Exception e) {
            Log.e(TAG, "网络特征检测失败", e);
            networkFeatures.put("error", "网络特征检测失败: " + e.getMessage());
            networkFeatures.put("network_genuine", true); // 默认认为是真实设备
        }
        
        return networkFeatures;
    }

    // ==================== 9. 电池信息 ====================
    
    public JSONObject collectBatteryInfo() throws JSONException {
        JSONObject batteryInfo = new JSONObject();
        
        // 使用BatteryUtils获取充电状态
        BatteryUtils.PlugType plugType = BatteryUtils.getPlugType(context);
        // plug_type stores the enum constant's name() and raw_plugged_value the integer as
        // returned. There is no try here, so a runtime failure in either call propagates out of
        // collectAllDeviceInfo.
        int rawPluggedValue = BatteryUtils.getRawPluggedValue(context);
        
        batteryInfo.put("plug_type", plugType.name());
        batteryInfo.put("raw_plugged_value", rawPluggedValue);

        return batteryInfo;
    }

    // ==================== 10. SIM卡信息 ====================
    
    public JSONObject collectSimCardInfo() throws JSONException {
        JSONObject simInfo = new JSONObject();
        
        try {
            // A null TelephonyManager leaves this section as an empty object rather than recording
            // an error.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Detail is gathered only when the state is SIM_STATE_READY and READ_PHONE_STATE
                // is granted. In every other state only sim_state and sim_state_code are written.
                int simState = tm.getSimState();
                simInfo.put("sim_state", getSimStateName(simState));
                simInfo.put("sim_state_code", simState);
                
                // 只有在SIM卡就绪时才获取详细信息
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    // 需要READ_PHONE_STATE权限
                    if (hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
                        try {
                            // permission_status is set to full_access before the subscription list
                            // is read. If a SecurityException occurs later, the catch overwrites
                            // it with denied, while the operator fields already written stay.
                            simInfo.put("network_operator_name", tm.getNetworkOperatorName());
                            simInfo.put("network_country_iso", tm.getNetworkCountryIso());
                            simInfo.put("permission_status", "full_access");
                            
                            // Android 10及以上版本的SIM卡信息获取
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Used only on API 29 and above here. A null or empty
                                // active-subscription list leaves sim_cards out entirely rather
                                // than writing an empty array.
                                SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                                if (subscriptionManager != null) {
                                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                                    if (subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
                                        JSONArray simCards = new JSONArray();
                                        for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                                            JSONObject simCard = new JSONObject();
                                            // The slot index tells entries apart even when two
                                            // cards have the same carrier name, for example slots
                                            // 0 and 1 on a dual-SIM phone.
                                            simCard.put("slot_index", subscriptionInfo.getSimSlotIndex());
                                            simCard.put("carrier_name", subscriptionInfo.getCarrierName());
                                            simCard.put("country_iso", subscriptionInfo.getCountryIso());
                                            
                                            // 需要额外权限的字段
                                            try {
                                                // These two reads have their own try, so a
                                                // SecurityException marks only them and the rest of
                                                // the card is kept. If getIccId succeeds but
                                                // getNumber throws, the catch overwrites icc_id too,
                                                // so both end as the placeholder.
                                                simCard.put("icc_id", subscriptionInfo.getIccId());
                                                simCard.put("number", subscriptionInfo.getNumber());
                                            } catch (SecurityException e) {
                                                simCard.put("icc_id", "[权限不足]");
                                                simCard.put("number", "[权限不足]");
                                            }
                                            
                                            simCards.put(simCard);
                                        }
                                        simInfo.put("sim_cards", simCards);
                                    }
                                }
                            }
                        } catch (SecurityException e) {
                            simInfo.put("error", "权限不足: " + e.getMessage());
                            simInfo.put("permission_status", "denied");
                        }
                    } else {
                        simInfo.put("permission_status", "limited_access");
                        simInfo.put("note", "需要READ_PHONE_STATE权限获取详细信息");
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure only adds "error"; fields written before it remain in the object.
            simInfo.put("error", "获取SIM卡信息失败: " + e.getMessage());
        }
        
        return simInfo;
    }

    public JSONObject collectDeviceInfo() throws JSONException {
        // A straight copy of Build constants with no probing and no try; build_time is Build.TIME
        // in milliseconds since the epoch.
        JSONObject deviceInfo = new JSONObject();
        
        // Build信息
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("brand", Build.BRAND);
        deviceInfo.put("product", Build.PRODUCT);
        deviceInfo.put("device", Build.DEVICE);
        deviceInfo.put("board", Build.BOARD);
        deviceInfo.put("hardware", Build.HARDWARE);
        deviceInfo.put("serial", Build.SERIAL);
        deviceInfo.put("fingerprint", Build.FINGERPRINT);
        deviceInfo.put("id", Build.ID);
        deviceInfo.put("type", Build.TYPE);
        deviceInfo.put("tags", Build.TAGS);
        
        // 系统版本信息
        deviceInfo.put("android_version", Build.VERSION.RELEASE);
        deviceInfo.put("sdk_version", Build.VERSION.SDK_INT);
        deviceInfo.put("build_time", Build.TIME);
        deviceInfo.put("build_user", Build.USER);
        deviceInfo.put("build_host", Build.HOST);

        return deviceInfo;
    }

    public JSONObject collectNetworkInfo() throws JSONException {
        JSONObject networkInfo = new JSONObject();
        
        // The full NetworkUtils string needs both READ_PHONE_STATE and ACCESS_WIFI_STATE. If
        // either is missing, the method drops to the basic ConnectivityManager fallback.
        try {
            // 检查相关权限
            if (hasPermission(android.Manifest.permission.READ_PHONE_STATE) &&
                hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
                
                String detailedNetworkInfo = NetworkUtils.getNetworkInfo(context);
                networkInfo.put("detailed_info", detailedNetworkInfo);
                networkInfo.put("permission_status", "full_access");
            } else {
                networkInfo.put("permission_status", "limited_access");
                networkInfo.put("detailed_info", "权限不足，无法获取完整网络信息");
                
                // 尝试获取基本网络信息
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // getActiveNetworkInfo returns null when there is no active network. In that
                    // case only permission_status and the placeholder detailed_info are written.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        networkInfo.put("network_type", activeNetwork.getTypeName());
                        networkInfo.put("is_connected", activeNetwork.isConnected());
                        networkInfo.put("is_available", activeNetwork.isAvailable());
                    }
                }
            }
        } catch (SecurityException e) {
            // SecurityException is caught before the generic handler so it can also set
            // permission_status to denied.
            networkInfo.put("error", "权限不足: " + e.getMessage());
            networkInfo.put("permission_status", "denied");
        } catch (Exception e) {
            networkInfo.put("error", "获取网络信息失败: " + e.getMessage());
        }
        
        return networkInfo;
    }

    public JSONObject collectBluetoothInfo() throws JSONException {
        JSONObject bluetoothInfo = new JSONObject();
        
        try {
            // A null default adapter means the device has no Bluetooth, and supported=false is
            // then the only key returned.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                bluetoothInfo.put("supported", false);
                return bluetoothInfo;
            }

            bluetoothInfo.put("supported", true);
            // 蓝牙开关状态可以安全获取
            bluetoothInfo.put("enabled", bluetoothAdapter.isEnabled());
            
            // Android 12+ (API 31+) 需要 BLUETOOTH_CONNECT 权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and above, the name, address, discovery flag and bonded list are read
                // only with BLUETOOTH_CONNECT. Without it, only supported, enabled and the
                // limited_access note are present.
                if (hasPermission(android.Manifest.permission.BLUETOOTH_CONNECT)) {
                    try {
                        bluetoothInfo.put("name", bluetoothAdapter.getName());
                        bluetoothInfo.put("address", bluetoothAdapter.getAddress());
                        bluetoothInfo.put("discovering", bluetoothAdapter.isDiscovering());

                        // 获取已配对设备列表
                        @SuppressLint("MissingPermission") Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        // One JSON object per bonded device. type and bond_state are the raw
                        // BluetoothDevice integer constants, not names, and an empty bond set
                        // gives an empty array.
                        JSONArray pairedArray = new JSONArray();
                        
                        for (BluetoothDevice device : pairedDevices) {
                            JSONObject deviceObj = new JSONObject();
                            deviceObj.put("name", device.getName());
                            deviceObj.put("address", device.getAddress());
                            deviceObj.put("type", device.getType());
                            deviceObj.put("bond_state", device.getBondState());
                            pairedArray.put(deviceObj);
                        }
                        bluetoothInfo.put("paired_devices", pairedArray);
                        bluetoothInfo.put("permission_status", "full_access");
                    } catch (SecurityException e) {
                        bluetoothInfo.put("error", "权限不足: " + e.getMessage());
                        bluetoothInfo.put("permission_status", "denied");
                    }
                } else {
                    bluetoothInfo.put("permission_status", "limited_access");
                    bluetoothInfo.put("note", "需要BLUETOOTH_CONNECT权限获取详细信息");
                }
            } else {
                // Android 12以下版本不需要特殊权限
                try {
                    // Below API 31 the same reads run without a permission check. A
                    // SecurityException is recorded by the catch as denied, keeping supported and
                    // enabled.
                    bluetoothInfo.put("name", bluetoothAdapter.getName());
                    bluetoothInfo.put("address", bluetoothAdapter.getAddress());
                    bluetoothInfo.put("discovering", bluetoothAdapter.isDiscovering());

                    // 获取已配对设备列表
                    @SuppressLint("MissingPermission") Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    JSONArray pairedArray = new JSONArray();
                    
                    for (BluetoothDevice device : pairedDevices) {
                        JSONObject deviceObj = new JSONObject();
                        deviceObj.put("name", device.getName());
                        deviceObj.put("address", device.getAddress());
                        deviceObj.put("type", device.getType());

                        deviceObj.put("bond_state", device.getBondState());
                        pairedArray.put(deviceObj);
                    }
                    bluetoothInfo.put("paired_devices", pairedArray);
                    bluetoothInfo.put("permission_status", "full_access");
                    
                } catch (SecurityException e) {
                    bluetoothInfo.put("error", "权限不足: " + e.getMessage());
                    bluetoothInfo.put("permission_status", "denied");
                }
            }
            
        } catch (Exception e) {
            // Any other failure adds only "error"; keys already written stay in the object.
            bluetoothInfo.put("error", "获取蓝牙信息失败: " + e.getMessage());
        }
        
        return bluetoothInfo;
    }

    public JSONObject collectSecurityDetection() throws JSONException {
        JSONObject securityInfo = new JSONObject();
        
        // Each probe has its own try, so one failure sets only that flag to false and adds a
        // matching *_error key, while the remaining probes still run.
        try {
            securityInfo.put("device_secure", CheckUtils.isDeviceSecure(context));
        } catch (Exception e) {
            Log.e(TAG, "检测设备安全状态失败", e);
            securityInfo.put("device_secure", false);
            securityInfo.put("device_secure_error", e.getMessage());
        }
        
        try {
            securityInfo.put("keyguard_secure", CheckUtils.isKeyguardSecure(context));
        } catch (Exception e) {
            Log.e(TAG, "检测锁屏安全状态失败", e);
            securityInfo.put("keyguard_secure", false);
            securityInfo.put("keyguard_secure_error", e.getMessage());
        }
        
        try {
            securityInfo.put("fingerprint_available", CheckUtils.isFingerprintAvailable(context));
        } catch (Exception e) {
            Log.e(TAG, "检测指纹可用性失败", e);
            securityInfo.put("fingerprint_available", false);
            securityInfo.put("fingerprint_available_error", e.getMessage());
        }
        
        try {
            securityInfo.put("has_enrolled_fingerprints", CheckUtils.hasEnrolledFingerprints(context));
        } catch (Exception e) {
            Log.e(TAG, "检测已注册指纹失败", e);
            securityInfo.put("has_enrolled_fingerprints", false);
            securityInfo.put("has_enrolled_fingerprints_error", e.getMessage());
        }
        
        try {
            securityInfo.put("biometric_available", CheckUtils.isBiometricAvailable(context));
        } catch (Exception e) {
            Log.e(TAG, "检测生物识别可用性失败", e);
            securityInfo.put("biometric_available", false);
            securityInfo.put("biometric_available_error", e.getMessage());
        }
        
        try {
            // Both settings helpers read Settings.Global with a default of 0, so a missing setting
            // reads as disabled.
            securityInfo.put("adb_enabled", isAdbEnabled());
        } catch (Exception e) {
            Log.e(TAG, "检测ADB状态失败", e);
            securityInfo.put("adb_enabled", false);
            securityInfo.put("adb_enabled_error", e.getMessage());
        }
        
        try {
            securityInfo.put("developer_options_enabled", isDeveloperOptionsEnabled());
        } catch (Exception e) {
            Log.e(TAG, "检测开发者选项状态失败", e);
            securityInfo.put("developer_options_enabled", false);
            securityInfo.put("developer_options_enabled_error", e.getMessage());
        }
        
        return securityInfo;
    }

    public JSONObject collectCertificateDetection() throws JSONException {
        JSONObject certInfo = new JSONObject();
        
        try {
            // AndroidCAStore exposes the trusted CA certificates. It must be loaded with
            // load(null, null) before aliases can be enumerated.
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
            
            Enumeration<String> aliases = keyStore.aliases();
            JSONArray systemCerts = new JSONArray();
            int certCount = 0;
            
            // At most three X509 entries are exported. Non-X509 entries are skipped without being
            // counted, so the loop can look past more than three aliases. For example, aliases A
            // (X509), B (other), C (X509) and D (X509) give A, C and D.
            while (aliases.hasMoreElements() && certCount < 3) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Cert = (X509Certificate) cert;
                    JSONObject certObj = new JSONObject();
                    certObj.put("alias", alias);
                    certObj.put("issuer", x509Cert.getIssuerDN().getName());
                    certObj.put("subject", x509Cert.getSubjectDN().getName());
                    // toString(16) renders the serial in lowercase hex without leading zeros, so a
                    // serial of 255 becomes "ff".
                    certObj.put("serial_number", x509Cert.getSerialNumber().toString(16));
                    certObj.put("signature_algorithm", x509Cert.getSigAlgName());
                    systemCerts.put(certObj);
                    certCount++;
                }
            }
            
            certInfo.put("system_certificates", systemCerts);
            
            // AndroidKeyStore holds this app's own keys. Only alias names are listed, with no key
            // or certificate details.
            KeyStore userKeyStore = KeyStore.getInstance("AndroidKeyStore");
            userKeyStore.load(null);
            Enumeration<String> userAliases = userKeyStore.aliases();
            JSONArray userCerts = new JSONArray();
            while (userAliases.hasMoreElements()) {
                String alias = userAliases.nextElement();
                userCerts.put(alias);
            }
            certInfo.put("user_certificates", userCerts);
            
        } catch (Exception e) {
            // One catch covers both stores. A failure in the second store leaves
            // system_certificates in place but writes no user_certificates.
            certInfo.put("error", e.getMessage());
        }
        
        return certInfo;
    }

    public JSONObject collectApplicationInfo() throws JSONException {
        JSONObject appInfo = new JSONObject();
        
        try {
            // Looks up this app's own package with flags 0, so only the basic PackageInfo fields
            // used below are filled.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appInfo.put("package_name", context.getPackageName());
            appInfo.put("version_name", packageInfo.versionName);
            appInfo.put("version_code", packageInfo.versionCode);
            appInfo.put("first_install_time", packageInfo.firstInstallTime);
            appInfo.put("last_update_time", packageInfo.lastUpdateTime);
            // getInstallerPackageName can return null when no installer is recorded. org.json's
            // put with a null value removes the key, so installer_package is then simply absent.
            appInfo.put("installer_package", context.getPackageManager().getInstallerPackageName(context.getPackageName()));
            
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            appInfo.put("target_sdk_version", applicationInfo.targetSdkVersion);
            appInfo.put("min_sdk_version", applicationInfo.minSdkVersion);
            // flags is the raw ApplicationInfo bit mask; for example, FLAG_SYSTEM has value 1, so
            // a system app stores an odd number.
            appInfo.put("flags", applicationInfo.flags);
            
        } catch (Exception e) {
            appInfo.put("error", e.getMessage());
        }
        
        return appInfo;
    }

    public JSONObject collectGmsVerification() throws JSONException {
        JSONObject gmsInfo = new JSONObject();
        
        // Outside any try, so an exception here reaches the caller. Both the mapped label and the
        // raw code are stored, so codes outside the five mapped ones stay readable.
        int status = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        gmsInfo.put("play_services_status", getGmsStatusName(status));
        gmsInfo.put("play_services_status_code", status);
        
        try {
            // Presence is decided by package lookup alone: a NameNotFoundException means not
            // installed, otherwise the versionName is recorded.
            PackageInfo playStoreInfo = context.getPackageManager().getPackageInfo("com.android.vending", 0);
            gmsInfo.put("play_store_installed", true);
            gmsInfo.put("play_store_version", playStoreInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            gmsInfo.put("play_store_installed", false);
        }
        
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
            gmsInfo.put("gsf_installed", true);
        } catch (PackageManager.NameNotFoundException e) {
            gmsInfo.put("gsf_installed", false);
        }
        
        return gmsInfo;
    }

    public JSONObject collectSensorList() throws JSONException {
        JSONObject sensorInfo = new JSONObject();
        
        // No null check on the SensorManager. TYPE_ALL returns every sensor, so sensor_count
        // always equals the length of sensor_list.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        
        JSONArray sensorArray = new JSONArray();
        for (Sensor sensor : sensors) {
            JSONObject sensorObj = new JSONObject();
            sensorObj.put("name", sensor.getName());
            sensorObj.put("vendor", sensor.getVendor());
            sensorObj.put("type", sensor.getType());
            sensorObj.put("type_name", getSensorTypeName(sensor.getType()));
            sensorObj.put("version", sensor.getVersion());
            // Power is in milliamps. Resolution and maximum range are in the sensor's own
            // measurement units, which differ from type to type.
            sensorObj.put("power", sensor.getPower());
            sensorObj.put("resolution", sensor.getResolution());
            sensorObj.put("maximum_range", sensor.getMaximumRange());
            sensorArray.put(sensorObj);
        }
        
        sensorInfo.put("sensor_list", sensorArray);
        sensorInfo.put("sensor_count", sensors.size());
        
        return sensorInfo;
    }

    // ==================== 辅助方法 ====================
    
    /**
     * 检查权限
     */
    private boolean hasPermission(String permission) {
        // Compares against PERMISSION_GRANTED, so a denied permission and one never declared both
        // give false.
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 检查ADB是否启用
     */
    private boolean isAdbEnabled() {
        // Only a stored value of 1 counts as enabled. Any other value, or a missing setting read
        // through the default 0, gives false.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;
    }
    
    /**
     * 检查开发者选项是否启用
     */
    private boolean isDeveloperOptionsEnabled() {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }
    
    /**
     * 获取SIM卡状态名称
     */
    private String getSimStateName(int state) {
        // Maps only five states. Others, such as SIM_STATE_NOT_READY or SIM_STATE_UNKNOWN, get the
        // default label, while the raw code is stored alongside by the caller.
        switch (state) {
            case TelephonyManager.SIM_STATE_ABSENT: return "无SIM卡";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return "需要网络锁PIN码";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: return "需要PIN码";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: return "需要PUK码";
            case TelephonyManager.SIM_STATE_READY: return "正常";
            default: return "未知状态";
        }
    }
    
    /**
     * 获取Google Play Services状态名称
     */
    private String getGmsStatusName(int status) {
        // Five ConnectionResult codes are mapped and anything else gets the default label; the
        // caller also stores the numeric code.
        switch (status) {
            case ConnectionResult.SUCCESS: return "可用";
            case ConnectionResult.SERVICE_MISSING: return "服务缺失";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "需要更新";
            case ConnectionResult.SERVICE_DISABLED: return "已禁用";
            case ConnectionResult.SERVICE_INVALID: return "无效";
            default: return "未知状态";
        }
    }
    
    /**
     * 获取传感器类型名称
     */
    private String getSensorTypeName(int type) {
        // Unmapped types keep their number in the label, so a type of 20 becomes "未知类型 (20)".
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER: return "加速度传感器";
            case Sensor.TYPE_MAGNETIC_FIELD: return "磁场传感器";
            case Sensor.TYPE_ORIENTATION: return "方向传感器";
            case Sensor.TYPE_GYROSCOPE: return "陀螺仪";
            case Sensor.TYPE_LIGHT: return "光线传感器";
            case Sensor.TYPE_PRESSURE: return "压力传感器";
            case Sensor.TYPE_TEMPERATURE: return "温度传感器";
            case Sensor.TYPE_PROXIMITY: return "距离传感器";
            case Sensor.TYPE_GRAVITY: return "重力传感器";
            case Sensor.TYPE_LINEAR_ACCELERATION: return "线性加速度传感器";
            case Sensor.TYPE_ROTATION_VECTOR: return "旋转向量传感器";
            case Sensor.TYPE_RELATIVE_HUMIDITY: return "相对湿度传感器";
            case Sensor.TYPE_AMBIENT_TEMPERATURE: return "环境温度传感器";
            case Sensor.TYPE_STEP_COUNTER: return "步数计数器";
            case Sensor.TYPE_STEP_DETECTOR: return "步数检测器";
            case Sensor.TYPE_HEART_RATE: return "心率传感器";
            default: return "未知类型 (" + type + ")";
        }
    }
    

    // ==================== 采集结果管理 ====================
    

    
    /**
     * 获取设备信息摘要
     * @return 设备信息摘要字符串
     */
    public String getDeviceInfoSummary() {
        // Runs the root, Xposed and full emulator checks again on every call instead of reading a
        // saved snapshot. comprehensiveCheck is called outside any try here, so its exceptions
        // reach the caller.
        StringBuilder summary = new StringBuilder();
        summary.append("=== 设备信息采集摘要 ===\n\n");
        
        // 基本设备信息
        summary.append("设备型号: ").append(Build.MODEL).append("\n");
        summary.append("设备厂商: ").append(Build.MANUFACTURER).append("\n");
        summary.append("Android版本: ").append(Build.VERSION.RELEASE).append("\n");
        summary.append("SDK版本: ").append(Build.VERSION.SDK_INT).append("\n");
        
        // 安全检测摘要
        summary.append("\n=== 安全检测摘要 ===\n");
        summary.append("Root状态: ").append(CheckFileUtils.isDeviceRooted() ? "已Root" : "未Root").append("\n");
        summary.append("Xposed状态: ").append(XposedDetector.isXposedInstalled() ? "已安装" : "未检测到").append("\n");
        
        EmulatorDetector.DetectionResult emulatorResult = EmulatorDetector.comprehensiveCheck(context);
        summary.append("设备类型: ").append(emulatorResult.isRealDevice ? "真实设备" : "模拟器").append("\n");
        

        
        return summary.toString();
    }
    
    // ==================== JSON文件保存和读取功能 ====================
    
    /**
     * 采集设备信息并保存到check.json文件
     * @return 是否保存成功
     */
    public boolean saveDeviceInfoToJson() {
        // Delegates with null, which selects the app files directory.
        return saveDeviceInfoToJson(null);
    }
    
    /**
     * 采集设备信息并保存到指定目录的check.json文件
     * @param customDirPath 自定义目录路径，如果为null则使用应用内部存储
     * @return 是否保存成功
     */
    public boolean saveDeviceInfoToJson(String customDirPath) {
        try {
            // 采集设备信息
            JSONObject deviceInfo = collectAllDeviceInfo();
            
            // 添加时间戳
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new Date());
            // Both keys are added after collection, so they appear only in the saved file, not in
            // collectAllDeviceInfo's result. The timestamp uses the default time zone and carries
            // no zone marker.
            deviceInfo.put("timestamp", timestamp);
            deviceInfo.put("collection_version", "1.0.0");
            
            // 确定文件路径
            File file;
            // A null or empty path selects the files directory. Any other string is taken as a
            // directory, and the file name is always check.json.
            if (customDirPath != null && !customDirPath.isEmpty()) {
                file = new File(customDirPath, "check.json");
            } else {
                file = new File(context.getFilesDir(), "check.json");
            }
            
            // 确保目录存在
            File parentDir = file.getParentFile();
            // The result of mkdirs is not checked; if the directory still does not exist, the
            // FileWriter below throws and the method returns false.
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // FileWriter truncates any existing check.json and encodes with the platform default
            // charset.
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(deviceInfo.toString(4)); // 使用4个空格缩进，格式化输出
            } finally {
                writer.close();
            }
            
            Log.i(TAG, "=== 设备信息采集结果 ===");
            Log.i(TAG, "检测结果已保存到: " + file.getAbsolutePath());
            // Read after close, so the size reflects all bytes written by this save.
            Log.i(TAG, "文件大小: " + file.length() + " 字节");
            Log.i(TAG, "采集时间: " + timestamp);
            Log.i(TAG, "包含检测项目: 18项");
            
            // 详细列出各个模块的检测结果
            printDeviceInfoSummary(deviceInfo);
            
            // True means the file was written; a failure while printing the summary is handled
            // inside printDeviceInfoSummary and cannot change this result.
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "保存设备信息到JSON文件失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 获取check.json文件的路径
     * @return check.json文件的绝对路径
     */
    public String getCheckJsonFilePath() {
        // Always built from the files directory, whether or not the last save used a custom
        // directory.
        File file = new File(context.getFilesDir(), "check.json");
        return file.getAbsolutePath();
    }
    
    /**
     * 从check.json文件读取设备信息
     * @return 设备信息JSONObject，如果文件不存在或读取失败则返回null
     */
    public JSONObject loadDeviceInfoFromJson() {
        try {
            // Reads only from the files directory. A missing file returns null after a warning,
            // and so does any read or parse error.
            File file = new File(context.getFilesDir(), "check.json");
            
            if (!file.exists()) {
                Log.w(TAG, "check.json文件不存在");
                return null;
            }
            
            FileReader reader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder content = new StringBuilder();
            String line;
            
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line breaks. The pretty-printed output still parses, because its
                // breaks are only whitespace between tokens and newlines inside strings are stored
                // escaped.
                content.append(line);
            }
            
            bufferedReader.close();
            
            JSONObject deviceInfo = new JSONObject(content.toString());
            Log.i(TAG, "成功读取设备信息JSON文件");
            
            return deviceInfo;
            
        } catch (Exception e) {
            Log.e(TAG, "读取设备信息JSON文件失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 删除check.json文件
     * @return 是否删除成功
     */
    public boolean deleteCheckJsonFile() {
        return deleteCheckJsonFile(null);
    }
    
    /**
     * 删除指定目录下的check.json文件
     * @param customDirPath 自定义目录路径，如果为null则使用应用内部存储
     * @return 是否删除成功
     */
    public boolean deleteCheckJsonFile(String customDirPath) {
        try {
            File file;
            // Same path rule as saving: null or empty means the files directory.
            if (customDirPath != null && !customDirPath.isEmpty()) {
                file = new File(customDirPath, "check.json");
            } else {
                file = new File(context.getFilesDir(), "check.json");
            }
            
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    Log.i(TAG, "check.json文件已删除: " + file.getAbsolutePath());
                } else {
                    Log.w(TAG, "删除check.json文件失败: " + file.getAbsolutePath());
                }
                return deleted;
            } else {
                Log.w(TAG, "check.json文件不存在，无需删除: " + file.getAbsolutePath());
                // A missing file counts as success, so deleting twice returns true both times.
                return true;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "删除check.json文件时发生错误: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 打印设备信息摘要
     * @param deviceInfo 设备信息JSONObject
     */
    private void printDeviceInfoSummary(JSONObject deviceInfo) {
        try {
            // Every block below uses opt getters with defaults, so a missing section or key never
            // throws; the line just shows the default reading.
            Log.i(TAG, "=== 各模块检测结果摘要 ===");
            
            // 1. Magisk检测
            JSONObject magiskInfo = deviceInfo.optJSONObject("magisk_detection");
            if (magiskInfo != null) {
                boolean detected = magiskInfo.optBoolean("detected", false);
                Log.i(TAG, "1. Magisk检测: " + (detected ? "❌ 检测到Magisk" : "✅ 未检测到"));
            }
            
            // 2. Root检测
            JSONObject rootInfo = deviceInfo.optJSONObject("root_detection");
            if (rootInfo != null) {
                boolean isRooted = rootInfo.optBoolean("is_rooted", false);
                Log.i(TAG, "2. Root检测: " + (isRooted ? "❌ 设备已Root" : "✅ 设备未Root"));
            }

            // 3. Xposed检测
            JSONObject xposedInfo = deviceInfo.optJSONObject("xposed_detection");
            if (xposedInfo != null) {
                boolean detected = xposedInfo.optBoolean("detected", false);
                Log.i(TAG, "3. Xposed检测: " + (detected ? "❌ 检测到Xposed" : "✅ 未检测到"));
            }
            
            // 4. 模拟器检测
            JSONObject emulatorInfo = deviceInfo.optJSONObject("emulator_detection");
            if (emulatorInfo != null) {
                // is_real_device defaults to true when absent, so a missing flag is logged as a
                // real device.
                boolean isRealDevice = emulatorInfo.optBoolean("is_real_device", true);
                Log.i(TAG, "4. 模拟器检测: " + (isRealDevice ? "✅ 真实设备" : "❌ 模拟器环境"));
            }
            
            // 5. 硬件特征
            JSONObject hardwareInfo = deviceInfo.optJSONObject("hardware_features");
            if (hardwareInfo != null) {
                // Falls back to "Unknown" whenever this section has no such key.
                String cpuAbi = hardwareInfo.optString("cpu_abi", "Unknown");
                int cpuCores = hardwareInfo.optInt("cpu_cores", 0);
                Log.i(TAG, "5. 硬件特征: " + cpuAbi + " " + cpuCores + "核");
            }
            
            // 6. 系统属性
            JSONObject systemInfo = deviceInfo.optJSONObject("system_properties");
            if (systemInfo != null) {
                String androidVersion = systemInfo.optString("ro_build_version_release", "Unknown");
                int sdkVersion = systemInfo.optInt("ro_build_version_sdk", 0);
                Log.i(TAG, "6. 系统属性: Android " + androidVersion + " (SDK " + sdkVersion + ")");
            }
            
            // 7. 文件系统检测
            JSONObject fileSystemInfo = deviceInfo.optJSONObject("file_system_detection");
            JSONObject networkFeatures = deviceInfo.optJSONObject("network_features");
            JSONObject batteryInfo = deviceInfo.optJSONObject("battery_info");
            // These three verdicts are computed even when a section is absent, and a null section
            // reads as abnormal. The file system is normal when neither is_rooted nor has_su_path
            // is set, the network when network_genuine is, and the battery when its plug type is
            // known.
            boolean fileSystemNormal = fileSystemInfo != null && !fileSystemInfo.optBoolean("is_rooted", false)
                    && !fileSystemInfo.optBoolean("has_su_path", false);
            boolean networkNormal = networkFeatures != null && networkFeatures.optBoolean("network_genuine", false);
            boolean batteryNormal = batteryInfo != null && !"UNKNOWN".equals(batteryInfo.optString("plug_type", "UNKNOWN"));

            Log.i(TAG, "7. 文件系统: " + (fileSystemNormal ? "✅ 正常" : "❌ 异常"));
            Log.i(TAG, "8. 网络特征: " + (networkNormal ? "✅ 正常" : "❌ 异常"));
            Log.i(TAG, "9. 电池信息: " + (batteryNormal ? "✅ 正常" : "❌ 异常"));
            
            // 10. SIM卡检测
            JSONObject simInfo = deviceInfo.optJSONObject("sim_card_info");
            if (simInfo != null) {
                // Only a ready SIM counts; an absent state code logs as no SIM card.
                boolean hasSimCard = simInfo.optInt("sim_state_code", TelephonyManager.SIM_STATE_UNKNOWN) == TelephonyManager.SIM_STATE_READY;
                Log.i(TAG, "10. SIM卡检测: " + (hasSimCard ? "✅ 有SIM卡" : "❌ 无SIM卡"));
            }

            Log.i(TAG, "11. 设备信息: ✅ 已采集");
            Log.i(TAG, "12. 网络信息: ✅ 已采集");
            Log.i(TAG, "13. 蓝牙信息: ✅ 已采集");
            
            // 14. 安全检测
            JSONObject securityInfo = deviceInfo.optJSONObject("security_detection");
            if (securityInfo != null) {
                boolean adbEnabled = securityInfo.optBoolean("adb_enabled", false);
                boolean devOptionsEnabled = securityInfo.optBoolean("developer_options_enabled", false);
                // Reported as safe only when adb_enabled and developer_options_enabled are both
                // false; either one being true gives the risk label.
                Log.i(TAG, "14. 安全检测: " + ((!adbEnabled && !devOptionsEnabled) ? "✅ 安全" : "⚠️ 存在风险"));
            }
            
            Log.i(TAG, "15. 证书检测: ✅ 已采集");
            Log.i(TAG, "16. 应用信息: ✅ 已采集");

            // 17. GMS验证（可选）
            JSONObject gmsInfo = deviceInfo.optJSONObject("gms_verification");
            // Logged only when the object passed in contains a gms_verification section; otherwise
            // item 17 is silently skipped.
            if (gmsInfo != null) {
                boolean hasGms = gmsInfo.optBoolean("play_store_installed", false);
                Log.i(TAG, "17. GMS验证: " + (hasGms ? "✅ 已安装" : "❌ 未安装"));
            }
            
            // 18. 传感器列表
            JSONObject sensorInfo = deviceInfo.optJSONObject("sensor_list");
            if (sensorInfo != null) {
                // A missing count reads as 0 and is still logged with the success mark.
                int sensorCount = sensorInfo.optInt("sensor_count", 0);
                Log.i(TAG, "18. 传感器列表: ✅ 共" + sensorCount + "个传感器");
            }
            
            Log.i(TAG, "=== 设备信息采集完成 ===");
            
        } catch (Exception e) {
            // Summary failures are logged and swallowed, so they never turn a successful save into
            // a false result.
            Log.e(TAG, "打印设备信息摘要失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 执行完整的设备信息采集和保存流程
     * 包括采集各项信息、保存到JSON文件、打印摘要信息
     * @return 是否执行成功
     */
    public boolean performFullCollectionAndSave() {
        Log.i(TAG, "开始执行完整的设备信息采集...");
        
        // Always saves through the no-argument overload to the files directory, which is the same
        // path that getCheckJsonFilePath logs below.
        try {
            // 采集并保存设备信息
            boolean saveSuccess = saveDeviceInfoToJson();
            
            if (saveSuccess) {
                Log.i(TAG, "✅ 设备信息采集和保存成功完成");
                Log.i(TAG, "📁 JSON文件位置: " + getCheckJsonFilePath());
                return true;
            } else {
                Log.e(TAG, "❌ 设备信息保存失败");
                return false;
            }
            
        } catch (Exception e) {
            // saveDeviceInfoToJson already catches Exception, so this handler sees only exceptions
            // raised outside that call, such as from the path lookup.
            Log.e(TAG, "设备信息采集过程中发生错误: " + e.getMessage(), e);
            return false;
        }
    }
}
