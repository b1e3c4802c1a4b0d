/*
 * Stand-in for me.weishu.reflection.Reflection (the "FreeReflection" library), which no registry
 * here serves. Its one member that the engine calls, unseal, lifts the hidden-API limits for this
 * app; here it hands that job on to HiddenApiBypass.
 */
package me.weishu.reflection;

import android.content.Context;
import android.os.Build;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

public class Reflection {

    /** 0 when the limits are lifted (or absent, below Android 9), -1 when that failed. */
    public static int unseal(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        return HiddenApiBypass.addHiddenApiExemptions("L") ? 0 : -1;
    }
}
