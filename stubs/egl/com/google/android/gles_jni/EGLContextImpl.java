/*
 * Stand-in for the device's EGL context (see EGLImpl beside it): the platform class makes a GL
 * binding that loads native code. A device without a display has no GL, so getGL gives null.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
