/*
 * Runs the game as an Android activity. onCreate builds a frame that holds the native render view
 * with a startup screen on top, starts the helper modules (billing, auth, notifications, Google
 * Play and others) and creates a partial wake lock. Touch, mouse, key, gamepad hat and joystick
 * axis input become calls on NuoApplicationJNI, and touch first passes through a gesture detector
 * so a double tap can be flagged. Lifecycle callbacks are passed to those modules and to
 * registered INuoLifecycleListener objects: create, start, resume and restart go in registration
 * order, while pause, stop and destroy go in reverse order.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import com.ralrovan.nuogameentry.Auth.NuoAuthApi;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Licensing.Checker;
import com.ralrovan.nuogameentry.PushNotifications.NotificationService;
import com.ralrovan.nuogameentry.Services.NuoServices;
import com.ralrovan.nuogameentry.google.NuoGoogleGamesServicesApi;
import com.ralrovan.nuogameentry.google.NuoGooglePlayApi;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * NuoActivityGame is the main game activity
 * - forwards main events to the viewGL and view
 * - forwards touch events to game engine
 * 
 */
public class NuoActivityGame extends Activity 
						implements Checker.LicenseCallback,
								   GestureDetector.OnDoubleTapListener,
								   GestureDetector.OnGestureListener {

	//static members
	private static final boolean LOG_ENABLED = true;
	/**
	 * Assigned only at the start of onCreate and never cleared here, so it refers to the most
	 * recently created activity, even after that activity is destroyed.
	 */
	private static NuoActivityGame mInstance = null;

	// Marks the game as finished
	public void setFinished(boolean aFinished) { mbFinished = aFinished; }
	
	private NuoView mViewGL = null;
	private GestureDetectorCompat mGestureDetector = null;
	/**
	 * Child 0 is the render view and child 1 is the startup screen until onGameInitialized removes
	 * it; the web view manager is also given this layout.
	 */
	public FrameLayout mFrameLayout = null;
	/**
	 * Reset at the start of each onTouchEvent and set by onDoubleTap while the gesture detector
	 * runs, so processTouch learns whether this same event completed a double tap; mouse hover
	 * events reuse whatever value the last touch event left.
	 */
	private boolean mDoubleTapDetected = false;
	private boolean mbFinished = false;
	/**
	 * Set only by postRecreate and never reset here, so it stays true for the rest of this
	 * instance's life.
	 */
	private boolean mbRecreatePosted = false;

    /**
     * Acquired in onResume once the data check passes, and released in onPause only if held.
     */
    PowerManager.WakeLock mWakeLock = null;

	/**
	 * Order matters: forward-order callbacks go to listeners in the order they were added, and
	 * reverse-order ones go to the newest listener first.
	 */
	protected ArrayList<INuoLifecycleListener> mLifecycleListeners = new ArrayList<INuoLifecycleListener>();

	public static final int CLASS_CODE = 2;
	public static final int RESULT_CLOSED = 24534;

	// Engine-view data
	private static final int TOUCH_PHASE_UNKNOWN = -1;
	/**
	 * Phase codes the native touch and mouse handlers receive; TOUCH_PHASE_UNKNOWN is sent for any
	 * action processTouch does not map.
	 */
	private static final int TOUCH_PHASE_STARTED = 0;
	private static final int TOUCH_PHASE_MOVED = 1;
	private static final int TOUCH_PHASE_ENDED = 2;
	private static final int TOUCH_PHASE_CANCELED = 3;
	private static final float VOLUME_MAX = 1.0f;

	// Input sources treated as gamepad input
	private static final int GAMEPAD_SOURCES = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK;
	
	
	/**
	 * Sends one pointer's id, coordinates and phase to native code, as a mouse event if the source
	 * is exactly SOURCE_MOUSE and as a touch event otherwise.
	 */
	private void forwardTouchEvent(final MotionEvent event, final int pointerIndex, final int phase, final boolean doubleTap)
	{
		final int id = event.getPointerId(pointerIndex);
		final float x = event.getX(pointerIndex);
		final float y = event.getY(pointerIndex);

		final boolean isMouse = event.getSource() == InputDevice.SOURCE_MOUSE;

        NuoLog.log(String.format("TouchEvent: id%d phase:%d doubleTap:%d action:%d", id, phase, doubleTap ? 1:0, event.getActionMasked()));

        if (!isMouse) {
            NuoApplicationJNI.touchEvent(id, phase, doubleTap, x, y);
        }
        else {
            int buttonState = event.getButtonState();
            // Each button flag is one bit of the button state; for example, with primary and
            // secondary pressed it sends true, true, false.
            NuoApplicationJNI.mouseEvent(id, phase, doubleTap, x, y, 
                    (buttonState & MotionEvent.BUTTON_PRIMARY)   != 0,
                    (buttonState & MotionEvent.BUTTON_SECONDARY) != 0,
                    (buttonState & MotionEvent.BUTTON_TERTIARY)  != 0);
        }
	}
	
	//##############################################################################
	
	public static final NuoActivityGame getInstance() 
	{
	    return mInstance;
	}

	/**
	 * Forwards one axis of the event to native code as controller 0. A negative historical index
	 * reads the current value; otherwise it reads that batched sample.
	 */
	private void processJoystickAxis(MotionEvent event, int historical, int axisID) 
	{
		InputDevice dev = event.getDevice();
		
        // Skip axes the device does not report
        if  (dev != null) 
        {
        	final InputDevice.MotionRange range = dev.getMotionRange(axisID, event.getSource());
        
            // When the device is known but has no motion range for this axis from this source,
            // nothing is sent; when the device is null, the axis is read anyway.
            if ( range == null )
            {
            	return;
            }
        }
        
    	final float value = (historical < 0) ? event.getAxisValue(axisID) : event.getHistoricalAxisValue(axisID, historical);

        NuoLog.log(String.format("AnalogEvent: id%d axis:%d value:%f", 0, axisID, value));
    	NuoApplicationJNI.gamepadAnalogChanged(0, axisID, value);
	}
	
	/**
	 * Sends six analog axes in a fixed order. The only call here passes -1, so only the event's
	 * current values are forwarded.
	 */
	private void processJoystickInput(MotionEvent event, int historyPos) 
	{
		processJoystickAxis(event, historyPos, MotionEvent.AXIS_X);
        processJoystickAxis(event, historyPos, MotionEvent.AXIS_Y);
        processJoystickAxis(event, historyPos, MotionEvent.AXIS_Z);
        processJoystickAxis(event, historyPos, MotionEvent.AXIS_RZ);
        processJoystickAxis(event, historyPos, MotionEvent.AXIS_RTRIGGER);
        processJoystickAxis(event, historyPos, MotionEvent.AXIS_LTRIGGER);
	}

	/**
	 * Always returns true, even before the native side is initialized, so the event is treated as
	 * consumed either way.
	 */
	private boolean processTouch(final MotionEvent event, final boolean doubleTap)
	{
		if (!mViewGL.isInitialized())
		{
			NuoLog.logFunctionName("Native code is not initialized!");
			return true;
		}

		int phase = TOUCH_PHASE_UNKNOWN;
		// Get action masked doesn't depend on the Index thus we get the action
		// of the
		// current event (POINTER DOWN or POINTER UP)
		final int action = event.getActionMasked();
		// Actions not listed here, such as ACTION_OUTSIDE, leave the phase at TOUCH_PHASE_UNKNOWN.
		switch (action) {
			case MotionEvent.ACTION_MOVE: case MotionEvent.ACTION_HOVER_MOVE: case MotionEvent.ACTION_HOVER_ENTER: case MotionEvent.ACTION_HOVER_EXIT:
				phase = TOUCH_PHASE_MOVED;
				break;
			case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: case MotionEvent.ACTION_BUTTON_PRESS:
				phase = TOUCH_PHASE_STARTED;
				break;
			case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: case MotionEvent.ACTION_BUTTON_RELEASE:
				phase = TOUCH_PHASE_ENDED;
				break;

			case MotionEvent.ACTION_CANCEL:
				phase = TOUCH_PHASE_CANCELED;
				break;
		}

		// MOVE and CANCEL describe every pointer at once, so each pointer is forwarded. Other
		// actions concern a single pointer; for example, lifting a second finger gives POINTER_UP
		// with action index 1, and only that pointer is sent as ENDED.
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) 
		{
			for (int i = 0; i < event.getPointerCount(); ++i) 
			{
				forwardTouchEvent(event, i, phase, doubleTap);
			}
		} 
		else 
		{
			forwardTouchEvent(event, event.getActionIndex(), phase, doubleTap);
		}

		return true;
	}

//##############################################################################	


	/** 
	 * Marks the game as finished, then sets the activity result and
	 * finishes the activity on the UI thread.
	 * @param resultCode one of the result codes in this class and parent classes 
	 */
	public void Finish(final int resultCode)
	{
		NuoCrashReporting.addBreadcrumb("NuoGameActivity::Finish");
		// The flag is set at once on the calling thread, so hasFinished reports true before the
		// posted finish runs.
		setFinished(true);
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// The result must be set before finish so the calling activity receives it.
				setResult(resultCode, new Intent());
				finish();
			}
		});
	}
	
	public void addLifecycleListener(INuoLifecycleListener listener)
	{
		// Duplicates are allowed. The forward-order lifecycle loops iterate with an iterator, so
		// adding a listener from inside one of those callbacks makes ArrayList throw
		// ConcurrentModificationException.
		mLifecycleListeners.add(listener);
	}

	int checkForSpecialKeyCodes(int keyCode, KeyEvent event)
	{
		// A key from a gamepad, dpad or joystick source with scan code 305 is reported as
		// KEYCODE_BUTTON_B; every other key keeps its code.
		if(((event.getSource() & GAMEPAD_SOURCES) != 0) && event.getScanCode() == 305)
		{
			return KeyEvent.KEYCODE_BUTTON_B;
		}
		return keyCode;
	}
	
	public final NuoView getNuoView() {
		return mViewGL;
	}

	public boolean hasFinished() {
		return mbFinished;
	}
	
	public boolean isRecreating()
	{
		return mbRecreatePosted;
	}

	
 //############################################################################
	
    /** 
     * Forwards activity results to the share, billing and Google Play handlers.
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		NuoCrashReporting.addBreadcrumb("NuoGameActivity::onActivityResult - requestCode:" + requestCode + " resultCode:" + resultCode);
		NuoLog.logFunctionName(String.format("requestCode:%d resultCode:%d\n", requestCode, resultCode));

		// The share handler always sees the result. Billing then gets the first chance to claim
		// it, then Google Play, and only an unclaimed result reaches the base class.
		NuoShare.onActivityResult(requestCode, resultCode, intent);

		if (NuoBilling.onActivityResult(requestCode, resultCode, intent))
			return;

		if (NuoGooglePlayApi.onActivityResult(requestCode, resultCode, intent))
			return;

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() 
	{
		NuoCrashReporting.addBreadcrumb("NuoGameActivity::onBackPressed");
		// Back is ignored entirely while the view is suspended.
		if (mViewGL.isSuspended()) return;
		
		NuoLog.logFunctionName("onBackPressed");
		// An open preferences screen takes the back press and closes, so the game never sees that
		// press.
		if (NuoUserDefaults.isPreferenceShown())
		{
			NuoUserDefaults.hide();
		}
		else
		{
			// This callback already runs on the UI thread, so posting delays the native back event
			// until the current message finishes.
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					NuoApplicationJNI.backEvent();
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the two known states are reported; HARDKEYBOARDHIDDEN_UNDEFINED sends nothing.
		switch(newConfig.hardKeyboardHidden)
		{
		case Configuration.HARDKEYBOARDHIDDEN_NO:
			NuoApplicationJNI.keyboardChanged(true);
			break;
		case Configuration.HARDKEYBOARDHIDDEN_YES:
			NuoApplicationJNI.keyboardChanged(false);
			break;				
		}
	}
	
    /**
     * Called when the nuo activity starts.
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		NuoLog.logFunctionName("");
		super.onCreate(savedInstanceState);

		// Assigned before the module start-up below, so getInstance returns this activity from
		// here on.
		mInstance = this;
	    NuoHelpers.onCreate(this);
	    NuoHelpers.setGameActivity(this);

		NuoCrashReporting.addBreadcrumb("NuoGameActivity::onCreate");
	    NuoMemory.onCreate(this);
	    NuoMemory.printInfo("NuoActivityGame::onCreate");

		NuoKeyStore.Validate(getApplicationContext());

		// Must come before setContentView, because the framework rejects window feature requests
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// setSustainedPerformanceMode exists only from API 24, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			getWindow().setSustainedPerformanceMode(true);
		}

		NuoServices.onCreate(this);
		NuoHaptics.onCreate(this);
	    NuoApplicationJNI.initJVM();
		NuoHelpers.onCreate(this);
	    FileSystem.onCreate(this);
		NuoUserDefaults.onCreate(this);
		OpenURL.onCreate(this);
		NuoSecureStorePassword.onCreate(this);
		NuoAccelerometerManager.onCreate(this);
		NuoSound.onCreate(this);
		
	    
	    mViewGL = new NuoView(this);
		mViewGL.setFocusable(true);
		
	    mFrameLayout = new FrameLayout(this);
		View startupScreenView = View.inflate(this, NuoApplication.Configuration().splash_background, null);
		// The render view is added first so the startup screen, added second, draws over it until
		// onGameInitialized removes index 1.
		mFrameLayout.addView(mViewGL);
		mFrameLayout.addView(startupScreenView);
	    setContentView(mFrameLayout);
		
	    NuoWebViewManager.startup(this, mFrameLayout);

		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		
		decorView.setOnFocusChangeListener(new ListenerFocus("NuoGameActivity", ListenerSystemUI.FLAGS_DEFAULT));
		decorView.setOnSystemUiVisibilityChangeListener(new ListenerSystemUI("NuoGameActivity", decorView, 8));

	    TextField.onCreate(this);

	    mViewGL.setZOrderMediaOverlay(false);

	    // The activity serves as both the gesture listener and the double-tap listener, which is
	    // how onDoubleTap can set mDoubleTapDetected.
	    mGestureDetector = new GestureDetectorCompat(this, this);
	    mGestureDetector.setOnDoubleTapListener(this);

		NuoGooglePlayApi.onCreate(this);
		// The license result comes back through onLicenseCheck.
		Checker.CheckLicense(this, this);
		NuoBilling.onCreate(this, mViewGL);

		NuoAuthApi.onCreate(this);
		NuoAuthApi.initialize();

		NotificationService.onCreate(this, mViewGL);

		// Games services start only when Play services are available; onStop checks the same
		// condition before stopping Google Play.
		if (NuoGooglePlayApi.isGooglePlayServicesAvailable())
		{
			NuoGoogleGamesServicesApi.onCreate(this);
		}

		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		// The lock is tagged with the class name; it is only created here and is first acquired in
		// onResume.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

		// Only listeners added by this point, for example by the modules started above, receive
		// onCreate.
		for( INuoLifecycleListener lifecycleListener : mLifecycleListeners )
		{
			lifecycleListener.onCreate();
		}
    }

    /** 
     * Called when the nuo activity is destroyed.
     */
	@Override
	protected void onDestroy() 
	{
		// Listeners are destroyed newest first, before any module shuts down.
		for(int i = mLifecycleListeners.size() -1; i >= 0; --i)
		{
			mLifecycleListeners.get(i).onDestroy();
		}

		NuoWebViewManager.shutdown();

		NuoCrashReporting.addBreadcrumb("NuoGameActivity::onDestroy");
        NuoLog.logFunctionName("");

		NuoBilling.onDestroy();
		NuoSound.onDestroy();

	    // wait needs this object's monitor, which the block holds. wait releases the monitor and
	    // blocks the UI thread for up to 5000 ms, or less if other code calls notify on this
	    // activity; an interrupt is logged and teardown goes on.
	    synchronized(this)
	    {
	    	mViewGL.onDestroy();
			try 
			{
				this.wait(5000);
			} catch (InterruptedException e) {
				NuoLog.reportError("Failed to wait for NuoApplicationJNI.destroy(): ", e);
			}
	    }
	    
		super.onDestroy();
	}

    @Override
	public boolean onDoubleTap(MotionEvent event)
	{
		NuoLog.log("Gesture - onDoubleTap");
		// Returning true here does not matter to the result, because onTouchEvent ignores what the
		// gesture detector returns.
		mDoubleTapDetected = true;
		return true;
	}

    @Override
	public boolean onDoubleTapEvent(MotionEvent event)
	{
		NuoLog.log("Gesture - onDoubleTapEvent");
		// The gesture callbacks returning false only log; their return values are discarded by
		// onTouchEvent.
		return false;
	}

    @Override
	public boolean onDown(MotionEvent event) {
		NuoLog.log("Gesture - onDown");
		return false;
	}
    

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
	{
		NuoLog.log("Gesture - onFling");
		return false;
	}
	
	// called from native code once everything has been loaded and the
	// view is ready to display
	public void onGameInitialized() {

		// The native side may call this off the UI thread, so the view removal is posted. The
		// child-count check makes a second call remove nothing once only the render view is left.
		runOnUiThread(new Runnable() {
			
			public void run() {
				if(mFrameLayout.getChildCount()>1)
				{
					mFrameLayout.removeViewAt(1);
				}
			}
		});
		
		// Check for connected keyboards, etc...
		NuoApplicationJNI.keyboardChanged(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
	}
	
	@Override
	public boolean onGenericMotionEvent(final MotionEvent event)
	{
		// A mouse action other than hover or scroll falls through to the gamepad check and then to
		// the base class.
		if ((event.getSource() & InputDevice.SOURCE_MOUSE) != 0)
		{
			switch ( event.getAction() )
			{
				case MotionEvent.ACTION_HOVER_MOVE:
				case MotionEvent.ACTION_HOVER_ENTER:
				case MotionEvent.ACTION_HOVER_EXIT:
				{
					// Hover actions are not pointer-indexed, so processTouch forwards the event's
					// first pointer as a MOVED phase.
					return processTouch(event, mDoubleTapDetected);
				}
			
				case MotionEvent.ACTION_SCROLL:
				{
					NuoApplicationJNI.scrollWheelEvent(event.getAxisValue(MotionEvent.AXIS_HSCROLL),event.getAxisValue(MotionEvent.AXIS_VSCROLL));
					return true;
				}
			}
		}
		
		if ((event.getSource() & GAMEPAD_SOURCES) != 0)
		{
			// Each of the four hat directions is down past ±0.5 and up otherwise, so every event
			// sends four button events; for example, hatX -1 and hatY 0 send LEFT down and RIGHT,
			// UP and DOWN up.
			final float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		    final float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		    
		    if (hatX < -0.5)
		    	NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_LEFT);
		    else
		    	NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_LEFT);
		    
		    if (hatX > 0.5)
		    	NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT);
		    else
		    	NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT);
		    
		    if (hatY < -0.5)
		    	NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_UP);
		    else
		    	NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_UP);
		    
		    if (hatY > 0.5)
		    	NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_DOWN);
		    else
		    	NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_DOWN);
		    
		    // After the hat, the analog axes are sent from the current sample.
		    processJoystickInput(event, -1 );
		}
		
		// The base-class result is returned even after gamepad input was forwarded.
		return super.onGenericMotionEvent(event);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The remap happens first so that scan code 305 counts as a gamepad button in the check
		// below.
		keyCode = checkForSpecialKeyCodes(keyCode, event);
		
		//nuo is processing a gamepad only key
		if (((event.getSource() & GAMEPAD_SOURCES) != 0 && KeyEvent.isGamepadButton(keyCode)))
		{
			//ignore repeat events for gamepads
			if(event.getRepeatCount() > 0)
			{
				// Held gamepad buttons send a single down event; repeats reach only the base
				// class.
				return super.onKeyDown(keyCode, event);
			}
			
			NuoLog.log(String.format("GamepadKeyDown: id%d code:%d ", 0,keyCode));
			NuoApplicationJNI.gamepadButtonDownEvent(0, keyCode);
			return super.onKeyDown(keyCode, event);
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
		{
			// Volume keys can bring back the system bars, so the default UI flags are applied
			// again; the key still reaches the base class below, which handles the volume change.
			getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		}
		
		// Non-gamepad keys go to native code by scan code, not by the possibly remapped key code.
		NuoApplicationJNI.keyDownEvent(event.getScanCode());
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onKeyUp(int keyCode, final KeyEvent event)
	{
		keyCode = checkForSpecialKeyCodes(keyCode, event);

		//nuo is processing a gamepad only key
		if (((event.getSource() & GAMEPAD_SOURCES) != 0 && KeyEvent.isGamepadButton(keyCode)))
		{
			NuoLog.log(String.format("GamepadKeyUp: id%d code:%d ", 0,keyCode));
			NuoApplicationJNI.gamepadButtonUpEvent(0, keyCode);
			return super.onKeyUp(keyCode, event);
		}
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
		{
			getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		}
		
		// Escape is routed to onBackPressed and consumed, so native code gets no keyUpEvent for
		// it.
		if (keyCode == KeyEvent.KEYCODE_ESCAPE)
		{
			onBackPressed();
			return true;
		}
		else
		{
			NuoApplicationJNI.keyUpEvent(event.getScanCode());
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLicenseCheck(boolean isTrial)
	{
		if (!isTrial)
		{
			// Exits
			finish();
		}
	}
	
	@Override
	public void onLongPress(MotionEvent event) {
		NuoLog.log("Gesture - onLongPress");
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only the base class runs, so getIntent still returns the launching intent and onStart
		// never sees the extras of a later intent.
		super.onNewIntent(intent);
	}

	/** 
	 * Called when the nuo activity is paused.
	 */
    @Override
    protected void onPause() {

    	// Listeners are paused newest first, before the base class and modules pause.
    	for(int i = mLifecycleListeners.size() -1; i >= 0; --i) {
    		mLifecycleListeners.get(i).onPause();
    	}

		NuoCrashReporting.addBreadcrumb("NuoGameActivity::onPause");
    	NuoLog.logFunctionName("");
        super.onPause();

		// Audio is muted only once native code is initialized.
		if (mViewGL.isInitialized())
			NuoApplicationJNI.muteAudio(true);

	    FileSystem.onSuspend(this);

		NotificationService.suspend();

        // Releasing a wake lock that is not held throws, and onResume can return early without
        // acquiring it, so the lock is checked first.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

		TextField.onPause();
		// The keyboard is reported as disconnected while paused; onGameInitialized and
		// configuration changes report it again.
		NuoApplicationJNI.keyboardChanged(false);
		NuoServices.onPause();
		NuoSound.onPause();
		NuoAccelerometerManager.onPause();
		NuoBilling.onPause();
		mViewGL.onPause();
    }
    
	@Override
	protected void onRestart() {
		NuoCrashReporting.addBreadcrumb("NuoGameActivity::onRestart");
		NuoLog.logFunctionName("");
    	// Listeners restart in registration order, before the base class restarts.
    	for(INuoLifecycleListener lifecycleListener : mLifecycleListeners)
		{
			lifecycleListener.onRestart();
		}

		super.onRestart();
	}
	
    /**
     * Called when the nuo activity has started or been resumed.
     */
    @Override
    protected void onResume() 
    {
    	NuoCrashReporting.addBreadcrumb("NuoGameActivity::onResume");
    	NuoLog.logFunctionName("");
		super.onResume();

		FileSystem.onResume(this);
		File dataPath = new File(FileSystem.getDataPath(this));

		// The data folder fails the check if it is not accessible, does not exist, is not a
		// directory or has no entries.
		if ((!FileSystem.isDataPathAccessible(this)) || !dataPath.exists() || !dataPath.isDirectory() || (dataPath.list().length == 0))
		{
			// Game data missing or damaged (maybe failed install)
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(NuoApplication.Configuration().app_icon);
			builder.setMessage(getString(R.string.launcher_game_data_not_found));
			final Activity activity = this;
			builder.setPositiveButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					activity.finish();
				}
			});
			// The dialog cannot be dismissed, so Quit is the only way out; the return below skips
			// resuming services, the view and the wake lock.
			builder.setCancelable(false);
			builder.create().show();
			return;
		}
		
		NotificationService.resume();

		NuoServices.onResume(this);
		getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);

        // Acquired with no timeout; onPause releases it.
        mWakeLock.acquire();

		TextField.onResume();
		NuoAccelerometerManager.onResume();
		NuoSound.onResume();

		NuoBilling.onResume();
		mViewGL.onResume();
		
		for(INuoLifecycleListener lifecycleListener : mLifecycleListeners) {
			lifecycleListener.onResume();
		}
    }
    
    @Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
	{
		NuoLog.log("Gesture - onScroll");
		
		// Mouse drags are turned into scroll wheel steps by dividing by -50; for example,
		// distanceY 100 becomes -2.0. The source must equal SOURCE_MOUSE exactly.
		if ( event1 != null && event1.getSource() == InputDevice.SOURCE_MOUSE ) {
			NuoApplicationJNI.scrollWheelEvent(distanceX / -50.0f, distanceY / -50.0f);
			return true;
		}
		
		return false;
	}
    
    @Override
	public void onShowPress(MotionEvent event)
	{
		NuoLog.log("Gesture - onShowPress");
	}
    
    
    @Override
	public boolean onSingleTapConfirmed(MotionEvent event)
	{
		NuoLog.log("Gesture - onSingleTapConfirmed");
		return false;
	}
    
    @Override
	public boolean onSingleTapUp(MotionEvent event)
	{
		NuoLog.log("Gesture - onSingleTapUp");
		return false;
	}

    /**
     * Called when the nuo activity is started.
     */
    @Override
    protected void onStart() {
    	NuoCrashReporting.addBreadcrumb("NuoGameActivity::onStart");
        NuoLog.logFunctionName("");
        super.onStart();

		Intent launchActivityIntent = getIntent();
		Bundle extras = launchActivityIntent.getExtras();
		if(extras != null) {
			NuoLog.log("Found intent extras...");
			// The launching intent's extras persist, so the same deeplink is queued again each
			// time the activity starts.
			String deeplink = extras.getString("deeplink");
			if (deeplink != null) {
				NuoLog.log("Extras deeplink found:" + deeplink);
				NotificationService.queueNotification(new NotificationService.NotificationSignal(NotificationService.NotificationSignal.NOTIFY_TYPE_ANDROID_DEEPLINK_URL, deeplink, null, null));
			}
		}

		NuoServices.onStart(this);

		for(INuoLifecycleListener lifecycleListener : mLifecycleListeners) {
			lifecycleListener.onStart();
		}
    }

    /**
     * Called when the nuo activity is stopped.
     */
    @Override
    protected void onStop() {
    	// Listeners stop newest first, before services stop.
    	for(int i = mLifecycleListeners.size() - 1; i >= 0; --i) {
    		mLifecycleListeners.get(i).onStop();
    	}
    	
    	NuoCrashReporting.addBreadcrumb("NuoGameActivity::onStop");
		NuoServices.onStop(this);

        NuoLog.logFunctionName("");
        if (NuoGooglePlayApi.isGooglePlayServicesAvailable()) {
			NuoGooglePlayApi.onStop();
        }

        super.onStop();
    }

    @Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Reset before the detector runs, so only a double tap found during this event sets the
		// flag.
		mDoubleTapDetected = false;
		
		mGestureDetector.onTouchEvent(event);
		
		return processTouch(event, mDoubleTapDetected);
	}
        
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Each time focus returns, the default UI flags are applied again, because the system can
		// change them while the window is unfocused.
		if ( hasFocus ) {
			getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		}
	}
	
	public void postRecreate() {
		// The flag is set before recreate so that callers of isRecreating during the teardown that
		// follows can tell it apart from a normal finish.
		mbRecreatePosted = true;
		this.recreate();
	}

	public void removeLifecycleListener(INuoLifecycleListener listener)
	{
		// Removes only the first matching listener if it was added more than once.
		mLifecycleListeners.remove(listener);
	}
}
