/*
 * Stand-in for the device's EGL context handle. The GPU is not rebuilt: unlike the device's
 * class this builds no native GL, so EGL10.EGL_NO_CONTEXT can be made on a machine without one.
 * It comes ahead of android-all on the test and example class path only.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
    long mEGLContext;

    public EGLContextImpl(long ctx)
    {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL()
    {
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(mEGLContext);
    }
}
