/*
 * Groups the app's Android permissions into fixed arrays and answers grant questions against them.
 * Every check goes through hasPermission, so each result reflects the grant state at the moment of
 * the call. The missing-permission methods each walk one array and return a fresh list in array
 * order; getPermissionStatusReport turns two of these lists into text.
 * getMissingRuntimePermissions gives the set a caller would pass to a runtime request, and
 * getPermissionDescription maps a permission name to a Chinese label for display.
 */
package com.galnolix.reportinfo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限辅助工具类
 */
public class PermissionHelper {
    
    // 必需权限列表
    public static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CAMERA,
    };
    
    // 可选权限列表
    public static final String[] OPTIONAL_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    
    // 运行时权限列表（需要动态申请）
    public static final String[] RUNTIME_PERMISSIONS = {
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    
    // 静态安装时授予的权限
    public static final String[] STATIC_PERMISSIONS = {
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
    };
    
    /**
     * 检查单个权限
     */
    public static boolean hasPermission(Context context, String permission) {
        // Compares against PERMISSION_GRANTED rather than testing for denial, so any result other
        // than an explicit grant counts as missing.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 检查所有必需权限
     */
    public static boolean hasAllRequiredPermissions(Context context) {
        // Stops at the first ungranted entry and returns true only when all four are granted.
        // Location is not in REQUIRED_PERMISSIONS, so a device without location access still
        // passes.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 获取缺失的必需权限
     */
    public static List<String> getMissingRequiredPermissions(Context context) {
        // Builds a new list on each call, where empty means everything required is granted.
        // Entries keep array order, so if only CAMERA is denied the result is the one-element list
        // [CAMERA].
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }
    
    /**
     * 获取缺失的可选权限
     */
    public static List<String> getMissingOptionalPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : OPTIONAL_PERMISSIONS) {
            // Fine and coarse location are checked separately, so granting only coarse location
            // still lists fine location here even though canAccessLocation returns true.
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }
    
    /**
     * 获取权限状态报告
     */
    public static String getPermissionStatusReport(Context context) {
        StringBuilder report = new StringBuilder();
        report.append("=== 权限状态报告 ===\n\n");
        
        report.append("必需权限:\n");
        // Each section queries grant state anew instead of reusing earlier results. An empty list
        // prints one check-mark line; otherwise each raw permission name gets its own indented
        // line.
        List<String> missingRequired = getMissingRequiredPermissions(context);
        if (missingRequired.isEmpty()) {
            report.append("✓ 所有必需权限已授予\n");
        } else {
            report.append("✗ 缺失权限:\n");
            for (String permission : missingRequired) {
                report.append("  - ").append(permission).append("\n");
            }
        }
        
        report.append("\n可选权限:\n");
        List<String> missingOptional = getMissingOptionalPermissions(context);
        if (missingOptional.isEmpty()) {
            report.append("✓ 所有可选权限已授予\n");
        } else {
            report.append("部分权限缺失:\n");
            for (String permission : missingOptional) {
            report.append("  - ").append(permission).append("\n");
        }
        }
        
        return report.toString();
    }
    
    /**
     * 检查WiFi权限
     */
    public static boolean canAccessWifi(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }
    
    /**
     * 检查网络权限
     */
    public static boolean canAccessNetwork(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }
    
    /**
     * 检查电话权限
     */
    public static boolean canAccessPhone(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }
    
    /**
     * 检查相机权限
     */
    public static boolean canAccessCamera(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }
    
    /**
     * 检查位置权限
     */
    public static boolean canAccessLocation(Context context) {
        // Either grant is enough. Because || short-circuits, the coarse check runs only when fine
        // location is missing.
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
               hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    
    /**
     * 获取需要动态申请的权限
     */
    public static List<String> getMissingRuntimePermissions(Context context) {
        List<String> missing = new ArrayList<>();
        // Covers only the runtime-requested set and leaves out the WiFi and network-state entries
        // of STATIC_PERMISSIONS, so the result can be handed directly to a permission request. An
        // empty list means nothing needs asking.
        for (String permission : RUNTIME_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }
    
    /**
     * 检查应该显示权限申请的理由
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Delegates to the Activity, so the answer depends on how the user responded to earlier
        // requests for this permission.
        return activity.shouldShowRequestPermissionRationale(permission);
    }
    
    /**
     * 获取权限中文描述
     */
    public static String getPermissionDescription(String permission) {
        // A Java string switch throws NullPointerException on null, so the argument must be
        // non-null. Every entry of the arrays above has a case here, and any other name falls
        // through to the default label.
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                return "读取设备信息和SIM卡状态";
            case Manifest.permission.CAMERA:
                return "访问相机硬件信息";
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return "获取精确位置信息";
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return "获取大概位置信息";
            case Manifest.permission.ACCESS_WIFI_STATE:
                return "访问WiFi状态信息";
            case Manifest.permission.ACCESS_NETWORK_STATE:
                return "访问网络状态信息";
            case Manifest.permission.BLUETOOTH:
                return "访问蓝牙基础信息";
            case Manifest.permission.BLUETOOTH_ADMIN:
                return "管理蓝牙设备连接";
            case Manifest.permission.BLUETOOTH_CONNECT:
                return "连接蓝牙设备(Android 12+)";
            case Manifest.permission.BLUETOOTH_SCAN:
                return "扫描蓝牙设备(Android 12+)";
            case Manifest.permission.QUERY_ALL_PACKAGES:
                return "查询所有已安装应用";
            case Manifest.permission.USE_BIOMETRIC:
                return "访问生物识别硬件";
            case Manifest.permission.USE_FINGERPRINT:
                return "访问指纹识别硬件";
            // A plain string literal works as a case label because, like the Manifest fields, it
            // is a compile-time constant.
            case "android.permission.READ_PRIVILEGED_PHONE_STATE":
                return "读取特权级别电话状态";
            default:
                return "未知权限";
        }
    }
}
