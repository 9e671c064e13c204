// Stand-in for the platform's EGL context under Robolectric (test scope): EGL10's constants
// (EGL_NO_CONTEXT) construct it when the EGL stand-in (javax/microedition/khronos/egl/EGLContext) is
// made. The platform's binds GL natives in its constructor, which can't link here; this one holds no GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	public EGLContextImpl(long ctx)
	{
	}

	@Override
	public GL getGL()
	{
		return null;
	}
}
