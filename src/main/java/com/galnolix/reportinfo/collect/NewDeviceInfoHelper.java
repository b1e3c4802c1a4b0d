/*
 * Gathers a wide device profile into one JSON tree. collectInfo is the entry point: it calls the
 * other static helpers in a fixed order, and each helper builds one sub-object or array from
 * system properties, platform services, reflection, files under /proc or the native bridge
 * classes. Key attestation is probed by generating an EC signing key in AndroidKeyStore and
 * exporting its certificate chain as Base64 strings. No state is shared between calls, since every
 * helper creates its own objects. Most helpers catch their own failures, so a missing source
 * leaves an empty or default value instead of ending the whole report.
 */
package com.galnolix.reportinfo.collect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.galnolix.reportinfo.jni.Native;
import com.galnolix.reportinfo.jni.NativeInfo;
import com.galnolix.reportinfo.utils.MD5Utils;
import com.galnolix.reportinfo.utils.ReflectionHelper;
import com.blankj.utilcode.util.SizeUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so callers never create an instance and calls may be
 * made in any order.
 */
public class NewDeviceInfoHelper {

    /**
     * Turns the keystore chain stored under alias into a list of Base64 strings, one per
     * certificate, in the order the keystore returns them (the entry's own certificate first, then
     * its issuers). Each certificate is DER-encoded and then Base64-encoded. Any failure,
     * including a missing alias, yields null rather than an empty list, so callers must treat null
     * and empty as different outcomes.
     */
    public static List<String> convertCertificateChainToBase64(KeyStore keyStore, String alias) {
        try {
            // 获取证书链
            Certificate[] certificateChain = keyStore.getCertificateChain(alias);

            // A missing or zero-length chain is thrown here only to reach the catch below, which
            // means the caller receives null instead of an exception.
            if (certificateChain == null || certificateChain.length == 0) {
                throw new IllegalArgumentException("No certificate chain found for alias: " + alias);
            }

            List<String> list = new ArrayList<>();
            // 遍历证书链并转换为Base64
            for (int i = 0; i < certificateChain.length; i++) {
                Certificate cert = certificateChain[i];
                // 将证书转换为DER编码的字节数组
                byte[] encodedCert = cert.getEncoded();
                // 将字节数组转换为Base64字符串
                String base64Cert = Base64.encodeToString(encodedCert, Base64.NO_WRAP);
                list.add(base64Cert);

            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Fills a new array of the requested length from a freshly created SecureRandom. A length of 0
     * gives an empty array, and a negative length throws NegativeArraySizeException. Callers use
     * the result as a one-time attestation challenge.
     */
    public static byte[] generateRandomBytes(int length) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * Generates a throwaway EC signing key whose every builder setting comes from the caller,
     * exports the attested chain, and deletes the key. Generation failures give an empty list. If
     * generation succeeds but the chain cannot be read, the null from
     * convertCertificateChainToBase64 is passed through unchanged.
     */
    public static List<String> getKeyStoreCerts(Context ctx, boolean isStrongBoxBacked, boolean requireUserAuthentication, String signatureDigest, String digestSha256, boolean deviceAttestationFlag, long validityStartTime, String subjectDN, int certSerial, int challengeLength, boolean biometricInvalidation) {

        try {
            // One timestamp is taken and reused for the alias in the builder, in the chain lookup
            // and in the deletion, so all three refer to the same entry. Calls made in different
            // milliseconds get distinct aliases.
            long c_time = System.currentTimeMillis();
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("AT_SB_" + c_time, KeyProperties.PURPOSE_SIGN);
            if (ctx.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore")) {
                builder.setIsStrongBoxBacked(isStrongBoxBacked);
            } else {
                builder.setIsStrongBoxBacked(isStrongBoxBacked);
            }
            // The digest pair, validity start (epoch milliseconds), subject DN, serial number and
            // challenge size all come from the parameters. For example, certSerial 7 becomes
            // serial number 7 and challengeLength 32 sends 32 random bytes as the challenge. A
            // malformed subjectDN makes X500Principal throw, which lands in the catch below.
            builder.setUserAuthenticationRequired(requireUserAuthentication).setDigests(signatureDigest, digestSha256).setDevicePropertiesAttestationIncluded(deviceAttestationFlag).setKeyValidityStart(new Date(validityStartTime)).setCertificateSubject(new X500Principal(subjectDN)).setCertificateSerialNumber(BigInteger.valueOf(certSerial)).setAttestationChallenge(generateRandomBytes(challengeLength)).setInvalidatedByBiometricEnrollment(biometricInvalidation);


            // initialize must run before generateKeyPair. The keystore creates the key pair and
            // its attestation chain internally at generation time, and the private key stays
            // inside the keystore.
            keyPairGenerator.initialize(builder.build());
            keyPairGenerator.generateKeyPair();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before entries can be read. The
            // key generated just above is visible through this new instance.
            keyStore.load(null);
            List<String> certs = convertCertificateChainToBase64(keyStore, "AT_SB_" + c_time);
            // The entry is deleted even when the chain conversion returned null, so repeated calls
            // do not leave timestamped keys behind.
            keyStore.deleteEntry("AT_SB_" + c_time);
            return certs;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }
    /**
     * Fixed-settings variant used by collectInfo: alias "AT_SB", no StrongBox, no device-property
     * attestation, digests NONE and SHA-256, serial 1, a 32-byte random challenge and the subject
     * "CN=Android Keystore Key". The generated entry stays in the keystore after the chain is
     * exported.
     */
    public static List<String> getKeyStoreCerts(Context ctx) {

        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("AT_SB", KeyProperties.PURPOSE_SIGN);
            builder.setIsStrongBoxBacked(false);
            builder.setDevicePropertiesAttestationIncluded(false);
            builder.setUserAuthenticationRequired(false).setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256).setKeyValidityStart(new Date(System.currentTimeMillis())).setCertificateSubject(new X500Principal("CN=Android Keystore Key")).setCertificateSerialNumber(BigInteger.valueOf(1)).setAttestationChallenge(generateRandomBytes(32)).setInvalidatedByBiometricEnrollment(true);


            keyPairGenerator.initialize(builder.build());
            keyPairGenerator.generateKeyPair();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A null result here reaches collectInfo, where putting null into a JSONObject removes
            // the key. The "certs" field is then simply absent.
            return convertCertificateChainToBase64(keyStore, "AT_SB");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }
    /**
     * Reads the battery capacity figure from the hidden power-profile class by reflection: it
     * builds an instance with the Context and then invokes its capacity getter. Any failure, such
     * as a missing class or blocked hidden API access, leaves the initial 0, so 0 means "unknown".
     */
    public static double getBatteryCap(Context context) {
        double BatteryCap = 0;
        try {
            Class<?> cls = Class.forName("com.android.internal.os.PowerProfile");
            Constructor<?> cs = cls.getConstructor(Context.class);
            Object power = cs.newInstance(context);
            // The reflective result is cast to Double and unboxed. A null return would throw
            // NullPointerException, which is caught, and the method still returns 0.
            BatteryCap = (Double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getBatteryCapacity").invoke(power);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BatteryCap;
    }


    /**
     * Passes pro, which is one of the BatteryManager property identifiers, straight to the battery
     * service and returns the raw integer. Nothing is caught here, so service errors reach the
     * caller.
     */
    public static int getBatteryProp(Context context, int pro) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(pro);
    }

    /**
     * Returns total RAM in bytes, as reported to the activity manager through MemoryInfo.totalMem.
     */
    public static long getTotalMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**
     * Stores each property under its own name as the key, so the props object has keys such as
     * "ro.product.model". An unset property or a failed reflective lookup both give the empty
     * string from getSystemProperties, so those two cases cannot be told apart.
     */
    private static void getProp(String key, JSONObject props) {
        try {
            props.put(key, getSystemProperties(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Total size in bytes is block size times block count. For example, 4096-byte blocks times
     * 1,000,000 blocks gives 4,096,000,000. Nothing is caught, so an unusable path makes StatFs
     * throw into the caller, and in collectInfo that ends the whole report with null.
     */
    public static long getTotalFSStatInfo(String path) {
        StatFs statFs = new StatFs(path);
        return statFs.getBlockSizeLong() * statFs.getBlockCountLong();
    }

    /**
     * Builds one JSON object per sensor from the full TYPE_ALL list. Each sensor has its own try,
     * so a failure on one sensor drops only that sensor. For example, org.json rejects NaN or
     * infinite floats, so a sensor reporting NaN as maxRange is skipped while the others are kept.
     */
    public static JSONArray getSensorInfos(Context ctx) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        JSONArray allSensor = new JSONArray();
        for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
            try {
                JSONObject item = new JSONObject();
                item.put("name", sensor.getName());
                item.put("type", sensor.getType());
                item.put("typeString", sensor.getStringType());
                item.put("vendor", sensor.getVendor());
                item.put("version", sensor.getVersion());
                item.put("power", sensor.getPower());
                item.put("resolution", sensor.getResolution());
                item.put("maxRange", sensor.getMaximumRange());
                item.put("maxDelay", sensor.getMaxDelay());
                item.put("minDelay", sensor.getMinDelay());
                item.put("fifoMaxEventCount", sensor.getFifoMaxEventCount());
                item.put("fifoReservedEventCount", sensor.getFifoReservedEventCount());
                allSensor.put(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return allSensor;
    }

    /**
     * Sets up a minimal EGL pipeline so the GLES20 string queries have a current context: default
     * display, one ES2-capable config, a window surface backed by a SurfaceTexture, a version-2
     * context, then eglMakeCurrent. Each setup failure is only logged and the code carries on. Any
     * GL string that comes back null is dropped by JSONObject.put, which can leave only the egl.*
     * entries.
     */
    public static JSONObject opengl_info() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLSurface surface = null;
        EGLContext eglContext = null;
        SurfaceTexture surfaceTexture = null;

        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // There is no early return after a failure. Later EGL calls run with the failed display
        // and log their own failures, and the JSON is still returned.
        if (dpy == EGL10.EGL_NO_DISPLAY) {
            Log.e("NewDeviceInfoHelper", "eglGetDisplay failed");
        }

        //init display
        int[] version = new int[2];
        if (!egl.eglInitialize(dpy, version)) {
            Log.e("NewDeviceInfoHelper", "eglInitialize failed");
        }

        //choose config: EGL_RENDERABLE_TYPE = EGL_OPENGL_ES2_BIT
        int[] configAttribs = {
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};

        int[] config_numReturned = new int[1];
        EGLConfig[] eglConfigs = new EGLConfig[1];
        // Only one config is requested. Success needs both a true return and at least one matching
        // config reported in config_numReturned.
        if (egl.eglChooseConfig(dpy, configAttribs, eglConfigs, eglConfigs.length, config_numReturned)
                && config_numReturned[0] > 0) {
            //create surface
            surfaceTexture = new SurfaceTexture(0);

            // The SurfaceTexture exists only to act as the native window for
            // eglCreateWindowSurface. Nothing is drawn to it.
            surface = egl.eglCreateWindowSurface(dpy, eglConfigs[0], surfaceTexture, null);
            if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
                //create context: EGL_CONTEXT_CLIENT_VERSION = 2
                int[] contextAttrs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                eglContext = egl.eglCreateContext(dpy, eglConfigs[0], egl.EGL_NO_CONTEXT, contextAttrs);
                if (eglContext == null || eglContext == egl.EGL_NO_CONTEXT) {
                    Log.e("NewDeviceInfoHelper", "eglCreateContext failed");
                }

                // The context must be current on this thread before the GLES20 calls below,
                // otherwise those calls are not answered by this context.
                if (!egl.eglMakeCurrent(dpy, surface, surface, eglContext)) {
                    Log.e("NewDeviceInfoHelper", "eglMakeCurrent failed");
                }
            } else {
                Log.e("NewDeviceInfoHelper", "eglCreateWindowSurface failed");
            }
        } else {
            Log.e("NewDeviceInfoHelper", "eglChooseConfig failed");
        }

        //get info
        JSONObject gpu_info = new JSONObject();
        try {
            gpu_info.put("gles20.vendor", GLES20.glGetString(GLES20.GL_VENDOR));
            gpu_info.put("gles20.renderer", GLES20.glGetString(GLES20.GL_RENDERER));
            gpu_info.put("gles20.version", GLES20.glGetString(GLES20.GL_VERSION));
            gpu_info.put("gles20.extensions", GLES20.glGetString(GLES20.GL_EXTENSIONS));
            gpu_info.put("egl.vendor", egl.eglQueryString(dpy, egl.EGL_VENDOR));
            gpu_info.put("egl.version", egl.eglQueryString(dpy, egl.EGL_VERSION));
            gpu_info.put("egl.extensions", egl.eglQueryString(dpy, egl.EGL_EXTENSIONS));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Context teardown runs only when a context object was returned. It unbinds the context
        // from the thread first and only then destroys the context and the surface, because an
        // object still current on a thread cannot be fully released. The SurfaceTexture and the
        // display are released after them on every path.
        if (eglContext != null) {
            egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(dpy, eglContext);
            egl.eglDestroySurface(dpy, surface);
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        egl.eglTerminate(dpy);

        return gpu_info;
    }

    /**
     * Builds the report sections in a fixed order: props, display, input, codec, battery, screen,
     * app, mem, disk, uname, keystore, sensor, gpu, followed by the DRM id, locale, time zone,
     * architecture and native checks. Everything runs inside one try, so any step that throws
     * without its own catch, such as StatFs, getCpuArchType or a short uname array, discards every
     * section gathered so far and returns null.
     */
    public static JSONObject collectInfo(Context ctx) {
        try {

            JSONObject data = new JSONObject();

            JSONObject props = new JSONObject();
            // The property list is read in this order, and each value is stored under its property
            // name by getProp.
            getProp("ro.product.brand", props);
            getProp("ro.product.model", props);
            getProp("ro.product.manufacturer", props);
            getProp("ro.product.device", props);
            getProp("ro.product.name", props);
            getProp("ro.build.version.incremental", props);
            getProp("ro.build.id", props);//buildId
            getProp("ro.build.fingerprint", props);
            getProp("ro.build.description", props);
            getProp("ro.build.type", props);
            getProp("ro.build.tags", props);
            getProp("ro.build.platform", props);
            getProp("ro.build.flavor", props);
            getProp("ro.product.board", props);
            getProp("ro.build.product", props);
            getProp("ro.hardware", props);
            getProp("ro.bootloader", props);
            getProp("ro.boot.vbmeta.digest", props);
            getProp("ro.boot.vbmeta.device_state", props);
            getProp("ro.boot.verifiedbootstate", props);
            data.put("props", props);

            // These three helpers catch their own errors and return empty containers on failure,
            // so they cannot end the report early.
            data.put("display", display_info(ctx));
            data.put("input", getInputDeviceInfo(ctx));
            data.put("codec", codec_info());

            JSONObject powerObj = new JSONObject();
            powerObj.put("cap", getBatteryCap(ctx));

            data.put("battery", powerObj);

            JSONObject screenObj = new JSONObject();

            // getRealMetrics covers the full physical display, including system bars. The "app"
            // section below uses the resource metrics, which can leave out decoration areas. For
            // instance, a 1080x2400 screen may show an app height of 2274, and the gap reflects
            // the bars.
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getRealMetrics(dm);
            screenObj.put("widthPixels", dm.widthPixels);
            screenObj.put("heightPixels", dm.heightPixels);
            screenObj.put("xdpi", dm.xdpi);
            screenObj.put("ydpi", dm.ydpi);
            screenObj.put("density", dm.density);
            screenObj.put("densityDpi", dm.densityDpi);
            screenObj.put("scaledDensity", dm.scaledDensity);

            int statusBarHeight = 0;
            // The framework dimension is looked up by name. An id of 0 means the resource is not
            // defined, and the height then stays 0.
            @SuppressLint({"DiscouragedApi", "InternalInsetResource"}) int statusBarId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarId > 0) {
                // The pixel size is converted to dp with the display density, rounded. For
                // example, 63 px at density 2.625 gives 24 dp.
                statusBarHeight = SizeUtils.px2dp(ctx.getResources().getDimensionPixelSize(statusBarId));
                Log.e("am","statusBarHeight ===> " + statusBarHeight);
            }
            screenObj.put("statusBarHeight", statusBarHeight);

            int navigationBarHeight = 0;
            @SuppressLint({"DiscouragedApi", "InternalInsetResource"}) int navigationBarId = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (navigationBarId > 0) {
                navigationBarHeight = SizeUtils.px2dp(ctx.getResources().getDimensionPixelSize(navigationBarId));
                Log.e("am","navigationBarHeight ===> " + navigationBarHeight);
            }
            screenObj.put("navigationBarHeight", navigationBarHeight);
            // The same value is written under two keys, so a consumer reading either spelling gets
            // it.
            screenObj.put("navigationbar_height", navigationBarHeight);

            data.put("screen", screenObj);

            JSONObject appObj = new JSONObject();
            int appWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            int appHeight = ctx.getResources().getDisplayMetrics().heightPixels;
            appObj.put("appWidth", appWidth);
            appObj.put("appHeight", appHeight);
            data.put("app", appObj);

            JSONObject memObj = new JSONObject();
            // Memory total comes from the native bridge rather than from getTotalMemory.
            memObj.put("totalSize", Native.getMemTotalSize());
            data.put("mem", memObj);

            JSONObject diskObj = new JSONObject();
            diskObj.put("data.totalSize", getTotalFSStatInfo("/data"));
            diskObj.put("sdcard.totalSize", getTotalFSStatInfo("/sdcard"));
            diskObj.put("system.totalSize", getTotalFSStatInfo("/system"));
            // File-system types come from native code, while the sizes come from StatFs. Sizes are
            // reported for /data, /sdcard and /system, and types for /data and the root.
            diskObj.put("data.fstype", Native.getFsType("/data"));
            diskObj.put("root.fstype", Native.getFsType("/"));
            data.put("disk", diskObj);

            JSONObject unameObj = new JSONObject();
            // The array is read as five fields in the order sysname, nodename, release, version,
            // machine. A shorter array throws ArrayIndexOutOfBoundsException and the whole report
            // becomes null.
            String[] uname = Native.uname();
            unameObj.put("sysname", uname[0]);
            unameObj.put("nodename", uname[1]);
            unameObj.put("release", uname[2]);
            unameObj.put("version", uname[3]);
            unameObj.put("machine", uname[4]);
            data.put("uname", unameObj);

            JSONObject keyStoreObj = new JSONObject();
            // These four flags only report declared system features. They do not show whether the
            // features work.
            keyStoreObj.put("support_strongbox", ctx.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore"));
            keyStoreObj.put("support_app_attest_key", ctx.getPackageManager().hasSystemFeature("android.hardware.keystore.app_attest_key"));
            keyStoreObj.put("support_hardware_keystore", ctx.getPackageManager().hasSystemFeature("android.hardware.hardware_keystore"));
            keyStoreObj.put("support_device_id_attestation", ctx.getPackageManager().hasSystemFeature("android.software.device_id_attestation"));
            // The attestation chain is requested only on API 31 and above. On older devices the
            // "certs" key is absent rather than empty.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                List<String> certs = getKeyStoreCerts(ctx);
                keyStoreObj.put("certs", certs == null ? null : new JSONArray(certs));
            }
            data.put("keystore", keyStoreObj);

            JSONObject sensor = new JSONObject();
            // The count is taken from the same array that is stored, so it reflects sensors that
            // serialized successfully, not the raw sensor list size.
            JSONArray allSensor = getSensorInfos(ctx);
            sensor.put("allSensor", allSensor);
            sensor.put("count", allSensor.length());
            data.put("sensor", sensor);
            data.put("gpu", opengl_info());

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The chain of the "AT_SB" key that getKeyStoreCerts leaves in the keystore; absent when
            // there is none.
            List<String> certificateChain = convertCertificateChainToBase64(keyStore, "AT_SB");
            data.put("certificate_chain", certificateChain == null ? null : new JSONArray(certificateChain));

            // Either a Base64 device id or an empty string when the DRM scheme is unsupported.
            // Other DRM errors are not caught in the helper and end the report.
            data.put("mediaUniqueId",getMediaUniqueId());

            // The value has the form "zone id,whole hours", for example "Asia/Shanghai,8".
            data.put("regional_time_zone",getRegionalZone());

            data.put("language_countries",getCountryStr(ctx));
            // getCpuArchType declares IOException. An unreadable or non-ELF executable therefore
            // ends the report with null.
            data.put("cpu_arch_type",getCpuArchType());


            String binderVersionStr = NativeInfo.INSTANCE.getBinderVersion();
            data.put("binderVersion", binderVersionStr);

            long dataUserAccessTime = Native.getDataUserAccessTime();
            data.put("dataUserAccessTime", dataUserAccessTime);

            int vpnUsage = Native.checkVpnUsage();
            data.put("vpnUsage", vpnUsage);
            String accessibilityEnabled = getAccessibilityEnabled(ctx);
            data.put("accessibilityEnabled", accessibilityEnabled);

            // A null array from native code becomes an empty JSON array, so the key is always
            // present.
            String[] envs = Native.getEnvironmentVariables();
            JSONArray environmentVariables = new JSONArray();
            if (envs != null) {
                for (String env : envs) {
                    environmentVariables.put(env);
                }
            }
            data.put("environmentVariables", environmentVariables);

            // The value is "1" when at least one accessibility service is enabled, otherwise "0".
            String automationSoftware = checkAutomationSoftware(ctx);
            data.put("automationSoftware", automationSoftware);

            data.put("atify", Native.getRtldDbDlactivityAddress());
            data.put("notify", Native.getRtldDbDlactivityValue());
            data.put("cba", Native.getDlStartAddress());
            ApplicationInfo applicationInfo = ctx.getApplicationInfo();
            // The dp string joins the application flags, the native dumpable status and a
            // debuggable value that is fixed at 0 here. For example, flags 2 (FLAG_DEBUGGABLE)
            // with status 1 gives "2,1,0".
            int flags = applicationInfo.flags;
            int dumpableStatus = Native.getDumpableStatus();
            int propDebuggable = 0;
            String dp = flags + "," + dumpableStatus + "," + propDebuggable;
            data.put("dp", dp);
            // The same native dumpable status is also stored as a plain number, next to the
            // separate debug status.
            data.put("dump", Native.getDumpableStatus());
            data.put("dump2", Native.getDumpableDebugStatus());
            data.put("ntn", Native.checkVpnByIoctl());

            return data;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens a MediaDrm session for the scheme UUID below, reads its device-unique-id byte
     * property, and returns it Base64-encoded without line wraps. Only UnsupportedSchemeException
     * is caught (returning ""). Other failures, such as a failed property read, go to the caller.
     * The MediaDrm is released on every path.
     */
    private static String getMediaUniqueId() {
        // Widevine UUID: edef8ba9-79d6-4ace-a3c8-27dcd51d21ed
        UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(uuid);
            byte[] deviceUniqueId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return Base64.encodeToString(deviceUniqueId,Base64.NO_WRAP);
        } catch (UnsupportedSchemeException e) {
            e.printStackTrace();
        } finally {
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }
        return "";
    }

    /**
     * Joins the primary locale's language and country with an underscore, for example "zh_CN". A
     * locale with no country gives a trailing underscore, as in "en_".
     */
    private static String getCountryStr(Context context) {
        Locale locale;
        locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return language+"_"+country;
    }
    /**
     * The raw offset in milliseconds is turned into whole hours by integer division, ignoring
     * daylight saving. For example, 28,800,000 ms gives 8, +5:30 (19,800,000 ms) gives 5, and
     * -3:30 gives -3, because Java division truncates toward zero.
     */
    private static String getRegionalZone(){
        TimeZone timeZone = TimeZone.getDefault();
        String ID = timeZone.getID();//时区
        int offsetHours = timeZone.getRawOffset() / 60 / 60 / 1000;//时区偏移（小时）
        return ID + "," + offsetHours;
    }

    /**
     * Identifies the architecture of the running process by reading the ELF header of
     * /proc/self/exe. It checks the magic bytes, picks the byte order from the data-encoding byte,
     * and reads the 16-bit e_machine field at offset 18. It returns 1 for e_machine 40, 2 for 183
     * and 0 for anything else. A short read or bad magic throws IOException.
     */
    public static int getCpuArchType() throws IOException {
        FileInputStream fileInputStream = new FileInputStream("/proc/self/exe");

        try {
            // Twenty bytes cover the 16-byte identification block plus e_type and e_machine, so a
            // file shorter than that fails the length check.
            byte[] elfHeader = new byte[20]; // ELF头部的前20字节
            if (fileInputStream.read(elfHeader) != elfHeader.length) {
                throw new IOException("Unable to read ELF header.");
            }
// 验证ELF格式
            if (elfHeader[0] != 0x7F || elfHeader[1] != 'E' || elfHeader[2] != 'L' || elfHeader[3] != 'F') {
                throw new IOException("Not an ELF file");
            }

// 确定位数和端序
            boolean is64Bit = elfHeader[4] == 2;
            ByteOrder byteOrder;
            // In the ELF identification, a data-encoding byte of 1 means little-endian. Every
            // other value is treated as big-endian here.
            if (elfHeader[5] == 1) {
                byteOrder = ByteOrder.LITTLE_ENDIAN;
            } else {
                byteOrder = ByteOrder.BIG_ENDIAN; // 默认端序
            }
            // Moving the channel also moves the stream, because a FileInputStream and its channel
            // share one file position. The next read therefore starts at e_machine.
            fileInputStream.getChannel().position(18); // e_machine 字段的位置

            byte[] typeData = new byte[2];
            fileInputStream.read(typeData);
            // The two bytes are decoded in the file's byte order. For example, bytes B7 00 in
            // little-endian order give 183, which returns 2.
            short e_machine = ByteBuffer.wrap(typeData).order(byteOrder).getShort();
            e_machine = (short) (e_machine & 0xFFFF);
            if (e_machine == 40) {
                fileInputStream.close();
                return 1; //32位
            }
            if (e_machine == 183) {
                fileInputStream.close();
                return 2;
            }
            fileInputStream.close();
            return 0;

        } finally {
            fileInputStream.close();
        }

    }

    /**
     * For every display, records its name plus each non-static field declared directly on the
     * display's runtime class whose type is a primitive, String or boxed primitive. Field values
     * are read reflectively by name. Superclass fields are not included, because getDeclaredFields
     * only lists the class itself.
     */
    public static JSONObject display_info(Context ctx) {
        DisplayManager displayManager = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        JSONObject data = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            Display[] displays = displayManager.getDisplays();
            for (Display d : displays) {
                JSONObject item = new JSONObject();
                item.putOpt("name", d.getName());

                Field[] objectFields = d.getClass().getDeclaredFields();
                for (int i = 0; i < objectFields.length; i++) {
                    Field f = objectFields[i];
                    // Static fields are skipped, so only per-display state ends up in the JSON.
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (isBasicType(t)) {
                        // Each field read is guarded on its own, so an inaccessible or
                        // unserializable field drops only itself.
                        putReflectionFieldSafely(item, d, f.getName());
                    }
                }
                arr.put(item);
            }
            data.put("displays", arr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Lists every codec, including those from ALL_CODECS that are not usable for regular playback.
     * For each codec it records the name, the canonical name on API 29 and above, and the
     * supported MIME types. A failure part-way leaves "codecs" unset but still returns the object.
     */
    public static JSONObject codec_info() {
        JSONObject data = new JSONObject();
        try {
            JSONArray arr = new JSONArray();

            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] infos = mediaCodecList.getCodecInfos();

            for (MediaCodecInfo info : infos) {
                JSONObject item = new JSONObject();
                item.put("getName", info.getName());

                // getCanonicalName exists only from Android Q, so on older devices the key is
                // simply absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    item.put("getCanonicalName", info.getCanonicalName());
                }

                String[] supportedTypes = info.getSupportedTypes();
                JSONArray typesArray = new JSONArray();
                for (String type : supportedTypes) {
                    typesArray.put(type);
                }
                item.put("getSupportedTypes", typesArray);
                arr.put(item);
            }

            data.put("codecs", arr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Applies the same reflective dump of basic-typed instance fields as display_info, here to
     * each input device.
     */
    public static JSONObject input_device_info(Context ctx) {
        InputManager inputManager = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
        JSONObject data = new JSONObject();
        try {
            JSONArray arr = new JSONArray();

            int[] id_list = inputManager.getInputDeviceIds();
            for (int id : id_list) {
                InputDevice input = inputManager.getInputDevice(id);
                // A device can disappear between listing the ids and looking each one up. A null
                // lookup is skipped instead of adding an empty entry.
                if (input == null) {
                    continue;
                }

                Field[] objectFields = input.getClass().getDeclaredFields();

                JSONObject item = new JSONObject();
                for (int i = 0; i < objectFields.length; i++) {
                    Field f = objectFields[i];
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (isBasicType(t)) {
                        putReflectionFieldSafely(item, input, f.getName());
                    }

                }
                arr.put(item);
            }

            data.put("devices", arr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads the named field through ReflectionHelper and stores it with putOpt, which skips null
     * values. Any Throwable, such as an access failure or a NaN double rejected by org.json, is
     * swallowed, so only that one field is missing.
     */
    private static void putReflectionFieldSafely(JSONObject obj, Object inst, String name) {
        try {
            Object value = ReflectionHelper.getObjectField(inst, name);
            obj.putOpt(name, value);
        } catch (Throwable e) {

        }
    }

    /**
     * Accepts Java primitives, String and the eight boxed wrappers. Any other type, including
     * arrays and enums, is not serialized, so no nested objects enter the JSON.
     */
    private static boolean isBasicType(Class<?> t) {
        return t.isPrimitive() ||
                t == String.class ||
                t == Boolean.class ||
                t == Byte.class ||
                t == Character.class ||
                t == Short.class ||
                t == Integer.class ||
                t == Long.class ||
                t == Float.class ||
                t == Double.class;
    }

    /**
     * 获取输入设备信息
     *
     * @param context Context
     * @return 输入设备信息的JSONArray
     */
    public static JSONArray getInputDeviceInfo(Context context) {
        // Each entry holds name, vendorId, productId, a sequential id, controllerNumber and
        // descriptor. The primary source is InputManager, with /proc/bus/input/devices as the
        // fallback when that produced nothing.
        JSONArray devicesArray = new JSONArray();
        try {
            // 方法1: 使用InputManager获取输入设备
            InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            if (inputManager != null) {
                int[] deviceIds = inputManager.getInputDeviceIds();
                // The reported id is a counter that increases only for devices that were found,
                // independent of the system ids. For example, system ids [3, 7, 9] with 7 missing
                // are numbered 1 and 2.
                int id = 1;
                
                for (int deviceId : deviceIds) {
                    InputDevice device = inputManager.getInputDevice(deviceId);
                    if (device != null) {
                        JSONObject deviceInfo = new JSONObject();
                        String name = device.getName();
                        deviceInfo.put("name", name);
                        
                        // 获取Vendor ID和Product ID
                        int vendorId = device.getVendorId();
                        if (vendorId == 0) {
                            vendorId = 0;
                        }
                        deviceInfo.put("vendorId", vendorId);
                        
                        int productId = device.getProductId();
                        if (productId == 0) {
                            productId = 0;
                        }
                        deviceInfo.put("productId", productId);
                        
                        // 获取设备ID（从1开始编号）
                        int deviceIdentifier = id++;
                        deviceInfo.put("id", deviceIdentifier);
                        
                        // controllerNumber is always written as 0 and is not read from the device.
                        int controller = 0;
                        deviceInfo.put("controllerNumber", controller);
                        
                        // 获取设备描述符
                        String descriptor = device.getDescriptor();
                        // When the device has no descriptor, a stable substitute is the MD5 of
                        // "name_systemId", for example of "gpio-keys_3". It stays the same while
                        // the name and system id stay the same.
                        if (descriptor == null || descriptor.isEmpty()) {
                            descriptor = MD5Utils.generateMD5(name + "_" + deviceId);
                        }
                        deviceInfo.put("descriptor", descriptor);
                        
                        devicesArray.put(deviceInfo);
                    }
                }
            }
            
            // 如果InputManager方法没有获取到设备，尝试使用/proc/bus/input/devices文件
            if (devicesArray.length() == 0) {
                try {
                    // The whole stdout is read before waitFor, so the child cannot block on a full
                    // pipe. Output that contains "Permission denied" is treated as unreadable.
                    Process process = Runtime.getRuntime().exec("cat /proc/bus/input/devices");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                    reader.close();
                    process.waitFor();
                    
                    String devicesInfo = output.toString();
                    if (!devicesInfo.isEmpty() && !devicesInfo.contains("Permission denied")) {
                        // 解析输入设备信息
                        String[] devices = devicesInfo.split("\n");
                        JSONObject currentDevice = null;
                        // Parsing treats blank lines as block separators. An "I:" line starts a
                        // new device with zeroed defaults, "N: Name=" sets the name, and "U:
                        // Uniq=" sets a non-empty descriptor. Lines before the first "I:" are
                        // ignored.
                        for (String deviceLine : devices) {
                            if (deviceLine.trim().isEmpty()) {
                                // A finished block is kept only if it got a name. Unnamed blocks
                                // are dropped, and the id numbering stays gapless because ids come
                                // from the array length.
                                if (currentDevice != null && currentDevice.has("name")) {
                                    // 如果没有设置 descriptor，使用 name 生成一个
                                    if (!currentDevice.has("descriptor") && currentDevice.has("name")) {
                                        // The substitute descriptor here is the MD5 of the name
                                        // alone, unlike the first pass, which appends the system
                                        // id.
                                        currentDevice.put("descriptor", MD5Utils.generateMD5(currentDevice.getString("name")));
                                    }
                                    devicesArray.put(currentDevice);
                                }
                                currentDevice = null;
                            } else if (deviceLine.startsWith("I:")) {
                                currentDevice = new JSONObject();
                                String info = deviceLine.substring(2).trim();
                                String[] infoParts = info.split("\\s+");
                                
                                // 基本信息初始化
                                currentDevice.put("vendorId", 0);
                                currentDevice.put("productId", 0);
                                // The id is the current array size plus one, which matches the
                                // numbering used in the first pass.
                                currentDevice.put("id", devicesArray.length() + 1);
                                currentDevice.put("controllerNumber", 0);
                                
                                // 解析设备信息
                                for (String part : infoParts) {
                                    if (part.startsWith("Vendor=")) {
                                        try {
                                            // The value is parsed as hexadecimal, so "Vendor=045e"
                                            // gives 1118. A malformed value keeps the default 0.
                                            int vendor = Integer.parseInt(part.substring(7), 16);
                                            currentDevice.put("vendorId", vendor);
                                        } catch (NumberFormatException e) {
                                            // 忽略数字转换错误
                                        }
                                    } else if (part.startsWith("Product=")) {
                                        try {
                                            int product = Integer.parseInt(part.substring(8), 16);
                                            currentDevice.put("productId", product);
                                        } catch (NumberFormatException e) {
                                            // 忽略数字转换错误
                                        }
                                    }
                                }
                            } else if (currentDevice != null) {
                                if (deviceLine.startsWith("N:")) {
                                    String nameInfo = deviceLine.substring(2).trim();
                                    if (nameInfo.startsWith("Name=")) {
                                        String name = nameInfo.substring(5);
                                        // Surrounding quotes are removed, so N: Name="gpio-keys"
                                        // stores gpio-keys.
                                        if (name.startsWith("\"") && name.endsWith("\"")) {
                                            name = name.substring(1, name.length() - 1);
                                        }
                                        currentDevice.put("name", name);
                                    }
                                } else if (deviceLine.startsWith("U:")) {
                                    String descInfo = deviceLine.substring(2).trim();
                                    if (descInfo.startsWith("Uniq=")) {
                                        String desc = descInfo.substring(5);
                                        if (!desc.isEmpty()) {
                                            currentDevice.put("descriptor", desc);
                                        }
                                    }
                                }
                            }
                        }
                        // 添加最后一个设备
                        if (currentDevice != null && currentDevice.has("name")) {
                            // 如果没有设置 descriptor，使用 name 生成一个
                            if (!currentDevice.has("descriptor") && currentDevice.has("name")) {
                                currentDevice.put("descriptor", MD5Utils.generateMD5(currentDevice.getString("name")));
                            }
                            devicesArray.put(currentDevice);
                        }
                    }
                } catch (Exception e) {
                    // A fallback failure is only logged. Whatever devices had already been added
                    // stay in the returned array.
                    Log.e("NewDeviceInfoHelper", "Error reading from /proc/bus/input/devices: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error getting input devices: " + e.getMessage());
        }
        return devicesArray;
    }

    /**
     * Calls the settings provider directly through ContentResolver.call, using method "GET_system"
     * on the system table with key accessibility_enabled, and reads the "value" string from the
     * returned Bundle. A null bundle, a null value or any exception all give "0".
     */
    private static String getAccessibilityEnabled(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse("content://settings/system");
            Bundle bundle = contentResolver.call(uri, "GET_system", "accessibility_enabled", null);
            if (bundle != null) {
                String value = bundle.getString("value");
                Log.i("NewDeviceInfoHelper", "accessibility_enabled: " + value);
                return value != null ? value : "0";
            }
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error getting accessibility_enabled", e);
        }
        return "0";
    }

    /**
     * Returns "1" if at least one accessibility service is enabled for any feedback type,
     * otherwise "0". The decision depends only on the size of the list, so a service whose details
     * fail to read still counts.
     */
    private static String checkAutomationSoftware(Context context) {
        try {
            JSONArray ja = new JSONArray();
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null) {
                List<android.accessibilityservice.AccessibilityServiceInfo> serviceInfo = accessibilityManager.getEnabledAccessibilityServiceList(android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                Log.i("NewDeviceInfoHelper", "Found " + serviceInfo.size() + " enabled accessibility services");
                
                for (android.accessibilityservice.AccessibilityServiceInfo info : serviceInfo) {
                    try {
                        // 通过info获取packageName
                        String packageName = info.getResolveInfo().serviceInfo.packageName;
                        String serviceName = info.getResolveInfo().serviceInfo.name;
                        
                        JSONObject serviceJson = new JSONObject();
                        serviceJson.put("packageName", packageName);
                        serviceJson.put("serviceName", serviceName);
                        serviceJson.put("id", info.getId());
                        serviceJson.put("capabilities", info.getCapabilities());
                        ja.put(serviceJson);
                        Log.i("NewDeviceInfoHelper", "Accessibility service found: " + packageName + "/" + serviceName);
                    } catch (Exception e) {
                        Log.e("NewDeviceInfoHelper", "Error processing accessibility service", e);
                    }
                }
                
                // 如果found，返回"1"，否则返回"0"
                if (serviceInfo.size() > 0) {
                    Log.i("NewDeviceInfoHelper", "Automation software detected: " + serviceInfo.size() + " services");
                    return "1";
                }
            }
            Log.i("NewDeviceInfoHelper", "No automation software detected");
            return "0";
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error checking automation software", e);
        }
        return "0";
    }

    // 获取系统属性(反射技术)
    public static String getSystemProperties(String prop) {
        String ret = "";
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            ret = (String) get.invoke(c, prop);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i("NewDeviceInfoHelper", "systemProperties " + ret);
        return ret;
    }

    // 检查辅助功能是否启用
    private static String checkAccessibilityEnabled(Context context) {
        try {
            int accessibilityEnabled = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED
            );
            return accessibilityEnabled == 1 ? "1" : "0";
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error checking accessibility enabled", e);
        }
        return "0";
    }

    // 获取辅助功能服务列表
    private static String getAccessibilityServiceList(Context context) {
        try {
            JSONArray ja = new JSONArray();
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null) {
                List<android.accessibilityservice.AccessibilityServiceInfo> serviceInfo = accessibilityManager.getInstalledAccessibilityServiceList();
                // 遍历已安装的服务
                for (android.accessibilityservice.AccessibilityServiceInfo info : serviceInfo) {
                    JSONObject jo = new JSONObject();
                    jo.put("ev", info.eventTypes);
                    jo.put("id", info.getId());
                    ja.put(jo);
                }
            }
            String serviceList = ja.toString();
            // 检查是否包含自动化工具特征
            String[] automationTools = {
                "xposed",
                "frida",
                "substrate",
                "cydia",
                "supersu",
                "magisk",
                "auto",
                "robot",
                "monkey",
                "appium",
                "uiautomator",
                "accessibility"
            };
            // The keywords are searched in the lowercased JSON text, so a match can come from any
            // part of a service id. Broad words such as "auto" match many ids.
            String serviceListLower = serviceList.toLowerCase();
            for (String tool : automationTools) {
                if (serviceListLower.contains(tool)) {
                    Log.i("NewDeviceInfoHelper", "Automation tool detected in accessibility services: " + tool);
                }
            }
            return serviceList;
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error getting accessibility service list", e);
        }
        return new JSONArray().toString();
    }

    // 获取ActivityManagerService类名
    private static String getActivityManagerServiceClassName() {
        try {
            // 1. 获取 ActivityManagerNative 类的 getDefault() 方法返回的 IActivityManager 对象
            Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            java.lang.reflect.Method getDefaultMethod = activityManagerNativeClass.getMethod("getDefault");
            Object iActivityManager = getDefaultMethod.invoke(null);
            // 2. 获取 IActivityManager 实现类的类名
            if (iActivityManager != null) {
                String className = iActivityManager.getClass().getName();
                Log.i("NewDeviceInfoHelper", "ActivityManager class name: " + className);
                return className;
            }
            Log.e("NewDeviceInfoHelper", "ActivityManager is null");
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error getting ActivityManager class name", e);
        }
        // 默认返回
        return "android.app.IActivityManager$Stub$Proxy";
    }

    // 获取启动模式
    private static String getStartupMode(Context context) {
        try {
            // 检查应用是否是冷启动
            JSONObject jo = new JSONObject();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // 检查进程是否在运行
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                boolean isColdStart = true;
                if (appProcesses != null) {
                    String packageName = context.getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.processName.equals(packageName)) {
                            // 进程已经在运行，可能是热启动
                            isColdStart = false;
                            break;
                        }
                    }
                }
                jo.put("cold_start", isColdStart ? 1 : 0);
            }else{
                jo.put("cold_start", 1);
            }
            return jo.toString();
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error getting startup mode", e);
        }
        return "{\"cold_start\":1}";
    }
    /**
     * Returns a constant string. Nothing is computed or read from the device.
     */
    private static String getFixedCode() {
        return "d040303f";
    }

    // 检测自动化软件
    private static String detectAutomationSoftware(Context context) {
        try {
            JSONArray ja = new JSONArray();
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null) {
                List<android.accessibilityservice.AccessibilityServiceInfo> serviceInfo = accessibilityManager.getInstalledAccessibilityServiceList();
                // 遍历已安装的服务
                for (android.accessibilityservice.AccessibilityServiceInfo info : serviceInfo) {
                    JSONObject jo = new JSONObject();
                    jo.put("ev", info.eventTypes);
                    jo.put("id", info.getId());
                    ja.put(jo);
                }
            }
            String serviceList = ja.toString();
            
            // 检查是否包含自动化软件特征
            String[] automationKeywords = {
                "zdanjian",
                "autoaction",
                "dianjiqi",
                "yichujifa",
                "clicker",
                "autoclick",
                "autojs",
                "auto_click",
                "autotool"
            };
            
            String serviceListLower = serviceList.toLowerCase();
            for (String keyword : automationKeywords) {
                if (serviceListLower.contains(keyword)) {
                    Log.i("NewDeviceInfoHelper", "Automation software detected: " + keyword);
                    return "1";
                }
            }
            Log.i("NewDeviceInfoHelper", "No automation software detected");
            return "0";
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error detecting automation software", e);
        }
        return "0";
    }

    // 获取自动化软件类型 (未检测到时为-1)
    private static String getAutomationSoftwareType(Context context) {
        try {
            JSONArray ja = new JSONArray();
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null) {
                List<android.accessibilityservice.AccessibilityServiceInfo> serviceInfo = accessibilityManager.getInstalledAccessibilityServiceList();
                // 遍历已安装的服务
                for (android.accessibilityservice.AccessibilityServiceInfo info : serviceInfo) {
                    JSONObject jo = new JSONObject();
                    jo.put("ev", info.eventTypes);
                    jo.put("id", info.getId());
                    ja.put(jo);
                }
            }
            String serviceList = ja.toString();
            
            // 检查是否包含特定的自动化软件，返回其下标
            String[] automationSoftware = {
                "zdanjian",
                "autoaction",
                "dianjiqi",
                "yichujifa",
                "clicker",
                "autoclick",
                "autojs",
                "auto_click",
                "autotool"
            };
            
            String serviceListLower = serviceList.toLowerCase();
            for (int i = 0; i < automationSoftware.length; i++) {
                if (serviceListLower.contains(automationSoftware[i])) {
                    Log.i("NewDeviceInfoHelper", "Automation software type detected: " + automationSoftware[i] + " (id: " + i + ")");
                    return String.valueOf(i);
                }
            }
            Log.i("NewDeviceInfoHelper", "No automation software type detected");
            return "-1";
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error getting automation software type", e);
        }
        return "-1";
    }

    /**
     * 获取DRM信息
     * 包含系统ID、厂商、版本、安全级别、设备唯一ID等信息
     *
     * @return DRM信息的JSONObject
     * @throws JSONException JSON异常
     */
    public static JSONObject getDrmInfo() throws JSONException {
        // Every property is read in its own try, so a failing property becomes "" while the others
        // are still collected. An unsupported scheme adds "error" and sets supportedScheme to
        // "None". Any other failure adds "error" without a supportedScheme key.
        JSONObject drmInfo = new JSONObject();
        // The scheme UUID is built from the same two longs as in getMediaUniqueId, so both methods
        // query the same DRM scheme.
        UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

        // 尝试使用Widevine DRM
        try {
            MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
            
            // 从设备上的MediaDrm获取系统ID
            try {
                // "systemId" and "securityLevel" are passed as literal property names, and vendors
                // may not support them. Their failures fall into the per-property catch.
                String systemId = mediaDrm.getPropertyString("systemId");
                drmInfo.put("systemId", systemId);
            } catch (Exception e) {
                android.util.Log.w("DrmInfo", "Failed to get systemId", e);
                drmInfo.put("systemId", "");
            }

            // 从设备上的MediaDrm获取供应商字符串
            try {
                String vendor = mediaDrm.getPropertyString(MediaDrm.PROPERTY_VENDOR);
                drmInfo.put("vendor", vendor);
            } catch (Exception e) {
                android.util.Log.w("DrmInfo", "Failed to get vendor", e);
                drmInfo.put("vendor", "");
            }

            // 从设备上的MediaDrm获取版本信息
            try {
                String version = mediaDrm.getPropertyString(MediaDrm.PROPERTY_VERSION);
                drmInfo.put("version", version);
            } catch (Exception e) {
                android.util.Log.w("DrmInfo", "Failed to get version", e);
                drmInfo.put("version", "");
            }

            // 从设备上的MediaDrm获取安全级别
            try {
                String securityLevel = mediaDrm.getPropertyString("securityLevel");
                drmInfo.put("securityLevel", securityLevel);
            } catch (Exception e) {
                android.util.Log.w("DrmInfo", "Failed to get securityLevel", e);
                drmInfo.put("securityLevel", "");
            }

            // 从设备上的MediaDrm获取设备唯一ID
            try {
                // The same NO_WRAP Base64 encoding as getMediaUniqueId is used, so the two device
                // id values can be compared as strings.
                byte[] deviceUniqueId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                String deviceUniqueIdBase64 = android.util.Base64.encodeToString(deviceUniqueId, android.util.Base64.NO_WRAP);
                drmInfo.put("deviceUniqueId", deviceUniqueIdBase64);
            } catch (Exception e) {
                android.util.Log.w("DrmInfo", "Failed to get deviceUniqueId", e);
                drmInfo.put("deviceUniqueId", "");
            }

            drmInfo.put("supportedScheme", "Widevine");
            // UUID.toString gives the canonical lowercase hyphenated form of the scheme id.
            drmInfo.put("schemeUuid", WIDEVINE_UUID.toString());

            // 释放资源
            mediaDrm.release();
            
        } catch (UnsupportedSchemeException e) {
            // 不支持Widevine
            android.util.Log.e("DrmInfo", "Widevine DRM not supported", e);
            drmInfo.put("error", "Widevine DRM not supported: " + e.getMessage());
            drmInfo.put("supportedScheme", "None");
        } catch (Exception e) {
            android.util.Log.e("DrmInfo", "Failed to get DRM info", e);
            drmInfo.put("error", "Failed to get DRM info: " + e.getMessage());
        }

        return drmInfo;
    }
}
