/*
 * Reads the charger connection from the sticky battery-changed broadcast, either as a PlugType or
 * as the raw extra, and logs it. Each call queries the broadcast again, so no state is kept
 * between calls.
 */
package com.galnolix.reportinfo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryUtils {
    private static final String TAG = "BatteryUtils";

    public enum PlugType {
        NONE,
        AC,
        USB,
        WIRELESS,
        UNKNOWN
    }

    public static PlugType getPlugType(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the last sticky broadcast, or null if
        // none exists yet.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            Log.w(TAG, "batteryStatus is null");
            return PlugType.UNKNOWN;
        }
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // 0, 1, 2 and 4 map to NONE, AC, USB and WIRELESS; a missing extra (-1), 3 or any other
        // value gives UNKNOWN.
        switch (plugged) {
            case 0:
                return PlugType.NONE;
            case BatteryManager.BATTERY_PLUGGED_AC:
                return PlugType.AC;
            case BatteryManager.BATTERY_PLUGGED_USB:
                return PlugType.USB;
            case 3:
            default:
                return PlugType.UNKNOWN;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return PlugType.WIRELESS;
        }
    }

    public static int getRawPluggedValue(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            // -1 covers both a missing broadcast and a missing extra, so callers cannot tell them
            // apart.
            return -1;
        }
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    }

    public static void logPlugStatus(Context context) {
        PlugType type = getPlugType(context);
        Log.i(TAG, "当前充电类型: " + type.name());
    }
}
