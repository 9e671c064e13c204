// Stand-in for the device's GPU and display under Robolectric, where no GL surface is ever made: a
// shadow of GLSurfaceView that keeps the renderer instead of starting EGL, runs queued events and
// frames on its own GL thread, and gives the surface (created, then changed to the view's size) on
// resume, and changes it to a fixed size the view asks its holder for. The GL10 it hands the
// renderer names the GPU and reads back the frame buffer; the EGL stand-in
// (javax/microedition/khronos/egl/EGLContext) gives it as the GL thread's current context.
package com.ralrovan.nuogameentry.robolectric;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGameSurfaceView extends ShadowSurfaceView
{
	public static final String GPU_RENDERER = "Robolectric GL stand-in";
	private static final long FRAME_MILLIS = 16;
	/** A cleared, opaque surface: black, as GL's RGBA bytes read into an int on a little-endian device. */
	private static final int CLEARED = 0xFF000000;

	private static final List<ShadowGameSurfaceView> sLive = new ArrayList<>();

	@RealObject private GLSurfaceView mView;
	private GLSurfaceView.Renderer mRenderer;
	private final LinkedBlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<>();
	private volatile boolean mResumed;
	private volatile boolean mSurfaceReady;
	private volatile boolean mRunning;
	private Thread mThread;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	/** The frame buffer's size. The engine stand-in draws nothing, so every pixel stays CLEARED. */
	private int mFrameWidth;
	private int mFrameHeight;

	/** The surface's holder: a fixed size other than the surface's changes the surface to it. */
	private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder()
	{
		@Override
		public void setFixedSize(int width, int height)
		{
			if (width != mSurfaceWidth || height != mSurfaceHeight)
				changeSurface(width, height);
		}
	};

	/** The GL the renderer draws with: it names the GPU and reads back the frame buffer. */
	private final GL10 mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glReadPixels"))
					readPixels((int) args[0], (int) args[1], (int) args[2], (int) args[3], (IntBuffer) args[6]);
				return method.getName().equals("glGetString") ? GPU_RENDERER : null;
			});

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		mRenderer = renderer;
		mRunning = true;
		mThread = new Thread(this::loop, "GLThread-standin");
		mThread.setDaemon(true);
		synchronized (sLive) { sLive.add(this); }
		mThread.start();
	}

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return mHolder;
	}

	@Implementation
	protected void queueEvent(Runnable event)
	{
		mEvents.add(event);
	}

	@Implementation
	protected void onResume()
	{
		mResumed = true;
		if (!mSurfaceReady)
		{
			DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
			final int width = (mView.getWidth() > 0) ? mView.getWidth() : metrics.widthPixels;
			final int height = (mView.getHeight() > 0) ? mView.getHeight() : metrics.heightPixels;
			mSurfaceWidth = width;
			mSurfaceHeight = height;
			mEvents.add(() -> {
				mRenderer.onSurfaceCreated(mGL, null);
				surfaceChanged(width, height);
				mSurfaceReady = true;
			});
		}
	}

	@Implementation
	protected void onPause()
	{
		mResumed = false;
	}

	@Implementation
	protected void onDetachedFromWindow()
	{
		stop();
	}

	/** Gives a later surface change, as a rotation or a resize would. */
	public void changeSurface(int width, int height)
	{
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		mEvents.add(() -> surfaceChanged(width, height));
	}

	private void surfaceChanged(int width, int height)
	{
		mFrameWidth = width;
		mFrameHeight = height;
		mRenderer.onSurfaceChanged(mGL, width, height);
	}

	/** Puts the asked rectangle of the frame buffer, row by row from the bottom; outside it, 0. */
	private void readPixels(int x, int y, int width, int height, IntBuffer pixels)
	{
		for (int row = y; row < y + height; row++)
			for (int column = x; column < x + width; column++)
				pixels.put((row < mFrameHeight && column < mFrameWidth) ? CLEARED : 0);
	}

	private void stop()
	{
		mRunning = false;
		synchronized (sLive) { sLive.remove(this); }
	}

	private void loop()
	{
		EGLContext.makeCurrent(mGL);
		try
		{
			while (mRunning)
			{
				Runnable event = mEvents.poll(FRAME_MILLIS, TimeUnit.MILLISECONDS);
				if (!mRunning)
					break;
				if (event != null)
					event.run();
				else if (mResumed && mSurfaceReady)
					mRenderer.onDrawFrame(mGL);
			}
		}
		catch (InterruptedException ignored)
		{
		}
	}

	/** Stops every GL thread, so no frame of one test reaches the next (GameShadows calls it). */
	public static void reset()
	{
		List<ShadowGameSurfaceView> live;
		synchronized (sLive) { live = new ArrayList<>(sLive); }
		for (ShadowGameSurfaceView shadow : live)
		{
			shadow.stop();
			try { shadow.mThread.join(1000); } catch (InterruptedException ignored) { }
		}
	}
}
