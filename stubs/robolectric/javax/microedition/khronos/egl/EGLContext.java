// Stand-in for the device's EGL under Robolectric (test scope): the platform's EGLContext.getEGL()
// binds libEGL natives that can't link here. Robolectric leaves javax outside its sandbox, so this
// class, first on the test class path, takes the platform's place. The GPU stand-in
// (ShadowGameSurfaceView) makes its GL current on its GL thread; this EGL10's current context there
// gives that GL.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext
{
	private static final ThreadLocal<EGLContext> sCurrent = new ThreadLocal<>();

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
			(proxy, method, args) -> {
				if (method.getName().equals("eglGetCurrentContext"))
					return sCurrent.get();
				throw new UnsupportedOperationException(method.getName());
			});

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}

	/** The GPU stand-in's GL becomes the calling thread's current context. */
	public static void makeCurrent(GL10 gl)
	{
		sCurrent.set(new EGLContext()
		{
			@Override
			public GL getGL()
			{
				return gl;
			}
		});
	}

	public abstract GL getGL();
}
