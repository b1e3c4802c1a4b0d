/*
 * Answers biometric and screen-lock questions through Android framework services. Each method
 * fetches its service from the given Context, logs the reason for its answer and returns a
 * boolean. The methods share no state beyond the log tag and can be called in any order.
 */
package com.galnolix.reportinfo.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

/**
 * 生物识别工具类 用于检测设备生物识别功能
 */
public class CheckUtils {

    private static final String TAG = "BiometricUtils";



    /**
     * 检测设备是否支持生物识别功能并且配置好
     *
     * @param context 应用上下文
     * @return 如果设备支持生物识别功能返回true，否则返回false
     */
    public static boolean isBiometricAvailable(Context context) {



        // Below API 29 the answer is always false, with no service query; the fingerprint methods
        // below have no such version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29 (Android 10)

            BiometricManager biometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);

            // Only BIOMETRIC_SUCCESS yields true. Every other code, known or not, is logged and
            // then reaches the single return false after the switch.
            int canAuthenticate = biometricManager.canAuthenticate();

            switch (canAuthenticate) {

                case BiometricManager.BIOMETRIC_SUCCESS:
                    // 设备支持生物识别
                    Log.i(TAG, "BIOMETRIC_SUCCESS 设备支持生物识别认证");
                    return true;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    // 设备没有生物识别硬件
                    Log.e(TAG, "BIOMETRIC_ERROR_NO_HARDWARE 设备不支持生物识别硬件");
                    break;

                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    // 生物识别硬件不可用
                    Log.e(TAG, "BIOMETRIC_ERROR_HW_UNAVAILABLE 生物识别硬件不可用");
                    break;

                // For example, a device with a sensor but no enrolled fingerprint returns this
                // code, logs a warning and returns false.
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    // 没有注册的生物识别（比如没有指纹）
                    Log.w(TAG, "BIOMETRIC_ERROR_NONE_ENROLLED 没有已注册的生物识别数据");
                    break;

                default:
                    // 处理其他错误情况
                    Log.e(TAG, "无法进行生物识别认证，错误代码: " + canAuthenticate);
                    break;

            }

            return false;
        } else {
            // Android 10 以下版本
            return false;
        }

    }

    /**
     * 检测设备是否支持指纹识别硬件
     *
     * @param context 应用上下文
     * @return 如果设备支持指纹识别硬件返回true，否则返回false
     */
    public static boolean isFingerprintAvailable(Context context) {

            // A missing service is reported as false rather than as an exception.
            // isHardwareDetected can be true with nothing enrolled, so callers needing both must
            // also call hasEnrolledFingerprints.
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager != null) {
                if (fingerprintManager.isHardwareDetected()) {
                    Log.i(TAG, "FingerprintManager#isFingerprintAvailable: 设备支持指纹硬件");
                    return true;
                } else {
                    Log.e(TAG, "FingerprintManager#isFingerprintAvailable: 设备不支持指纹硬件");
                    return false;
                }
            } else {
                Log.e(TAG, "无法获取 FingerprintManager 实例");
                return false;
            }


    }

    /**
     * 检测设备是否已注册指纹
     *
     * @param context 应用上下文
     * @return 如果设备已注册指纹返回true，否则返回false
     */
    public static boolean hasEnrolledFingerprints(Context context){

            // This uses the same null-service handling as isFingerprintAvailable, but answers only
            // the enrollment question, not whether hardware is present.
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    Log.i(TAG, "FingerprintManager#hasEnrolledFingerprints: 设备已注册指纹");
                    return true;
                } else {
                    Log.w(TAG, "FingerprintManager#hasEnrolledFingerprints: 设备未注册指纹");
                    return false;
                }
            } else {
                Log.e(TAG, "FingerprintManager 服务未实现");
                return false;
            }
    }

    /**
     * 检测设备是否启用了安全锁屏（如密码、图案或指纹识别）
     *
     * @param context 应用上下文
     * @return 如果设备启用了安全锁屏返回true，否则返回false
     */
    public static boolean isKeyguardSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The && short-circuit avoids calling into a null KeyguardManager, which turns a missing
        // service into false.
        boolean isSecure = keyguardManager != null && keyguardManager.isKeyguardSecure();
        if (isSecure) {
            Log.i(TAG, "KeyguardManager#isKeyguardSecure: 设备启用了安全锁屏（如密码、图案或指纹识别）");
        } else {
            Log.w(TAG, "KeyguardManager#isKeyguardSecure: 设备未启用安全锁屏");
        }
        return isSecure;
    }

    /**
     * 检测设备是否启用了安全锁定（如屏幕锁、密码、PIN 或指纹）
     *
     * @param context 应用上下文
     * @return 如果设备启用了安全锁定返回true，否则返回false
     */
    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // This uses the same null guard as isKeyguardSecure but asks isDeviceSecure instead, and
        // logs under a separate message.
        boolean isSecure = keyguardManager != null && keyguardManager.isDeviceSecure();
        if (isSecure) {
            Log.i(TAG, "KeyguardManager#isDeviceSecure: 设备启用了安全锁定（如屏幕锁、密码、PIN 或指纹）");
        } else {
            Log.w(TAG, "KeyguardManager#isDeviceSecure: 设备未启用安全锁定");
        }
        return isSecure;
    }


}
