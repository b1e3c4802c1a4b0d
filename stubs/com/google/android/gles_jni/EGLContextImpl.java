/*
 * Stand-in for the platform's EGL context class on the JVM host, beside the EGLImpl stand-in:
 * the platform's one creates a GL binding whose native code does not exist here. A context of
 * this stand-in has no GL. On a device the platform's own class is loaded first.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
