/*
 * Hosts the native game in a GLES 2.0 GLSurfaceView and drives it from the GL thread through
 * NuoApplicationJNI. The constructor chooses an EGL config by colour format, then installs a
 * Renderer. That Renderer moves through UpdateState: the first surface change starts the game and
 * enters UPDATE, and every later change is a resize. onPause and onResume queue events to the GL
 * thread that move the state to IDLE and back through RESUME, and onDrawFrame steps the game only
 * while in UPDATE. A suspend posts back to the main thread to pause the surface afterwards, and a
 * frame can also be copied into a Bitmap on request.
 */
package com.ralrovan.nuogameentry;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ralrovan.nuogameentry.Services.NuoServices;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class NuoView extends GLSurfaceView
{
    private static final boolean LOG_ENABLED = false;
    private static final boolean LOG_ENABLED_LIFECYCLE = true;

    /**
     * Defaults for the one-argument constructor: opaque, 16-bit depth, no stencil.
     */
    private static final int VIEW_DEPTH_BITS = 16;
    private static final int VIEW_STENCIL_BITS = 0;
    private static final boolean VIEW_TRANSLUCENT = false;

    //// supported depth buffer sizes
    private final static int  DEPTH_BUFFER_16_BIT = 16;
    private final static int  DEPTH_BUFFER_24_BIT = 24;

    /**
     * Stays 0 until scaleContent reads it from native code; a value of 1 means no resizing. The
     * display size is recorded only at game startup.
     */
    public float mContentScale  = 0.0f;
    public int   mDisplayWidth  = 0;
    public int   mDisplayHeight = 0;

    /**
     * Scaled surface size, left at 0 unless scaleContent applies a scale other than 0 or 1.
     */
    private int  mWidth  = 0;
    private int  mHeight = 0;

    public Bitmap mCurrentBitmap = null;
    /**
     * Checked on the GL thread after each update step. readPixelsFromGLSurface clears it, so each
     * request captures one frame.
     */
    private boolean  mbShouldReadPixels = false;

    private Renderer  mRenderer = null;

    private final NuoActivityGame mActivity;

    public NuoView(NuoActivityGame activity) {
        this(activity, VIEW_TRANSLUCENT, VIEW_DEPTH_BITS, VIEW_STENCIL_BITS);
    }

    public NuoView(NuoActivityGame activity, boolean translucent, int depth, int stencil)
    {
        super (activity.getApplication());
        NuoLog.logFunctionName("");

        mActivity = activity;
        init(translucent, depth, stencil);
    }

    private static void checkEglError(String prompt, EGL10 egl)
    {
    }

    private void init(boolean translucent, int depth, int stencil)
    {
        NuoLog.logFunctionName("");

        // Asks GLSurfaceView to keep the EGL context across pauses. onPause and onResume request
        // this again.
        setPreserveEGLContextOnPause (true);

        if (translucent)  /// by default, surface format is opaque
        {
            getHolder().setFormat (PixelFormat.TRANSLUCENT);
        }

        //// GLES 2.0
        setEGLContextClientVersion (2);  // need to run before setRenderer

        // The EGLConfigChooser must be set before the renderer.
        String hardwareName = NuoHelpers.getHardwareName();
        String[] rgb888Forced = {"SHIELD Tablet", "Nexus 9"};
        boolean forceRGB888 = false;
        // If the hardware name fully matches one of the listed names, the opaque format becomes
        // RGB-888 instead of RGB-565.
        for (int i = 0; i < rgb888Forced.length; i++)
        {
            if (hardwareName.matches(rgb888Forced[i]))
            {   /// "SHIELD Tablet" or "Nexus 9"
                forceRGB888 = true;
                NuoLog.log("Forcing RGB888: " + rgb888Forced[i]);
                break;
            }
        }

        // The chooser needs exact colour sizes but only a minimum depth and stencil. For example,
        // the default opaque view asks for exactly 5/6/5/0 with at least 16 depth bits.
        setEGLConfigChooser (translucent ? new ComponentSizeChooser (8, 8, 8, 8, depth, stencil)       // RGBA-8888
                : forceRGB888 ? new ComponentSizeChooser (8, 8, 8, 0, depth, stencil)          // RGB-888
                : new ComponentSizeChooser (5, 6, 5, 0, depth, stencil));      // RGB-565

        mRenderer = new Renderer();
        setRenderer (mRenderer);
    }

    /**
     * Runs on the GL thread right after a step, while the game's context is current. Example: with
     * a 1920x1080 display and scale 0.5, scaleContent set 960x540, so 960x540 pixels are read.
     * With scale 1, the display size is used.
     */
    private void readPixelsFromGLSurface()
    {
        mbShouldReadPixels = false;

        // Initialize buffers
        int tempWidth = (mContentScale == 1.0f || mWidth == 0 ? mDisplayWidth : mWidth);
        int tempHeight = (mContentScale == 1.0f || mHeight == 0 ? mDisplayHeight : mHeight);
        int bitmapBuffer[] = new int[tempWidth * tempHeight];
        int bitmapSource[] = new int[tempWidth * tempHeight];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try
        {
            // Get gl from libEGL.so
            EGL10 egl = (EGL10) EGLContext.getEGL();
            GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

            // Read pixel data from GPU
            gl.glReadPixels(0, 0, tempWidth, tempHeight,
                    GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;

            // Flip vertically and swap red and blue channels
            for (int i = 0; i < tempHeight; i++)
            {
                offset1 = i * tempWidth;
                // GL rows start at the bottom, so row i is written to row height-1-i. With height
                // 4, row 0 becomes row 3.
                offset2 = (tempHeight - i - 1) * tempWidth;

                for (int j = 0; j < tempWidth; j++)
                {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    // Swaps the lowest and third bytes and keeps the other two, turning 0xAABBGGRR
                    // into 0xAARRGGBB for ARGB_8888.
                    int blue  = (texturePixel >> 16) & 0xFF;
                    int red   = (texturePixel << 16) & 0x00FF0000;
                    int pixel = (texturePixel & 0xFF00FF00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
           Log.e("NUO", "gl.readPixels Exception: " + e);
        }

        setCurrentBitmap(Bitmap.createBitmap(bitmapSource, tempWidth, tempHeight, Bitmap.Config.ARGB_8888));
    }

    public Bitmap getCurrentBitmap()
    {
        return mCurrentBitmap;
    }

    public boolean isInitialized()
    {
        return mRenderer.isInitialized();
    }

    public boolean isSuspended()
    {
        return mRenderer.isSuspended();
    }

    /**
     * Shutdown happens on the GL thread; see queueShutdown.
     */
    public void onDestroy()
    {
        NuoLog.logFunctionName("");

        mRenderer.queueShutdown();
    }

    /**
     * GLSurfaceView's own pause is not called here. The renderer runs the native suspend first,
     * then posts that pause back to the main thread.
     */
    @Override
    public void onPause()
    {
        NuoLog.logFunctionName("");

        setPreserveEGLContextOnPause (true);
        mRenderer.queueSuspend();
    }

    @Override
    public void onResume()
    {
        NuoLog.logFunctionName("");

        setPreserveEGLContextOnPause (true);
        // The resume event is queued before the base onResume restarts rendering, so it is waiting
        // when the GL thread runs again.
        mRenderer.queueResume();

        super.onResume();
    }

    /**
     * Overridden with an empty body so the base class version does not run.
     */
    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        // Intentionally empty
    }

    public void setCurrentBitmap(Bitmap bitmap)
    {
        mCurrentBitmap = bitmap;
    }

    /**
     * Makes the next suspend and resume skip the native suspend and resume.
     */
    public void setIgnoreSuspendOnce()
    {
        mRenderer.setIgnoreSuspendOnce();
    }

    public void setShouldReadPixels(boolean shouldReadPixels)
    {
        mbShouldReadPixels = shouldReadPixels;
    }

    /**
     * Asks EGL for every config with at least 4 bits per colour that can render ES 2.0. It then
     * picks the first one whose colour sizes equal the requested ones exactly.
     */
    private static class ComponentSizeChooser implements GLSurfaceView.EGLConfigChooser
    {
        private static final int EGL_RENDERABLE_TYPE = 0x3040;
        private static final int EGL_OPENGL_ES2_BIT = 4;

        private static int[] configSpec =
        {
                EGL10.EGL_RED_SIZE,       4,
                EGL10.EGL_GREEN_SIZE,     4,
                EGL10.EGL_BLUE_SIZE,      4,
                EGL_RENDERABLE_TYPE,      EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        /**
         * Output buffer reused for every attribute query.
         */
        private int attrValue[] = new int[1];
        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;

        public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {

            this.redSize = redSize;
            this.greenSize = greenSize;
            this.blueSize = blueSize;
            this.alphaSize = alphaSize;
            this.depthSize = depthSize;
            this.stencilSize = stencilSize;
        }

        /**
         * Returns iDefaultVal when the query fails; every caller here passes 0.
         */
        private int getConfigAttrib (EGL10 egl, EGLDisplay display, EGLConfig config, int specAttrib, int iDefaultVal)
        {
            if (egl.eglGetConfigAttrib (display, config, specAttrib, attrValue))
                return attrValue[0];

            return iDefaultVal;
        }

        /**
         * Returns null when no config matches. Example: for a 5/6/5/0 request with 16 depth bits,
         * an 8/8/8/8 config with 24 depth bits is skipped. A 5/6/5/0 config with 24 depth bits is
         * accepted, since depth only has to be at least 16.
         */
        public EGLConfig findMatchingConfig (EGL10 egl, EGLDisplay display, EGLConfig[] nativeList)
        {
            int componentDepth = 0;
            int componentStencil = 0;
            int componentRed = 0;
            int componentGreen = 0;
            int componentBlue = 0;
            int componentAlpha = 0;

            /// check if requested d24 depth format is available and fall back to d16
            if(depthSize == DEPTH_BUFFER_24_BIT)
            {
                boolean is24BitSupported = false;
                for (EGLConfig config : nativeList)
                {
                    componentDepth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                    if (componentDepth == DEPTH_BUFFER_24_BIT)
                    {
                        is24BitSupported = true;
                        break;
                    }
                }

                if (!is24BitSupported)
                {
                    NuoLog.log ("Depth buffer format D24 is not supported, falling back to D16");
                    // Changes the field itself, so later calls on this chooser also ask for 16
                    // bits.
                    depthSize = DEPTH_BUFFER_16_BIT;
                }

            }

            for (EGLConfig config : nativeList)
            {
                componentDepth = getConfigAttrib (egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                componentStencil = getConfigAttrib (egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                // Interested in stencil bits
                if (componentDepth >= depthSize  && componentStencil >= stencilSize)
                {
                    componentRed = getConfigAttrib (egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    componentGreen = getConfigAttrib (egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    componentBlue = getConfigAttrib (egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    componentAlpha = getConfigAttrib (egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if (componentRed == redSize && componentGreen == greenSize && componentBlue == blueSize && componentAlpha == alphaSize)
                        return config;
                }
            }

            return null;
        }

        @Override
        public EGLConfig chooseConfig (EGL10 egl, EGLDisplay display)
        {
            // Get the number of configs first.
            int[] numConfig = new int[1];
            // The first call passes no array and only counts matches; the second call fills an
            // array of that size.
            egl.eglChooseConfig (display, configSpec, null, 0, numConfig);
            if (numConfig[0] <= 0)
                throw new IllegalArgumentException ("No configs match configSpec");

            // Get all possible configs and pick the ones that matches.
            EGLConfig[] nativeConfigs = new EGLConfig[numConfig[0]];
            egl.eglChooseConfig (display, configSpec, nativeConfigs, numConfig[0], numConfig);


            return findMatchingConfig (egl, display, nativeConfigs);
        }
    }

    // current state machine
    // uninitialized -> update
    // idle -> resume
    // resume -> update
    // update -> suspend
    // suspend -> idle

    public enum UpdateState
    {
        STATE_UNINITIALIZED,  /// game is not initialized yet
        STATE_IDLE,           /// game is initialized but not running
        STATE_SUSPEND,        /// irregular step between update and idle stages
        STATE_UPDATE,         /// game is running with app in foreground
        STATE_RESUME,         /// irregular step between idle and update stages
    }

    /**
     * Its methods run on the GL thread, except the queue methods, which run on the caller's thread
     * and hand their work over through queueEvent.
     */
    public class Renderer implements GLSurfaceView.Renderer
    {
        private UpdateState mInternalState;
        private boolean     mIgnoreSuspendOnce;
        /**
         * True from queueResume until its event runs on the GL thread. While it is set, the pause
         * posted by a suspend is skipped.
         */
        private volatile boolean mResumeQueued;

        Renderer()
        {
            NuoLog.logFunctionName("");

            mInternalState = UpdateState.STATE_UNINITIALIZED;
            mIgnoreSuspendOnce = false;
        }

        /**
         * Only UPDATE, RESUME and SUSPEND do anything, and each does nothing until the game is
         * initialized.
         */
        void executeState(UpdateState state)
        {
            switch (state)
            {
                case STATE_UPDATE:
                {
                    if(isInitialized() == true)
                    {
                        // When native code asks to leave its main loop, the activity is finished
                        // instead of stepping. The hasFinished check stops Finish from repeating
                        // once that reports true.
                        if(mActivity.hasFinished() == false && NuoApplicationJNI.shouldExitMainLoop() == true)
                        {
                            mActivity.Finish (NuoActivityGame.RESULT_CLOSED);
                        }
                        else
                        {
                            /// send accelerometer data before the frame is updated
                            NuoAccelerometerManager.sendData ();

                            NuoServices.preStep ();

                            NuoApplicationJNI.step();

                            NuoServices.postStep ();
                        }
                    }
                }
                break;

                case STATE_RESUME:
                {
                    if(isInitialized() == true)
                    {
                        NuoLog.logFunctionName("RenderEvent - Resume - Pre");
                        // If the suspend was skipped, the resume is skipped too: audio is unmuted
                        // and the flag is cleared, so the next pair runs normally.
                        if(mIgnoreSuspendOnce == true)
                        {
                            NuoLog.logFunctionName("RenderEvent - Resume - Skipping");
                            NuoApplicationJNI.muteAudio (false);
                            mIgnoreSuspendOnce = false;
                        }
                        else
                        {
                            NuoMemory.printInfo ("Resume - pre");
                            NuoApplicationJNI.resume();
                            NuoMemory.printInfo ("Resume - post");
                        }
                        NuoLog.logFunctionName("RenderEvent - Resume - Post");
                    }
                }
                break;

                case STATE_SUSPEND:
                {
                    if(isInitialized() == true)
                    {
                        NuoLog.logFunctionName("RenderEvent - Suspend - Pre");
                        if(mIgnoreSuspendOnce == true)
                        {
                            NuoLog.logFunctionName("RenderEvent - Suspend - Skipping");
                        }
                        else
                        {
                            // The native suspend does not run while the activity is being
                            // recreated or when native code is exiting.
                            if(mActivity.isRecreating() == false && NuoApplicationJNI.shouldExitMainLoop() == false)
                            {
                                NuoMemory.printInfo ("Suspend - pre");
                                NuoApplicationJNI.suspend();
                                NuoMemory.printInfo ("Suspend - post");
                            }
                        }

                        // Set before posting so the posted check sees IDLE. If a resume changes
                        // the state first, or is queued before the check, the pause is skipped.
                        mInternalState = UpdateState.STATE_IDLE;

                        // Posted to the main thread, where NuoView.onPause was called, to run the
                        // GLSurfaceView pause held back there.
                        Handler handler = new Handler (Looper.getMainLooper ());
                        handler.post (new Runnable ()
                        {
                            public void run ()
                            {
                                if(mInternalState == UpdateState.STATE_IDLE && !mResumeQueued)
                                {
                                    NuoLog.logFunctionName("RenderEvent - Suspend - Post back to main");
                                    // Calls GLSurfaceView's onPause directly, bypassing NuoView's
                                    // override, which would queue yet another suspend.
                                    NuoView.super.onPause();
                                }
                            }
                        });

                        NuoLog.logFunctionName("RenderEvent - Suspend - Post");
                    }
                }
                break;
            }
        }

        public boolean isInitialized()
        {
            return (mInternalState != UpdateState.STATE_UNINITIALIZED);
        }

        public boolean isSuspended()
        {
            return (mInternalState != UpdateState.STATE_UPDATE);
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            // A pending resume runs first and then falls into UPDATE, so a resumed game steps in
            // the same frame.
            if(mInternalState == UpdateState.STATE_RESUME)
            {
                executeState(UpdateState.STATE_RESUME);
                mInternalState = UpdateState.STATE_UPDATE;
            }

            if(mInternalState == UpdateState.STATE_UPDATE)
            {
                executeState(UpdateState.STATE_UPDATE);
                if(mbShouldReadPixels == true)
                {
                    readPixelsFromGLSurface();
                }
            }

            return;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h)
        {
            Log.v("NUO", "NuoView Surface Change:" + w + "," + h);

            // Only the first change after a start or restart calls startup. Later changes, such as
            // those caused by setFixedSize or rotation, call resize, and mDisplayWidth/Height keep
            // the startup size.
            if (isInitialized())
            {
                NuoLog.logFunctionName("resize");

                NuoApplicationJNI.resize(w, h);
            }
            else
            {
                NuoLog.logFunctionName("init");

                NuoApplicationJNI.startup(w, h);

                // Set before onGameInitialized, so isInitialized already reports true to that
                // callback.
                mInternalState = UpdateState.STATE_UPDATE;

                /// tell app that game has started
                mActivity.onGameInitialized();

                mDisplayWidth = w;
                mDisplayHeight = h;
            }

            scaleContent();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            NuoLog.logFunctionName("");

            // Save the GL_RENDERER string for later.
            NuoHelpers.mDeviceGpuRenderer = gl.glGetString(GL10.GL_RENDERER);
        }

        public void queueResume()
        {
            NuoLog.logFunctionName("");

            // Nothing to resume before the game starts. Otherwise the GL thread decides, after any
            // suspend queued before this resume; until then the posted pause is skipped.
            if (mInternalState == UpdateState.STATE_UNINITIALIZED)
                return;

            // Set on the calling thread before queueing, so a pause already posted by a suspend
            // sees it and is skipped.
            mResumeQueued = true;
            queueEvent (new Runnable ()
            {
                public void run ()
                {
                    mResumeQueued = false;
                    // The state may have changed before this ran on the render thread.
                    if(mInternalState == UpdateState.STATE_IDLE)
                    {
                        mInternalState = UpdateState.STATE_RESUME;
                    }
                }
            });
        }

        /**
         * In the queued event, a recreating activity gets a native shutdown and a reset to
         * UNINITIALIZED, so the next surface change runs startup again. The event then calls
         * notifyAll on the activity to wake any thread waiting on its monitor. Otherwise the
         * process exits.
         */
        public void queueShutdown()
        {
            NuoLog.logFunctionName("");

            if (isInitialized() == false)
                return;

            queueEvent(new Runnable()
            {
                public void run()
                {
                    if(isInitialized())
                    {
                        if(mActivity.isRecreating() == true)
                        {
                            NuoApplicationJNI.shutdown();
                            mInternalState = UpdateState.STATE_UNINITIALIZED;

                            synchronized (mActivity)
                            {
                                mActivity.notifyAll();
                            }
                        }
                        else
                        {
                            // Not recreating: terminate the process.
                            System.exit(0);
                        }
                    }
                }
            });
        }

        /**
         * Ignored unless the game is updating. executeState already sets IDLE, and the event sets
         * it again afterwards.
         */
        public void queueSuspend()
        {
            NuoLog.logFunctionName("");

            if(mInternalState != UpdateState.STATE_UPDATE)
            {
                return;
            }

            queueEvent(new Runnable()
            {
                public void run()
                {
                    // The state may have changed before this ran on the render thread.
                    if (mInternalState == UpdateState.STATE_UPDATE)
                    {
                        executeState(UpdateState.STATE_SUSPEND);
                        mInternalState = UpdateState.STATE_IDLE;
                    }
                }
            });
        }

        /**
         * Called on the GL thread from onSurfaceChanged. The scale is read from native code, and
         * the surface resize is posted to the main thread. Example: 1280x720 at scale 0.75 gives a
         * fixed size of 960x540.
         */
        public void scaleContent()
        {
            NuoLog.logFunctionName("");

            mContentScale = NuoApplicationJNI.getContentScale();

            Log.v("NUO", "NuoView ContentScale: " + mContentScale);

            // Resize the surface on the UI thread
            Looper looper = mActivity.getMainLooper();
            // If the main thread is no longer alive, the resize is not posted and the size is left
            // unchanged.
            if(!looper.getThread().isAlive())
            {
                Log.w("NUO", "NuoView:scaleContent: activity thread is not active, aborting content scaling");
                return;
            }

            Handler handler = new Handler(looper);
            /// setting 0 ms just schedules immediate execution
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if(mContentScale == 0.0f)
                        {
                            Log.w("NUO", "NuoView:scaleContent: scale uninitialized, aborting");
                        }
                        else if(mContentScale == 1.0f)
                        {
                            Log.v("NUO", "NuoView:scaleContent: No need for content scaling");
                        }
                        else
                        {
                            mWidth  = (int)(mDisplayWidth * mContentScale);
                            mHeight = (int)(mDisplayHeight * mContentScale);

                            getHolder().setFixedSize(mWidth, mHeight);
                            Log.v("NUO", "NuoView: scaleContent: new dimensions: " + mWidth + ", " + mHeight);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("NUO", "NuoView:scaleContent: NuoApplicationJNI not initialized");
                    }
                }
            }, 0);
        }

        /**
         * Consumed by the next resume; see executeState.
         */
        public void setIgnoreSuspendOnce()
        {
            NuoLog.logFunctionName("");

            mIgnoreSuspendOnce = true;
        }
    }
}
