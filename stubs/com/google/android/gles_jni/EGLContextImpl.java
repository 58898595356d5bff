/*
 * Stand-in for the device's EGL context, beside EGLImpl (see there): EGL10's constants are
 * EGLContextImpl objects, and Android's makes a GLImpl, which needs the device's native library.
 * This one has no GL: GLSurfaceView hands the renderer a null GL10, and GL calls stay Robolectric's.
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
