/*
 * Probes an Android device for signs that it runs as an emulator or container. It looks at
 * telltale strings in /proc and /sys files, audio, sensor, camera and codec names, a set of
 * property names, the Wi-Fi MAC, battery readings and a file listing from FileUtils. Every check
 * builds its own DetectionResult, which starts out marked real, collects info and error text, and
 * flips to false on a hit. comprehensiveCheck runs twenty split checks in a fixed order, counts
 * how many flipped, and calls the device real while fewer than six did. It then appends a
 * structured record to check.json in the app's files directory, which the getter methods at the
 * end read back.
 */
package com.galnolix.reportinfo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.galnolix.reportinfo.collect.NewDeviceInfoHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and share no mutable state, so each check can be called on its own. The
 * one order that matters is the list built in comprehensiveCheck, whose positions
 * saveDetailedResultToJson pairs with fixed JSON key names.
 */
public class EmulatorDetector {

    private static final String TAG = "EmulatorDetector";

    /**
     * Mutable outcome of one check or of the merged run: a verdict plus two message lists.
     * Callers, comprehensiveCheck included, append to the lists directly through the public
     * fields.
     */
    public static class DetectionResult {
        /**
         * Set by the constructor and afterwards only lowered to false by the checks;
         * comprehensiveCheck is the only place that assigns it from a computed value.
         */
        public boolean isRealDevice;
        public List<String> errorMessages;
        public List<String> infoMessages;

        /**
         * Both lists start empty and non-null, so the getters and the JSON writers can iterate
         * them without null checks.
         */
        public DetectionResult(boolean isRealDevice) {
            this.isRealDevice = isRealDevice;
            this.errorMessages = new ArrayList<>();
            this.infoMessages = new ArrayList<>();
        }

        public void addError(String error) {
            this.errorMessages.add(error);
        }

        public void addInfo(String info) {
            this.infoMessages.add(info);
        }

        /**
         * Renders one bullet line per error, each ending in a newline, e.g. errors a and b give "•
         * a\n• b\n". With no errors a fixed placeholder text is returned instead of an empty
         * string.
         */
        public String getErrorMessage() {
            if (errorMessages.isEmpty()) {
                return "未检测到异常";
            }
            StringBuilder sb = new StringBuilder();
            for (String msg : errorMessages) {
                sb.append("• ").append(msg).append("\n");
            }
            return sb.toString();
        }

        public String getInfoMessage() {
            if (infoMessages.isEmpty()) {
                return "无详细信息";
            }
            StringBuilder sb = new StringBuilder();
            for (String msg : infoMessages) {
                sb.append("• ").append(msg).append("\n");
            }
            return sb.toString();
        }

        /**
         * Puts the info block before the error block, each under its own heading. A section is
         * left out when its list is empty, so a result with no messages yields an empty string
         * rather than the placeholders of the two getters.
         */
        public String getFullMessage() {
            StringBuilder sb = new StringBuilder();
            if (!infoMessages.isEmpty()) {
                sb.append("检测信息：\n").append(getInfoMessage()).append("\n");
            }
            if (!errorMessages.isEmpty()) {
                sb.append("异常信息：\n").append(getErrorMessage());
            }
            return sb.toString();
        }
    }

    /**
     * 1. 检测硬件信息
     */
    public static DetectionResult checkHardware(Context context) {
        // All-in-one hardware probe that covers in a single result what checkCPU, checkMemory,
        // checkGPU, checkCamera, checkAudio, checkSensorDevices and checkVideoCodec report
        // separately, plus the kgsl driver file, camera facing and hardware level, input devices
        // and audio feature flags. Each section has its own try block, so a failure adds an error
        // and the later sections still run; such failures leave isRealDevice unchanged.
        DetectionResult result = new DetectionResult(true);

        try {
            // 1.1 检查CPU信息
            String cpuInfo = readFile("/proc/cpuinfo");
            // readFile never returns null and yields an empty string when the file cannot be read,
            // so an unreadable /proc/cpuinfo skips this section without an error. Matching is a
            // case-sensitive substring search over the whole file text.
            if (cpuInfo != null && !cpuInfo.isEmpty()) {
                result.addInfo("CPU信息：\n" + cpuInfo);

                // 检查是否有模拟器特征
                if (cpuInfo.contains("goldfish") || cpuInfo.contains("qemu") ||
                        cpuInfo.contains("vbox")) {
                    result.isRealDevice = false;
                    result.addError("CPU信息包含模拟器特征");
                }
            }

            // 1.2 检查内存信息
            String memInfo = readFile("/proc/meminfo");
            if (memInfo != null && !memInfo.isEmpty()) {
                result.addInfo("内存信息：\n" + memInfo);

                if (memInfo.contains("goldfish") || memInfo.contains("qemu")) {
                    result.isRealDevice = false;
                    result.addError("内存信息包含模拟器特征");
                }
            }

            // 1.3 检查GPU信息
            StringBuilder gpuInfo = new StringBuilder();
            // Text from every GPU source is gathered in this builder and added as one info entry
            // after all sources were tried. If none could be read, only the heading is stored.
            gpuInfo.append("GPU信息：\n");

            // 1.3.1 检查系统GPU信息文件
            String gpuInfoFile = readFile("/proc/gpuinfo");
            if (gpuInfoFile != null && !gpuInfoFile.isEmpty()) {
                gpuInfo.append("【系统GPU信息】\n").append(gpuInfoFile).append("\n");

                // 检查是否有模拟器特征
                if (gpuInfoFile.contains("goldfish") || gpuInfoFile.contains("qemu") ||
                        gpuInfoFile.contains("vbox")) {
                    result.isRealDevice = false;
                    result.addError("GPU信息包含模拟器特征");
                }
            }

            // 1.3.2 检查GPU驱动信息
            try {
                // The driver file is read only for the info text, and no keywords are tested on
                // it. The exists() test avoids a logged read error on devices without this path.
                File gpuDriverFile = new File("/sys/class/kgsl/kgsl-3d0/device/driver");
                if (gpuDriverFile.exists()) {
                    String driverInfo = readFile(gpuDriverFile.getAbsolutePath());
                    if (driverInfo != null && !driverInfo.isEmpty()) {
                        gpuInfo.append("【GPU驱动信息】\n").append(driverInfo).append("\n");
                    }
                }
            } catch (Exception e) {
                result.addError("获取GPU驱动信息失败: " + e.getMessage());
            }

            // 1.3.3 检查GPU相关的文件
            try {
                // These files are tested against a wider keyword list than /proc/gpuinfo,
                // including software renderer names. Each readable file that matches adds its own
                // error naming its path, so two matching files give two errors.
                String[] gpuPaths = {
                        "/sys/class/graphics/fb0/name",
                        "/sys/class/graphics/fb0/device/driver",
                        "/proc/driver/gpu",
                        "/sys/kernel/debug/dri/0/name" // 对于DRM/KMS显示设备
                };

                for (String path : gpuPaths) {
                    String content = readFile(path);
                    if (content != null && !content.isEmpty()) {
                        gpuInfo.append("【").append(path).append("】\n").append(content).append("\n");

                        // 检查模拟器特征
                        if (content.contains("goldfish") || content.contains("qemu") ||
                                content.contains("vbox") || content.contains("swiftshader") ||
                                content.contains("llvmpipe") || content.contains("virgl")) {
                            result.isRealDevice = false;
                            result.addError("GPU文件包含模拟器特征: " + path);
                        }
                    }
                }
            } catch (Exception e) {
                result.addError("检查GPU文件失败: " + e.getMessage());
            }

            result.addInfo(gpuInfo.toString());

            // 1.4 检查相机信息
            try {
                // A null CameraManager skips the whole camera section silently, with no error and
                // no change to the verdict. Only an empty id list counts as a failure.
                CameraManager cameraManager =
                        (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    String[] cameraIds = cameraManager.getCameraIdList();
                    StringBuilder cameraInfo = new StringBuilder();
                    cameraInfo.append("相机信息：\n");

                    for (String cameraId : cameraIds) {
                        try {
                            // A camera whose characteristics cannot be read throws here, before
                            // any of its lines are appended. It is then missing from the info text
                            // and shows up only as an error, without flipping the verdict.
                            CameraCharacteristics characteristics =
                                    cameraManager.getCameraCharacteristics(cameraId);

                            cameraInfo.append("相机 ").append(cameraId).append(":\n");

                            // 获取相机方向信息
                            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                            if (facing != null) {
                                // Anything other than the front-facing constant, an external
                                // camera included, is labelled as rear-facing.
                                String facingStr = facing == CameraCharacteristics.LENS_FACING_FRONT
                                        ? "前置" : "后置";
                                cameraInfo.append("  方向: ").append(facingStr).append("\n");
                            }

                            // 获取相机硬件信息
                            Integer hardwareLevel = characteristics.get(
                                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                            if (hardwareLevel != null) {
                                cameraInfo.append("  硬件级别: ");
                                // Unrecognised hardware levels fall to the default label rather
                                // than failing, so every readable camera still gets a level line.
                                switch (hardwareLevel) {
                                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                                        cameraInfo.append("FULL\n");
                                        break;
                                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                                        cameraInfo.append("LIMITED\n");
                                        break;
                                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                                        cameraInfo.append("LEGACY\n");
                                        break;
                                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                                        cameraInfo.append("LEVEL_3\n");
                                        break;
                                    default:
                                        cameraInfo.append("未知\n");
                                        break;
                                }
                            }

                            // 详细检查相机设备信息
                            if (cameraId.contains("goldfish") || cameraId.contains("qemu") ||
                                    cameraId.contains("vbox")) {
                                // The keyword test looks only at the id string itself, not at any
                                // characteristic value read above.
                                result.isRealDevice = false;
                                result.addError("相机ID包含模拟器特征: " + cameraId);
                            }

                        } catch (Exception e) {
                            result.addError("获取相机 " + cameraId + " 信息失败: " + e.getMessage());
                        }
                    }

                    // 如果没有可用的相机
                    if (cameraIds.length == 0) {
                        // Reached only when getCameraIdList returned an empty array. The info
                        // block is then dropped, so a camera-less device shows just this error and
                        // a false verdict.
                        result.addError("未检测到相机设备");
                        result.isRealDevice = false;
                    } else {
                        result.addInfo(cameraInfo.toString());
                    }
                }
            } catch (Exception e) {
                result.addError("获取相机信息失败: " + e.getMessage());
            }

            // 1.5 检查音频设备
            try {
                // Speaker and earpiece presence, a built-in microphone and device names are all
                // examined. Only a name match or a missing AudioManager lowers the verdict;
                // missing devices are recorded as errors only.
                AudioManager audioManager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    StringBuilder audioInfo = new StringBuilder();
                    audioInfo.append("音频设备信息：\n");

                    // 检查输出设备
                    AudioDeviceInfo[] outputDevices =
                            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    audioInfo.append("音频输出设备数量: ").append(outputDevices.length).append("\n");

                    boolean hasSpeaker = false;
                    boolean hasEarpiece = false;

                    for (AudioDeviceInfo device : outputDevices) {
                        // getProductName returns a CharSequence, converted here so contains() can
                        // be used. The keyword test is case-sensitive, so a name with a
                        // capitalised keyword does not match.
                        String deviceName = device.getProductName().toString();
                        int deviceType = device.getType();

                        audioInfo.append("设备: ")
                                .append(deviceName)
                                .append(" (类型: ").append(getAudioDeviceTypeName(deviceType))
                                .append(")\n");

                        if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            hasSpeaker = true;
                        }
                        if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            hasEarpiece = true;
                        }

                        // 检查是否是模拟器设备
                        if (deviceName.contains("goldfish") || deviceName.contains("qemu") ||
                                deviceName.contains("virtual") || deviceName.contains("emulator")) {
                            result.isRealDevice = false;
                            result.addError("音频设备包含模拟器特征: " + deviceName);
                        }
                    }

                    // 检查基本设备完整性
                    if (!hasSpeaker && !hasEarpiece) {
                        // Having either a speaker or an earpiece is enough to avoid this message.
                        // It does not set isRealDevice to false.
                        result.addError("未检测到基本音频输出设备（扬声器或听筒）");
                    }

                    // 检查输入设备
                    AudioDeviceInfo[] inputDevices =
                            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                    audioInfo.append("音频输入设备数量: ").append(inputDevices.length).append("\n");

                    boolean hasMicrophone = false;

                    for (AudioDeviceInfo device : inputDevices) {
                        String deviceName = device.getProductName().toString();
                        int deviceType = device.getType();

                        audioInfo.append("输入设备: ")
                                .append(deviceName)
                                .append(" (类型: ").append(getAudioDeviceTypeName(deviceType))
                                .append(")\n");

                        if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                            hasMicrophone = true;
                        }

                        // 检查是否是模拟器设备
                        if (deviceName.contains("goldfish") || deviceName.contains("qemu") ||
                                deviceName.contains("virtual") || deviceName.contains("emulator")) {
                            result.isRealDevice = false;
                            result.addError("音频输入设备包含模拟器特征: " + deviceName);
                        }
                    }

                    // A missing built-in microphone is likewise only an error message; the verdict
                    // is left unchanged.
                    if (!hasMicrophone) {
                        result.addError("未检测到内置麦克风");
                    }

                    // 检查音频功能
                    boolean hasLowLatencyAudio = context.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_AUDIO_LOW_LATENCY);
                    // Both feature flags are recorded as yes or no in the info text and play no
                    // part in the verdict.
                    boolean hasProAudio = context.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_AUDIO_PRO);

                    audioInfo.append("低延迟音频支持: ").append(hasLowLatencyAudio ? "是" : "否").append("\n");
                    audioInfo.append("专业音频支持: ").append(hasProAudio ? "是" : "否").append("\n");

                    result.addInfo(audioInfo.toString());
                } else {
                    result.addError("无法获取AudioManager服务");
                    result.isRealDevice = false;
                }
            } catch (Exception e) {
                result.addError("检查音频设备失败: " + e.getMessage());
            }

            // 1.6 检查所有传感器信息
            try {
                SensorManager sensorManager =
                        (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    // TYPE_ALL returns every sensor. Each is listed with its vendor and tested on
                    // both name and vendor for the two keywords.
                    List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
                    StringBuilder sensorInfo = new StringBuilder();
                    sensorInfo.append("传感器信息：\n");
                    sensorInfo.append("传感器数量: ").append(sensorList.size()).append("\n");

                    for (Sensor sensor : sensorList) {
                        sensorInfo.append("传感器: ").append(sensor.getName())
                                .append(" (")
                                .append(sensor.getVendor())
                                .append(")\n");

                        // 检查模拟器特征
                        if (sensor.getName().contains("goldfish") || sensor.getName().contains("qemu") ||
                                sensor.getVendor().contains("goldfish") || sensor.getVendor().contains("qemu")) {
                            result.isRealDevice = false;
                            result.addError("传感器包含模拟器特征: " + sensor.getName());
                        }
                    }

                    // 检查传感器数量（模拟器通常传感器很少）
                    if (sensorList.size() < 5) {
                        // Fewer than five sensors in total flips the verdict, e.g. 4 sensors fail
                        // while exactly 5 pass. This is separate from any keyword hit, so one
                        // device can get both errors.
                        result.addError("传感器数量异常少，可能是模拟器");
                        result.isRealDevice = false;
                    }

                    result.addInfo(sensorInfo.toString());
                }
            } catch (Exception e) {
                result.addError("获取传感器信息失败: " + e.getMessage());
            }

            // 1.7 检查视频编解码器
            try {
                // ALL_CODECS lists every codec, audio as well as video, so the count here is not
                // limited to video codecs.
                MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                MediaCodecInfo[] codecs = codecList.getCodecInfos();
                StringBuilder codecInfo = new StringBuilder();
                codecInfo.append("视频编解码器信息：\n");
                codecInfo.append("编解码器数量: ").append(codecs.length).append("\n");

                int hardwareCodecs = 0;
                for (MediaCodecInfo codec : codecs) {
                    // isHardwareAccelerated exists only from Android 10 (API 29). On older
                    // releases the counter stays 0 and the zero-hardware test below is skipped
                    // too, leaving the verdict to the name test alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            codec.isHardwareAccelerated()) {
                        hardwareCodecs++;
                    }

                    // 检查编解码器名称中的模拟器特征
                    if (codec.getName().contains("goldfish") || codec.getName().contains("qemu") ||
                            codec.getName().contains("swiftshader")) {
                        result.isRealDevice = false;
                        result.addError("编解码器包含模拟器特征: " + codec.getName());
                    }
                }

                // 检查硬件加速编解码器
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    codecInfo.append("硬件加速编解码器数量: ").append(hardwareCodecs).append("\n");

                    if (hardwareCodecs == 0) {
                        result.addError("未检测到硬件加速编解码器");
                        result.isRealDevice = false;
                    }
                }

                result.addInfo(codecInfo.toString());
            } catch (Exception e) {
                result.addError("获取编解码器信息失败: " + e.getMessage());
            }

        } catch (Exception e) {
            // Catches anything thrown outside the per-section try blocks. It is logged and
            // recorded but, like the section catches, leaves the verdict unchanged.
            result.addError("硬件检测异常: " + e.getMessage());
            Log.e(TAG, "硬件检测异常", e);
        }

        return result;
    }

    /**
     * 2. 检测系统属性
     */
    public static DetectionResult checkSystemProperties() {
        // Single-result form of the property checks. Its list holds every name that the ten
        // property group methods (checkQemuServiceProperties to checkDeviceIdProperties) split
        // into groups, plus names those groups lack, such as ro.rpmb.board, ro.boot.imei1, ro.boot.imei2, gsm.serial and
        // ro.build.version.sdk.
        DetectionResult result = new DetectionResult(true);
        List<String> properties = new ArrayList<>();

        // QEMU相关
        properties.add("init.svc.qemud");
        properties.add("init.svc.qemu-props");
        properties.add("qemu.hw.mainkeys");
        properties.add("qemu.settings.system.screen_off_timeout");

        // 启动相关
        properties.add("ro.bootloader");
        properties.add("ro.bootmode");
        properties.add("ro.hardware");

        // 内核相关
        properties.add("ro.kernel.android.qemud");
        properties.add("ro.kernel.qemu.gles");
        properties.add("ro.kernel.qemu");

        // 序列号相关
        properties.add("ro.serialno");
        properties.add("ro.boot.serialno");
        properties.add("ril.serialnumber");
        properties.add("ro.kernel.androidboot.serialno");

        // 硬件标识相关
        properties.add("ro.boot.chipid");
        properties.add("ro.soc_id");
        properties.add("ril.gsm.imei");
        properties.add("ro.rpmb.board");
        properties.add("ro.boot.imei1");
        properties.add("ro.meizu.hardware.imei1");

        properties.add("ro.build.version.sdk");

        // 云设备及Redroid相关属性
        properties.add("ro.boot.galnolix_server_addr");      // 云设备服务地址
        properties.add("ro.boot.redroid_net_dns1");          // Redroid网络DNS1
        properties.add("ro.redroid_net_ndns");              // Redroid网络DNS数量
        properties.add("ro.kernel.redroid.height");         // Redroid屏幕高度
        properties.add("ro.kernel.redroid.width");          // Redroid屏幕宽度

        // 定制ROM及设备标识相关属性
        properties.add("ro.ceosfour.device");              // CEOS定制ROM
        properties.add("ro.lineage.device");               // LineageOS
        properties.add("ro.bootleggers.device");           // Bootlegger ROM
        properties.add("sys.usb.vserialno");               // USB虚拟序列号
        properties.add("ril.cdma.meid");                   // CDMA MEID
        properties.add("ro.boot.imei2");                   // 第二个IMEI
        properties.add("ro.boot.deviceid");                // 启动设备ID
        properties.add("gsm.serial");                      // GSM序列号
        properties.add("debug.dps.perf.uuid");

        StringBuilder propsInfo = new StringBuilder();

        // 检查所有属性
        for (String prop : properties) {
            // Reads Android's system properties; a name with no value gives an empty value. Every
            // listed name therefore appears in the info text, whether it is set or not.
            String value = NewDeviceInfoHelper.getSystemProperties(prop);
            propsInfo.append(prop).append(" = ").append(value).append("\n");

            // 对于序列号和IMEI等非模拟器特征属性，不进行检测
            if (isNormalProperty(prop, value)) {
                continue;
            }

            // 检查异常值
            if (value != null && !value.isEmpty()) {
                result.isRealDevice = false;
                result.addError("系统属性异常: " + prop + "=" + value);
            }
        }

        result.addInfo("系统属性信息：\n" + propsInfo.toString());

        return result;
    }

    /**
     * 判断属性是否属于正常范围，不进行检测
     */
    private static boolean isNormalProperty(String prop, String value) {
        // 这些属性是正常的序列号或标识符，不是模拟器特征
        String[] normalProps = {
                "ro.build.version.sdk",
                "ro.serialno",
                "ro.boot.serialno",
                "ril.serialnumber",
                "ro.kernel.androidboot.serialno",
                "ro.boot.chipid",
                "ro.soc_id",
                "ril.gsm.imei",
                "ro.boot.imei1",
                "ro.boot.imei2",
                "ro.boot.deviceid",
                "gsm.serial"
        };

        // Exact, case-sensitive comparison against a fixed list, decided by the property name
        // alone. checkPropertiesGroup uses the same list, so adding a name here stops it from
        // being judged in both places.
        for (String normalProp : normalProps) {
            if (prop.equals(normalProp)) {
                return true;
            }
        }

        // Every real device sets the boot properties, so for them only a value that names an
        // emulator, as the hardware checks match it, is judged.
        if (prop.equals("ro.bootloader") || prop.equals("ro.bootmode") || prop.equals("ro.hardware")) {
            return value == null || !(value.contains("goldfish") || value.contains("qemu") || value.contains("vbox"));
        }

        return false;
    }

    /**
     * 3. 检测系统文件目录
     */
    public static DetectionResult checkFileSystem(Context context) {
        // Same section parsing as checkFileSystemStructure. Here the listing is collected in a
        // builder and stored as the last info entry, after a fixed start message.
        DetectionResult result = new DetectionResult(true);
        StringBuilder pathsInfo = new StringBuilder();

        result.addInfo("开始文件系统检测...");

        try {
            // 调用FileUtils获取所有文件信息
            String allFilesInfo = FileUtils.getAllFiles();
            if (!allFilesInfo.isEmpty()) {
                pathsInfo.append(allFilesInfo);

                // 检查是否有可疑文件存在（在可疑文件列表部分）
                String[] lines = allFilesInfo.split("\n");
                boolean inSuspiciousSection = false;

                for (String line : lines) {
                    // 检测可疑文件列表开始
                    if (line.contains("可疑文件列表：")) {
                        inSuspiciousSection = true;
                        continue;
                    }

                    // 检测可疑文件列表结束，进入缺失文件列表
                    if (line.contains("缺失文件列表：") || line.contains("正常文件列表：")) {
                        inSuspiciousSection = false;
                        continue;
                    }

                    // 在可疑文件列表中检查内容
                    if (inSuspiciousSection && line.trim().startsWith("•")) {
                        // 检查是否包含模拟器特征
                        String[] suspiciousKeywords = {
                                "qemu", "goldfish", "vbox", "emulator", "virtual"
                        };

                        // Each keyword is tested separately on the lower-cased line, so one line
                        // can add several identical errors. For example, "• /dev/qemu_goldfish"
                        // matches both qemu and goldfish and adds the same message twice.
                        for (String keyword : suspiciousKeywords) {
                            if (line.toLowerCase().contains(keyword)) {
                                result.isRealDevice = false;
                                result.addError("发现可疑文件: " + line.trim());
                            }
                        }
                    }
                }

            } else {
                pathsInfo.append("未获取到系统文件信息\n");
            }


        } catch (Exception e) {
            result.addError("系统文件检测异常: " + e.getMessage());
            Log.e(TAG, "系统文件检测失败", e);
        }

        // Added after the try block, so a listing already appended is kept even when parsing threw
        // part way through.
        result.addInfo(pathsInfo.toString());

        return result;
    }


    /**
     * 7. 检测网络接口
     */
    public static DetectionResult checkNetwork(Context context) {
        // The MAC is tested only when an active network exists. With no connection the result
        // stays real and carries no messages.
        DetectionResult result = new DetectionResult(true);

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // 检查MAC地址
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // A missing Wi-Fi service throws on this call chain. The catch then records the
                // exception text as an error but leaves the verdict true.
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();

                result.addInfo("MAC地址: " + macAddress);

                // MAC地址为空或为默认值时视为异常
                if (macAddress == null || (macAddress.equals("02:00:00:00:00:00")
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                    // Only a null MAC, or before Android 6 exactly this fixed string, fails; from
                    // Android 6 on the platform gives every app this placeholder. Any other value
                    // passes, whatever its form.
                    result.isRealDevice = false;
                    result.addError("MAC地址异常: " + macAddress);
                }
            }
        } catch (Exception e) {
            result.addError("网络检测异常: " + e.getMessage());
        }

        return result;
    }

    /**
     * 8. 检测电池状态
     */
    public static DetectionResult checkBattery(Context context) {
        // Reads the last battery broadcast. It fails on a non-positive temperature or voltage or a
        // negative charge percentage; each test adds its own error, so one reading can add up to
        // three.
        DetectionResult result = new DetectionResult(true);

        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and just returns the current sticky battery
            // intent, or null if there is none. In that case the next line throws, and the catch
            // adds an error without changing the verdict.
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The cast to float before dividing keeps the fraction: level 45 and scale 100 give
            // 4500 / 100.0 = 45.0. A missing extra gives -1, so level -1 with scale 100 gives -1.0
            // and fails the charge test below.
            float batteryPct = level * 100 / (float) scale;

            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // The extra is in tenths of a degree Celsius, e.g. 285 becomes 28.5. A missing extra
            // gives -0.1 and so fails the temperature test.
            float temp = temperature / 10.0f;

            int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

            result.addInfo(String.format("电池信息：\n电量: %.1f%%\n温度: %.1f°C\n电压: %dmV",
                    batteryPct, temp, voltage));

            // 温度、电压或电量不合理时视为异常
            if (temp <= 0) {
                // Zero counts as a failure too, so a reading of exactly 0.0 degrees fails.
                result.isRealDevice = false;
                result.addError("电池温度异常: " + temp + "°C");
            }

            if (voltage <= 0) {
                result.isRealDevice = false;
                result.addError("电池电压异常: " + voltage + "mV");
            }

            if (batteryPct < 0) {
                result.isRealDevice = false;
                result.addError("电池电量异常: " + batteryPct + "%");
            }

        } catch (Exception e) {
            result.addError("电池检测异常: " + e.getMessage());
        }

        return result;
    }

    /**
     * 9. 检测传感器
     */
    public static DetectionResult checkSensors(Context context) {
        // Judges the sensor set by its count and by three required types, whereas
        // checkSensorDevices judges by count and by names.
        DetectionResult result = new DetectionResult(true);

        try {
            SensorManager sensorManager =
                    (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            StringBuilder sensorsInfo = new StringBuilder();
            sensorsInfo.append("传感器列表：\n");

            for (Sensor sensor : sensors) {
                sensorsInfo.append(sensor.getName()).append("\n");
            }

            result.addInfo(sensorsInfo.toString());

            // 传感器数量少于5个视为异常
            if (sensors.size() < 5) {
                // Same threshold as the other sensor checks: 4 or fewer sensors fail.
                result.isRealDevice = false;
                result.addError("传感器数量过少: " + sensors.size());
            }

            // 检查关键传感器
            boolean hasAccelerometer = false;
            boolean hasGyroscope = false;
            boolean hasLight = false;

            // A second pass over the same list records which of the three required types occur at
            // least once. The switch ignores all other types.
            for (Sensor sensor : sensors) {
                switch (sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        hasAccelerometer = true;
                        break;
                    case Sensor.TYPE_GYROSCOPE:
                        hasGyroscope = true;
                        break;
                    case Sensor.TYPE_LIGHT:
                        hasLight = true;
                        break;
                }
            }

            if (!hasAccelerometer) {
                result.addError("缺少加速度传感器");
            }
            if (!hasGyroscope) {
                result.addError("缺少陀螺仪传感器");
            }
            if (!hasLight) {
                result.addError("缺少光线传感器");
            }

            // Each missing type has already added its own message; one or more missing types then
            // lowers the verdict once.
            if (!hasAccelerometer || !hasGyroscope || !hasLight) {
                result.isRealDevice = false;
            }

        } catch (Exception e) {
            result.addError("传感器检测异常: " + e.getMessage());
        }

        return result;
    }

    /**
     * 10. 综合检测
     */
    public static DetectionResult comprehensiveCheck(Context context) {
        // Runs the twenty split checks in a fixed order, merges them and saves a record.
        // saveDetailedResultToJson pairs each position with a fixed key name, so inserting,
        // removing or reordering a check here must be mirrored in its name array.
        DetectionResult finalResult = new DetectionResult(true);
        List<DetectionResult> allResults = new ArrayList<>();

        // 按照分类顺序执行检测
        
        // 1. 硬件检测 (7项)
        allResults.add(checkCPU());
        allResults.add(checkMemory());
        allResults.add(checkGPU());
        allResults.add(checkCamera(context));
        allResults.add(checkAudio(context));
        allResults.add(checkSensorDevices(context));
        allResults.add(checkVideoCodec());
        
        // 2. 系统属性检测 (10项)
        allResults.add(checkQemuServiceProperties());  // QEMU服务属性
        allResults.add(checkQemuHardwareProperties());  // QEMU硬件属性
        allResults.add(checkBootProperties());  // 启动相关属性
        allResults.add(checkKernelQemuProperties());  // 内核QEMU属性
        allResults.add(checkSerialProperties());  // 序列号属性
        allResults.add(checkHardwareIdProperties());  // 硬件标识属性
        allResults.add(checkCloudDeviceProperties());  // 云设备属性
        allResults.add(checkRedroidProperties());  // Redroid属性
        allResults.add(checkCustomRomProperties());  // 定制ROM属性
        allResults.add(checkDeviceIdProperties()); // 设备标识属性
        
        // 3. 文件系统检测 (1项)
        allResults.add(checkFileSystemStructure(context));
        
        // 4. 其他检测 (2项)
        allResults.add(checkNetwork(context));
        allResults.add(checkBattery(context));

        // 合并结果
        int failedChecks = 0;
        // Errors are copied only from checks whose verdict is false. Messages from a check that
        // threw or only noted a missing device, yet stayed true, do not reach the merged result.
        // Info messages are copied from every check.
        for (DetectionResult result : allResults) {
            if (!result.isRealDevice) {
                failedChecks++;
                finalResult.errorMessages.addAll(result.errorMessages);
            }
            finalResult.infoMessages.addAll(result.infoMessages);
        }

        // 失败项达到6项及以上则认为是模拟器
        finalResult.isRealDevice = failedChecks < 6;

        // The device counts as real while fewer than six checks failed. With 5 of 20 failed the
        // merged verdict stays true and no summary line is added; with 6 it becomes false and the
        // summary reads 6/20.
        if (!finalResult.isRealDevice) {
            finalResult.addError("综合检测失败项数: " + failedChecks + "/" + allResults.size());
        }

        // 自动保存结构化检测结果到JSON文件
        try {
            // Saving happens on every run, and a failure here is only logged, so the returned
            // result never depends on the file write.
            saveDetailedResultToJson(context, finalResult, allResults);
            Log.i(TAG, "检测结果已自动保存到check.json文件");
        } catch (Exception e) {
            Log.e(TAG, "自动保存检测结果失败: " + e.getMessage(), e);
        }

        return finalResult;
    }

    /**
     * 保存详细检测结果到JSON文件
     */
    public static void saveDetailedResultToJson(Context context, DetectionResult overallResult, List<DetectionResult> detailResults) {
        try {
            // Builds one record for this run and appends it to the history kept in check.json. The
            // timestamp uses the default locale and is shared by the record and the file's
            // lastUpdateTime field.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            File jsonFile = new File(context.getFilesDir(), "check.json");

            // 创建检测详细结果JSON对象
            JSONObject detailedDetection = new JSONObject();
            
            // 检测项目名称映射
            String[] detectionNames = {
                "cpu_detection", "memory_detection", "gpu_detection", "camera_detection", 
                "audio_detection", "sensor_detection", "codec_detection",
                "qemu_service_props", "qemu_hardware_props", "boot_props", "kernel_qemu_props",
                "serial_props", "hardware_id_props", "cloud_device_props", "redroid_props",
                "custom_rom_props", "device_id_props", "filesystem_detection",
                "network_detection", "battery_detection"
            };

            // 添加每个检测项的详细结果
            for (int i = 0; i < Math.min(detectionNames.length, detailResults.size()); i++) {
                // Index i pairs detailResults with detectionNames, so the list must follow
                // comprehensiveCheck's order. Math.min stops at the shorter of the two: extra
                // results get no entry, and a shorter list leaves the later names absent.
                DetectionResult result = detailResults.get(i);
                JSONObject detectionResult = new JSONObject();
                
                detectionResult.put("isRealDevice", result.isRealDevice);
                detectionResult.put("status", result.isRealDevice ? "正常" : "异常");
                
                // 添加错误信息
                JSONArray errors = new JSONArray();
                for (String error : result.errorMessages) {
                    errors.put(error);
                }
                detectionResult.put("errors", errors);
                detectionResult.put("errorCount", result.errorMessages.size());
                
                // 添加全部详细信息
                JSONArray info = new JSONArray();
                for (String infoMsg : result.infoMessages) {
                    info.put(infoMsg);
                }
                detectionResult.put("details", info);
                
                detailedDetection.put(detectionNames[i], detectionResult);
            }

            // 创建完整的检测记录
            JSONObject currentResult = new JSONObject();
            currentResult.put("timestamp", timestamp);
            currentResult.put("isRealDevice", overallResult.isRealDevice);
            currentResult.put("deviceStatus", overallResult.isRealDevice ? "真机" : "模拟器");
            currentResult.put("totalDetections", detailResults.size());
            // Counts the checks that stayed real and subtracts them from the total: 20 checks with
            // 14 real give 6 failed.
            currentResult.put("failedDetections", detailResults.size() - detailResults.stream()
                .mapToInt(r -> r.isRealDevice ? 1 : 0).sum());
            currentResult.put("detectionDetails", detailedDetection);
            
            // 保存总体结果
            JSONArray overallErrors = new JSONArray();
            for (String error : overallResult.errorMessages) {
                overallErrors.put(error);
            }
            currentResult.put("overallErrors", overallErrors);

            JSONArray overallInfo = new JSONArray();
            for (String info : overallResult.infoMessages) {
                overallInfo.put(info);
            }
            currentResult.put("overallInfo", overallInfo);

            // 添加设备基本信息
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("hardware", Build.HARDWARE);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("androidVersion", Build.VERSION.RELEASE);
            deviceInfo.put("sdkVersion", Build.VERSION.SDK_INT);
            currentResult.put("deviceInfo", deviceInfo);

            // 读取现有的JSON数据
            JSONObject existingData = new JSONObject();
            JSONArray historyArray = new JSONArray();

            // A missing file starts a fresh history. Lines are joined without separators, which
            // the JSON parser accepts because newlines in the file only sit between tokens.
            if (jsonFile.exists()) {
                try {
                    StringBuilder fileContent = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new java.io.FileReader(jsonFile));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        fileContent.append(line);
                    }
                    reader.close();

                    existingData = new JSONObject(fileContent.toString());
                    if (existingData.has("detectionHistory")) {
                        historyArray = existingData.getJSONArray("detectionHistory");
                    }
                } catch (Exception e) {
                    // On a read or parse error the old history is replaced by an empty array, so
                    // the write below keeps only the current record.
                    Log.w(TAG, "读取历史记录失败，将创建新文件: " + e.getMessage());
                }
            }

            // 添加当前检测结果到历史记录
            historyArray.put(currentResult);

            // 创建最终的JSON结构
            JSONObject finalJson = new JSONObject();
            // lastDetection duplicates the newest history entry, so readers can fetch it without
            // scanning the array. totalDetections is the history length after appending, e.g. 3
            // earlier runs give 4.
            finalJson.put("lastDetection", currentResult);
            finalJson.put("detectionHistory", historyArray);
            finalJson.put("totalDetections", historyArray.length());
            finalJson.put("lastUpdateTime", timestamp);

            // 写入JSON文件
            FileWriter writer = new FileWriter(jsonFile);
            // The whole file is rewritten each time, indented by four spaces. The history array
            // grows by one entry per run and is never trimmed here.
            writer.write(finalJson.toString(4));
            writer.close();

            Log.i(TAG, "详细检测结果已保存到: " + jsonFile.getAbsolutePath());

        } catch (IOException | JSONException e) {
            Log.e(TAG, "保存详细检测结果到JSON文件失败: " + e.getMessage(), e);
        }
    }

    /**
     * 读取文件内容
     */
    private static String readFile(String path) {
        // Collects every line followed by a newline. On an IOException the text read so far is
        // returned, which is empty when opening failed, and the error is only logged.
        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "读取文件异常: " + e.getMessage());
        }

        return sb.toString();
    }

    /**
     * 获取音频设备类型名称
     */
    private static String getAudioDeviceTypeName(int type) {
        // Maps AudioDeviceInfo type constants to display labels for the info text. Wired headsets
        // and wired headphones share one label, and any other type falls back to a label
        // containing the raw number.
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "听筒";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "扬声器";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "有线耳机";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "有线耳机";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "模拟线路";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "数字线路";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "蓝牙通话";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "蓝牙音频";
            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "HDMI ARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB设备";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB配件";
            case AudioDeviceInfo.TYPE_DOCK:
                return "扩展坞";
            case AudioDeviceInfo.TYPE_FM:
                return "FM收音机";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "内置麦克风";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "电视调谐器";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "电话";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "AUX线路";
            case AudioDeviceInfo.TYPE_IP:
                return "网络音频";
            case AudioDeviceInfo.TYPE_BUS:
                return "总线设备";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB耳机";
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "助听器";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return "安全扬声器";
            default:
                return "未知设备(" + type + ")";
        }
    }

    /**
     * 1. 检测CPU信息
     */
    public static DetectionResult checkCPU() {
        // Same CPU test as the first section of checkHardware, but with its own result, so
        // comprehensiveCheck can count it as one item.
        DetectionResult result = new DetectionResult(true);
        
        try {
            // 检查CPU信息
            String cpuInfo = readFile("/proc/cpuinfo");
            if (cpuInfo != null && !cpuInfo.isEmpty()) {
                result.addInfo("CPU信息：\n" + cpuInfo);

                // 检查是否有模拟器特征
                if (cpuInfo.contains("goldfish") || cpuInfo.contains("qemu") ||
                        cpuInfo.contains("vbox")) {
                    result.isRealDevice = false;
                    result.addError("CPU信息包含模拟器特征");
                }
            }
        } catch (Exception e) {
            result.addError("CPU检测异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 2. 检测内存信息
     */
    public static DetectionResult checkMemory() {
        // Tests /proc/meminfo for only two keywords, one fewer than the CPU test.
        DetectionResult result = new DetectionResult(true);
        
        try {
            // 检查内存信息
            String memInfo = readFile("/proc/meminfo");
            if (memInfo != null && !memInfo.isEmpty()) {
                result.addInfo("内存信息：\n" + memInfo);

                if (memInfo.contains("goldfish") || memInfo.contains("qemu")) {
                    result.isRealDevice = false;
                    result.addError("内存信息包含模拟器特征");
                }
            }
        } catch (Exception e) {
            result.addError("内存检测异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 3. 检测GPU信息
     */
    public static DetectionResult checkGPU() {
        // Unlike the GPU section of checkHardware, this leaves out the kgsl driver file. The info
        // text always gets the GPU heading, even when no source could be read.
        DetectionResult result = new DetectionResult(true);
        
        try {
            StringBuilder gpuInfo = new StringBuilder();
            gpuInfo.append("GPU信息：\n");

            // 检查系统GPU信息文件
            String gpuInfoFile = readFile("/proc/gpuinfo");
            if (gpuInfoFile != null && !gpuInfoFile.isEmpty()) {
                gpuInfo.append("【系统GPU信息】\n").append(gpuInfoFile).append("\n");

                // 检查是否有模拟器特征
                if (gpuInfoFile.contains("goldfish") || gpuInfoFile.contains("qemu") ||
                        gpuInfoFile.contains("vbox")) {
                    result.isRealDevice = false;
                    result.addError("GPU信息包含模拟器特征");
                }
            }

            // 检查GPU相关的文件
            String[] gpuPaths = {
                    "/sys/class/graphics/fb0/name",
                    "/sys/class/graphics/fb0/device/driver",
                    "/proc/driver/gpu",
                    "/sys/kernel/debug/dri/0/name"
            };

            for (String path : gpuPaths) {
                String content = readFile(path);
                if (content != null && !content.isEmpty()) {
                    gpuInfo.append("【").append(path).append("】\n").append(content).append("\n");

                    // 检查模拟器特征
                    if (content.contains("goldfish") || content.contains("qemu") ||
                            content.contains("vbox") || content.contains("swiftshader") ||
                            content.contains("llvmpipe") || content.contains("virgl")) {
                        result.isRealDevice = false;
                        result.addError("GPU文件包含模拟器特征: " + path);
                    }
                }
            }

            result.addInfo(gpuInfo.toString());
            
        } catch (Exception e) {
            result.addError("GPU检测异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 4. 检测相机信息
     */
    public static DetectionResult checkCamera(Context context) {
        DetectionResult result = new DetectionResult(true);
        
        try {
            CameraManager cameraManager =
                    (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                String[] cameraIds = cameraManager.getCameraIdList();
                StringBuilder cameraInfo = new StringBuilder();
                cameraInfo.append("相机信息：\n");

                for (String cameraId : cameraIds) {
                    try {
                        // 确认相机特性可读取
                        cameraManager.getCameraCharacteristics(cameraId);

                        // Reached only when the characteristics call just above did not throw.
                        // That call serves as a readability test: its return value is not kept,
                        // and no facing or level details are recorded here.
                        cameraInfo.append("相机 ").append(cameraId).append(":\n");

                        // 详细检查相机设备信息
                        if (cameraId.contains("goldfish") || cameraId.contains("qemu") ||
                                cameraId.contains("vbox")) {
                            result.isRealDevice = false;
                            result.addError("相机ID包含模拟器特征: " + cameraId);
                        }

                    } catch (Exception e) {
                        result.addError("获取相机 " + cameraId + " 信息失败: " + e.getMessage());
                    }
                }

                // 如果没有可用的相机
                if (cameraIds.length == 0) {
                    result.addError("未检测到相机设备");
                    result.isRealDevice = false;
                } else {
                    result.addInfo(cameraInfo.toString());
                }
            }
        } catch (Exception e) {
            result.addError("相机检测异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 5. 检测音频设备
     */
    public static DetectionResult checkAudio(Context context) {
        // Looks at output devices only. A name match lowers the verdict, while lacking both
        // speaker and earpiece only adds an error. The info text holds just the heading and the
        // output count, without per-device lines, and a null AudioManager skips everything.
        DetectionResult result = new DetectionResult(true);
        
        try {
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                StringBuilder audioInfo = new StringBuilder();
                audioInfo.append("音频设备信息：\n");

                // 检查输出设备
                AudioDeviceInfo[] outputDevices =
                        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                audioInfo.append("音频输出设备数量: ").append(outputDevices.length).append("\n");

                boolean hasSpeaker = false;
                boolean hasEarpiece = false;

                for (AudioDeviceInfo device : outputDevices) {
                    String deviceName = device.getProductName().toString();
                    int deviceType = device.getType();

                    if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        hasSpeaker = true;
                    }
                    if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        hasEarpiece = true;
                    }

                    // 检查是否是模拟器设备
                    if (deviceName.contains("goldfish") || deviceName.contains("qemu") ||
                            deviceName.contains("virtual") || deviceName.contains("emulator")) {
                        result.isRealDevice = false;
                        result.addError("音频设备包含模拟器特征: " + deviceName);
                    }
                }

                // 检查基本设备完整性
                if (!hasSpeaker && !hasEarpiece) {
                    result.addError("未检测到基本音频输出设备（扬声器或听筒）");
                }

                result.addInfo(audioInfo.toString());
            }
        } catch (Exception e) {
            result.addError("音频检测异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 6. 检测传感器设备
     */
    public static DetectionResult checkSensorDevices(Context context) {
        // Same logic as the sensor section of checkHardware: a keyword hit on name or vendor, or a
        // total below five, lowers the verdict. A null SensorManager leaves an empty, passing
        // result.
        DetectionResult result = new DetectionResult(true);
        
        try {
            SensorManager sensorManager =
                    (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
                StringBuilder sensorInfo = new StringBuilder();
                sensorInfo.append("传感器信息：\n");
                sensorInfo.append("传感器数量: ").append(sensorList.size()).append("\n");

                for (Sensor sensor : sensorList) {
                    sensorInfo.append("传感器: ").append(sensor.getName())
                            .append(" (")
                            .append(sensor.getVendor())
                            .append(")\n");

                    // 检查模拟器特征
                    if (sensor.getName().contains("goldfish") || sensor.getName().contains("qemu") ||
                            sensor.getVendor().contains("goldfish") || sensor.getVendor().contains("qemu")) {
                        result.isRealDevice = false;
                        result.addError("传感器包含模拟器特征: " + sensor.getName());
                    }
                }

                // 检查传感器数量（模拟器通常传感器很少）
                if (sensorList.size() < 5) {
                    result.addError("传感器数量异常少，可能是模拟器");
                    result.isRealDevice = false;
                }

                result.addInfo(sensorInfo.toString());
            }
        } catch (Exception e) {
            result.addError("传感器检测异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 7. 检测视频编解码器
     */
    public static DetectionResult checkVideoCodec() {
        // Same test as the codec section of checkHardware, with its own result. An exception adds
        // an error under this check's label and leaves the verdict true.
        DetectionResult result = new DetectionResult(true);
        
        try {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] codecs = codecList.getCodecInfos();
            StringBuilder codecInfo = new StringBuilder();
            codecInfo.append("视频编解码器信息：\n");
            codecInfo.append("编解码器数量: ").append(codecs.length).append("\n");

            int hardwareCodecs = 0;
            for (MediaCodecInfo codec : codecs) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        codec.isHardwareAccelerated()) {
                    hardwareCodecs++;
                }

                // 检查所有编解码器
                if (codec.getName().contains("goldfish") || codec.getName().contains("qemu") ||
                        codec.getName().contains("swiftshader")) {
                    result.isRealDevice = false;
                    result.addError("编解码器包含模拟器特征: " + codec.getName());
                }
            }

            // 检查硬件加速编解码器
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                codecInfo.append("硬件加速编解码器数量: ").append(hardwareCodecs).append("\n");

                if (hardwareCodecs == 0) {
                    result.addError("未检测到硬件加速编解码器");
                    result.isRealDevice = false;
                }
            }

            result.addInfo(codecInfo.toString());
            
        } catch (Exception e) {
            result.addError("编解码器检测异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 8. QEMU服务属性检测
     */
    public static DetectionResult checkQemuServiceProperties() {
        // Each property group method only picks names and a heading and passes a fresh result
        // to checkPropertiesGroup. Any non-skipped name with a non-empty value fails the item.
        DetectionResult result = new DetectionResult(true);
        String[] props = {"init.svc.qemud", "init.svc.qemu-props"};
        return checkPropertiesGroup(result, props, "QEMU服务属性");
    }

    /**
     * 9. QEMU硬件属性检测
     */
    public static DetectionResult checkQemuHardwareProperties() {
        DetectionResult result = new DetectionResult(true);
        String[] props = {"qemu.hw.mainkeys", "qemu.settings.system.screen_off_timeout"};
        return checkPropertiesGroup(result, props, "QEMU硬件属性");
    }

    /**
     * 10. 启动相关属性检测  
     */
    public static DetectionResult checkBootProperties() {
        DetectionResult result = new DetectionResult(true);
        String[] props = {"ro.bootloader", "ro.bootmode", "ro.hardware"};
        return checkPropertiesGroup(result, props, "启动相关属性");
    }

    /**
     * 11. 内核QEMU属性检测
     */
    public static DetectionResult checkKernelQemuProperties() {
        DetectionResult result = new DetectionResult(true);
        String[] props = {"ro.kernel.android.qemud", "ro.kernel.qemu.gles", "ro.kernel.qemu"};
        return checkPropertiesGroup(result, props, "内核QEMU属性");
    }

    /**
     * 12. 序列号属性检测
     */
    public static DetectionResult checkSerialProperties() {
        // Every name in this group is on isNormalProperty's list, so this item only records values
        // and always returns a passing result.
        DetectionResult result = new DetectionResult(true);
        String[] props = {"ro.serialno", "ro.boot.serialno", "ril.serialnumber"};
        return checkPropertiesGroup(result, props, "序列号属性");
    }

    /**
     * 13. 硬件标识属性检测
     */
    public static DetectionResult checkHardwareIdProperties() {
        // As with the serial group, all three names are skipped by isNormalProperty, so this item
        // never fails.
        DetectionResult result = new DetectionResult(true);
        String[] props = {"ro.boot.chipid", "ro.soc_id", "ril.gsm.imei"};
        return checkPropertiesGroup(result, props, "硬件标识属性");
    }

    /**
     * 14. 云设备属性检测
     */
    public static DetectionResult checkCloudDeviceProperties() {
        // Groups three of the names; a non-empty value for any one of them fails the whole item.
        DetectionResult result = new DetectionResult(true);
        String[] props = {"ro.boot.galnolix_server_addr", "ro.boot.redroid_net_dns1", "ro.redroid_net_ndns"};
        return checkPropertiesGroup(result, props, "云设备属性");
    }

    /**
     * 15. Redroid属性检测
     */
    public static DetectionResult checkRedroidProperties() {
        DetectionResult result = new DetectionResult(true);
        String[] props = {"ro.kernel.redroid.height", "ro.kernel.redroid.width"};
        return checkPropertiesGroup(result, props, "Redroid属性");
    }

    /**
     * 16. 定制ROM属性检测
     */
    public static DetectionResult checkCustomRomProperties() {
        DetectionResult result = new DetectionResult(true);
        String[] props = {"ro.ceosfour.device", "ro.lineage.device", "ro.bootleggers.device"};
        return checkPropertiesGroup(result, props, "定制ROM属性");
    }

    /**
     * 17. 设备标识属性检测
     */
    public static DetectionResult checkDeviceIdProperties() {
        DetectionResult result = new DetectionResult(true);
        // ro.boot.deviceid is on isNormalProperty's list and is only recorded, so just the first
        // two names can fail this item.
        String[] props = {"sys.usb.vserialno", "ril.cdma.meid", "ro.boot.deviceid"};
        return checkPropertiesGroup(result, props, "设备标识属性");
    }

    /**
     * 18. 文件系统结构检测
     */
    public static DetectionResult checkFileSystemStructure(Context context) {
        // Same section parsing as checkFileSystem, but the raw listing becomes the first info
        // entry, and an empty listing gets a note instead. An exception adds an error and leaves
        // the verdict true.
        DetectionResult result = new DetectionResult(true);
        
        try {
            // 调用FileUtils获取所有文件信息
            String allFilesInfo = FileUtils.getAllFiles();
            if (!allFilesInfo.isEmpty()) {
                result.addInfo(allFilesInfo);

                // 检查是否有可疑文件存在（在可疑文件列表部分）
                String[] lines = allFilesInfo.split("\n");
                boolean inSuspiciousSection = false;

                for (String line : lines) {
                    // 检测可疑文件列表开始
                    if (line.contains("可疑文件列表：")) {
                        inSuspiciousSection = true;
                        continue;
                    }

                    // 检测可疑文件列表结束，进入缺失文件列表
                    if (line.contains("缺失文件列表：") || line.contains("正常文件列表：")) {
                        inSuspiciousSection = false;
                        continue;
                    }

                    // 在可疑文件列表中检查内容
                    if (inSuspiciousSection && line.trim().startsWith("•")) {
                        // 检查是否包含模拟器特征
                        String[] suspiciousKeywords = {
                                "qemu", "goldfish", "vbox", "emulator", "virtual"
                        };

                        for (String keyword : suspiciousKeywords) {
                            if (line.toLowerCase().contains(keyword)) {
                                result.isRealDevice = false;
                                result.addError("发现可疑文件: " + line.trim());
                            }
                        }
                    }
                }
            } else {
                result.addInfo("未获取到系统文件信息\n");
            }
        } catch (Exception e) {
            result.addError("文件系统检测异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 检测属性组的通用方法
     */
    private static DetectionResult checkPropertiesGroup(DetectionResult result, String[] props, String groupName) {
        // Fills the caller's result and returns that same object. All names go into one info entry
        // under the group heading, and each non-skipped name with a non-empty value adds its own
        // error.
        StringBuilder propsInfo = new StringBuilder();
        propsInfo.append(groupName).append("：\n");

        for (String prop : props) {
            String value = NewDeviceInfoHelper.getSystemProperties(prop);
            propsInfo.append(prop).append(" = ").append(value).append("\n");

            // 对于正常属性不进行检测
            if (isNormalProperty(prop, value)) {
                continue;
            }

            // 检查异常值
            if (value != null && !value.isEmpty()) {
                result.isRealDevice = false;
                result.addError("系统属性异常: " + prop + "=" + value);
            }
        }

        result.addInfo(propsInfo.toString());
        return result;
    }

    /**
     * 保存检测结果到JSON文件
     *
     * @param context   应用上下文
     * @param result    检测结果
     */
    public static void saveResultToJson(Context context, DetectionResult result) {
        // Writes to the same check.json that comprehensiveCheck uses, in a flat layout, and
        // replaces the whole file. Afterwards the file has no lastDetection or detectionHistory
        // keys, so the history getters return null or an empty array until the next comprehensive
        // run.
        saveResultToJson(context, result, "check.json");
    }

    /**
     * 保存检测结果到指定的JSON文件
     *
     * @param context   应用上下文
     * @param result    检测结果
     * @param fileName  JSON文件名
     */
    public static void saveResultToJson(Context context, DetectionResult result, String fileName) {
        try {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            File jsonFile = new File(context.getFilesDir(), fileName);

            // 创建JSON对象
            JSONObject resultJson = new JSONObject();
            resultJson.put("timestamp", timestamp);
            resultJson.put("isRealDevice", result.isRealDevice);
            resultJson.put("deviceStatus", result.isRealDevice ? "真机" : "模拟器");

            // 添加错误信息
            JSONArray errorArray = new JSONArray();
            for (String error : result.errorMessages) {
                errorArray.put(error);
            }
            resultJson.put("errorMessages", errorArray);
            resultJson.put("errorCount", result.errorMessages.size());

            // 添加详细信息
            JSONArray infoArray = new JSONArray();
            for (String info : result.infoMessages) {
                infoArray.put(info);
            }
            resultJson.put("infoMessages", infoArray);

            // 写入JSON文件
            FileWriter writer = new FileWriter(jsonFile);
            // Overwrites any existing file rather than appending. I/O and JSON errors are only
            // logged, so callers get no signal of failure.
            writer.write(resultJson.toString(4));
            writer.close();

            Log.i(TAG, "检测结果已保存到: " + jsonFile.getAbsolutePath());

        } catch (IOException | JSONException e) {
            Log.e(TAG, "保存检测结果到JSON文件失败: " + e.getMessage(), e);
        }
    }

    /**
     * 从JSON文件读取检测结果
     *
     * @param context   应用上下文
     * @param fileName  JSON文件名
     * @return JSONObject 检测结果的JSON对象，如果读取失败返回null
     */
    public static JSONObject loadResultFromJson(Context context, String fileName) {
        // Returns null both when the file does not exist and when reading or parsing fails, so
        // callers cannot tell these cases apart.
        try {
            File jsonFile = new File(context.getFilesDir(), fileName);

            if (!jsonFile.exists()) {
                return null;
            }

            StringBuilder fileContent = new StringBuilder();
            BufferedReader reader = new BufferedReader(new java.io.FileReader(jsonFile));
            String line;

            while ((line = reader.readLine()) != null) {
                fileContent.append(line);
            }
            reader.close();

            return new JSONObject(fileContent.toString());

        } catch (IOException | JSONException e) {
            Log.e(TAG, "读取JSON文件失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取JSON文件路径
     *
     * @param context   应用上下文
     * @param fileName  JSON文件名
     * @return 文件的完整路径
     */
    public static String getJsonFilePath(Context context, String fileName) {
        // Only builds the path; it does not check that the file exists.
        File jsonFile = new File(context.getFilesDir(), fileName);
        return jsonFile.getAbsolutePath();
    }

    /**
     * 获取最后一次检测结果
     * 
     * @param context 应用上下文
     * @return 最后检测结果的JSONObject，如果不存在返回null
     */
    public static JSONObject getLastDetectionResult(Context context) {
        // Reads check.json and returns its lastDetection object. Null covers a missing file, an
        // unparsable file, and a file written by saveResultToJson, which has no such key.
        JSONObject jsonData = loadResultFromJson(context, "check.json");
        if (jsonData != null && jsonData.has("lastDetection")) {
            try {
                return jsonData.getJSONObject("lastDetection");
            } catch (JSONException e) {
                Log.e(TAG, "解析最后检测结果失败: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 获取详细的检测结果（包含各检测项的具体结果）
     * 
     * @param context 应用上下文
     * @return 详细检测结果的JSONObject，如果不存在返回null
     */
    public static JSONObject getDetailedDetectionResults(Context context) {
        // Narrows getLastDetectionResult to the per-check map keyed by names such as
        // cpu_detection, and returns null if any step is missing.
        JSONObject lastDetection = getLastDetectionResult(context);
        if (lastDetection != null && lastDetection.has("detectionDetails")) {
            try {
                return lastDetection.getJSONObject("detectionDetails");
            } catch (JSONException e) {
                Log.e(TAG, "解析详细检测结果失败: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 获取特定检测项的结果
     * 
     * @param context 应用上下文
     * @param detectionName 检测项名称 (如: "cpu_detection", "memory_detection" 等)
     * @return 特定检测项结果，如果不存在返回null
     */
    public static JSONObject getSpecificDetectionResult(Context context, String detectionName) {
        // Looks up one key of the per-check map. The name must exactly match one of the fixed keys
        // written by saveDetailedResultToJson, otherwise the result is null.
        JSONObject detailResults = getDetailedDetectionResults(context);
        if (detailResults != null && detailResults.has(detectionName)) {
            try {
                return detailResults.getJSONObject(detectionName);
            } catch (JSONException e) {
                Log.e(TAG, "解析特定检测结果失败: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 获取检测历史记录
     * 
     * @param context 应用上下文
     * @return 检测历史记录的JSONArray，如果不存在返回空数组
     */
    public static JSONArray getDetectionHistory(Context context) {
        // Never returns null: a missing file, a missing key or a wrong type all yield a new empty
        // array.
        JSONObject jsonData = loadResultFromJson(context, "check.json");
        if (jsonData != null && jsonData.has("detectionHistory")) {
            try {
                return jsonData.getJSONArray("detectionHistory");
            } catch (JSONException e) {
                Log.e(TAG, "解析检测历史失败: " + e.getMessage());
            }
        }
        return new JSONArray();
    }

    /**
     * 清空检测历史
     * 
     * @param context 应用上下文
     * @return 是否成功清空
     */
    public static boolean clearDetectionHistory(Context context) {
        try {
            // Deleting the file removes the history, the last record and any flat result together.
            // A missing file counts as success; otherwise the return value is the result of
            // delete().
            File jsonFile = new File(context.getFilesDir(), "check.json");
            if (jsonFile.exists()) {
                return jsonFile.delete();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "清空检测历史失败: " + e.getMessage());
            return false;
        }
    }

}
