// Stand-in for the device's GPU and display under Robolectric, where no GL surface is ever made: a
// shadow of GLSurfaceView that keeps the renderer instead of starting EGL, runs queued events and
// frames on its own GL thread, and gives the surface (created, then changed to the view's size) on
// resume, and changes it to a fixed size the view asks its holder for. The GL10 it hands the
// renderer names the GPU.
package com.ralrovan.nuogameentry.robolectric;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

	/** The GL the renderer draws with: it names the GPU, the one call made on it. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") ? GPU_RENDERER : null);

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
				mRenderer.onSurfaceCreated(GL, null);
				mRenderer.onSurfaceChanged(GL, width, height);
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
		mEvents.add(() -> mRenderer.onSurfaceChanged(GL, width, height));
	}

	private void stop()
	{
		mRunning = false;
		synchronized (sLive) { sLive.remove(this); }
	}

	private void loop()
	{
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
					drawFrame();
			}
		}
		catch (InterruptedException ignored)
		{
		}
	}

	/**
	 * A frame read back through EGLContext.getEGL() can't link here: Robolectric keeps javax's EGL
	 * outside its sandbox, so the platform's libEGL binding fails. That frame is lost, as on a
	 * device whose EGL fails, and the thread goes on.
	 */
	private void drawFrame()
	{
		try
		{
			mRenderer.onDrawFrame(GL);
		}
		catch (LinkageError e)
		{
			Log.e("GLThread-standin", "frame lost: " + e);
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
