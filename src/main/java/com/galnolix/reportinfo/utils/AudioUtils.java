/*
 * Logs each microphone reported by AudioManager: its id and type, and, through reflective calls,
 * its location, directionality and sound pressure limits. Nothing is returned; every outcome,
 * including an absent audio service or no microphones, ends in a log line or a silent return.
 */
package com.galnolix.reportinfo.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MicrophoneInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class AudioUtils {
    private static final String TAG = "AudioUtils";

    public static void getMicrophoneInfo(Context context) throws Exception {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            List<MicrophoneInfo> microphones = null;
            // getMicrophones exists from API 28, so on older releases the method returns without
            // logging anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    microphones = audioManager.getMicrophones();
                } catch (IOException e) {
                    Log.e(TAG, "" + e);
                }
                if (microphones == null || microphones.isEmpty()) {
                    Log.w(TAG, "设备上没有可用的麦克风");
                    return;
                }
                for (MicrophoneInfo micInfo : microphones) {
                    Log.i(TAG, "Microphone Info: " + micInfo.toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        int id = micInfo.getId();
                        int type = micInfo.getType();
                        Log.i(TAG, "Microphone ID: " + id);
                        Log.i(TAG, "Microphone Type: " + type);
                        // These getters are reached by name through ReflectionHelper.invokeMethod;
                        // whatever it returns is concatenated into the log as is.
                        Log.i(TAG, "Microphone getLocation: " + ReflectionHelper.invokeMethod(micInfo, "getLocation"));
                        Log.i(TAG, "Microphone getDirectionality: " + ReflectionHelper.invokeMethod(micInfo, "getDirectionality"));
                        Log.i(TAG, "Microphone getMinSpl: " + ReflectionHelper.invokeMethod(micInfo, "getMinSpl"));
                        Log.i(TAG, "Microphone getMaxSpl: " + ReflectionHelper.invokeMethod(micInfo, "getMaxSpl"));
                    }
                }
                return;
            }
            return;
        }
        Log.e(TAG, "无法获取 AudioManager 实例");
    }
}
