/*
 * Buffers notification events in a bounded queue and hands them to native code on a timer thread,
 * but only while the game view is initialized. One instance, replaced by each onCreate, owns the
 * queue, the timer and the activity; the static methods do nothing until onCreate has run. resume
 * starts a timer that polls every 100 ms, and suspend waits for the queue to drain while the view
 * is initialized, then cancels the timer. Construction also registers the default notification
 * channel on Android 8.0 and later.
 */
package com.ralrovan.nuogameentry.PushNotifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;
import com.ralrovan.nuogameentry.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

public class NotificationService {
	static private NotificationService mSingleton = null;
	public static final String CHANNEL_ID = "SEMC_default";
	public static final boolean LOG_ENABLED = true;
	
	Activity mActivity = null;
	/**
	 * Holds at most 32 signals; add throws IllegalStateException once the queue is full.
	 */
	ArrayBlockingQueue<NotificationSignal> mSignalQueue = null;
	SignalTimer mSignalTimer = null;

	public static class NotificationSignal {
		/**
		 * These codes are passed unchanged to signalNative.
		 */
		public static int NOTIFY_TYPE_ANDROID_NOTIFICATION_DEVICE_TOKEN = 5;
		public static int NOTIFY_TYPE_ANDROID_NOTIFICATION_MSG          = 6;
		public static int NOTIFY_TYPE_ANDROID_LOCAL_NOTIFICATION_MSG    = 7;
		public static int NOTIFY_TYPE_ANDROID_DEEPLINK_URL              = 8;
		
		public int mSignalCode;
		public String mAlertData;
		public String mMessageData;
		public String mUserData;

		public NotificationSignal(int code, String alertData, String messageData, String userData) {
			mSignalCode = code;
			mAlertData = alertData;
			mMessageData = messageData;
			mUserData = userData;
		}
	}
	
	class SignalTimer {
	  Timer timer = null;
	  ArrayBlockingQueue<NotificationSignal> queue = null;
	  NuoView view = null;
	  
	  public SignalTimer(ArrayBlockingQueue<NotificationSignal> q, NuoView v) {
	    queue = q;
	    view = v;
	  }
	  
	  public void start() {
	    try {
        // The timer thread is a daemon that runs the task at once and then every 100 ms; each
        // start builds a new Timer because a cancelled one cannot be reused.
        timer = new Timer("Notification Signal Timer", true);
        timer.schedule(new SignalTask(queue, view), 0, 100);
      } catch (Exception e) {
        NuoLog.reportError("Unable to create timer", e);
      }
	  }
	  
	  public void stop() {
      try {
        // Wait until the timer task has drained the queue. Before the view is initialized the
        // task delivers nothing, and the signals stay queued for the next resume.
        while (!queue.isEmpty() && view.isInitialized());
          // cancel stops any further runs, and purge removes the cancelled task from the timer's
          // queue.
          timer.cancel();
          timer.purge();
      } catch (Exception e) {
        NuoLog.reportError("Issue suspending notification service", e);
      }
	  }
	}
	
	class SignalTask extends TimerTask {

	  ArrayBlockingQueue<NotificationSignal> queue = null;
	  NuoView view = null;
	  
    SignalTask(ArrayBlockingQueue<NotificationSignal> q, NuoView v) {
      queue = q;
      view = v;
    }
    
    @Override
    public void run() {
      // Each signal is peeked, delivered and only then removed, so it leaves the queue after
      // signalNative returns, and stop() keeps waiting while a delivery is still in progress.
      while (!queue.isEmpty() && view.isInitialized()) {
        NotificationSignal signal = mSignalQueue.element();
        signalNative(signal.mSignalCode, signal.mAlertData, signal.mMessageData, signal.mUserData);
        try {
          mSignalQueue.take();
        } catch (InterruptedException e) {
          NuoLog.reportError("Error in signal stack.", e);
        }
      }
    }
  }
	
	static private native void signalNative(int code, String alertData, String messageData, String userData);

	/**
	 * The queue and timer are bound to this view, but the timer does not run until resume.
	 */
	private NotificationService(Activity context, NuoView view) {
		mActivity = context;
		mSignalQueue = new ArrayBlockingQueue<NotificationSignal>(32);
		mSignalTimer = new SignalTimer(mSignalQueue, view);
		
		// Create notification channel with application friendly name
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    String channelName = mActivity.getApplicationContext().getString(R.string.notification_channel_name);
			String description = mActivity.getApplicationContext().getString(R.string.notification_channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
	
			// Creating a channel whose ID already exists keeps that channel, so this can run on
			// every construction.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
			channel.setDescription(description);
			channel.setShowBadge(false);
	
			// Add the channel
			NotificationManager notificationManager =
			        mActivity.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			
			// And prune the old ones.
			if (notificationManager.getNotificationChannel("vg_channel") != null) {
   				notificationManager.deleteNotificationChannel("vg_channel");
   			}
			if (notificationManager.getNotificationChannel("com_appboy_default_notification_channel") != null) {
				notificationManager.deleteNotificationChannel("com_appboy_default_notification_channel");
   			}
		}
	}

	/**
	 * True only when an instance exists and its activity window currently has focus.
	 */
	public static boolean canReceiveInternalMessages() {
		return (mSingleton != null) && mSingleton.hasFocus();
	}

	private void internalQueueNotification(NotificationSignal signal) {
		mSignalQueue.add(signal);
	}

	private void internalSuspend() {
	  if (mSignalTimer == null) {
	    return;
	  }
    // Blocks the caller until the queued signals are delivered, for as long as the view stays
    // initialized.
    mSignalTimer.stop();
	}

	static public void suspend() {
		if (mSingleton == null) {
			return;
		}
		mSingleton.internalSuspend();
	}

	private void internalResume() {
	  if (mSignalTimer == null) {
	    return;
	  }
	  mSignalTimer.start();
	}

	static public void resume() {
		if (mSingleton == null) {
			return;
		}
		mSingleton.internalResume();
	}

	/**
	 * Each game activity takes over with its view: after a recreate, signals go to the new one.
	 */
	static public void onCreate(Activity context, NuoView view) {
		mSingleton = new NotificationService(context, view);
	}

	static public void queueNotification(NotificationSignal signal) {
		if (mSingleton == null) {
			return;
		}
		mSingleton.internalQueueNotification(signal);
	}

	boolean hasFocus() {
		return mActivity.hasWindowFocus();
	}

}
