/*
 * Schedules local notifications with AlarmManager and shows them when the alarm's broadcast
 * arrives. scheduleNotification packs the message, a string id and a numeric id from a shared
 * counter into a broadcast Intent for NotificationPublisher. The receiver posts the notification
 * under that numeric id, makes tapping it open NuoActivityLauncher with the string id, and queues
 * a signal for the Nuo layer. clearNotifications cancels shown notifications and pending alarms
 * over a fixed id range and resets the counter. onCreate must run first, since the other static
 * methods use the stored activity.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.ralrovan.nuogameentry.PushNotifications.NotificationService;

public class NuoLocalNotification {
  static private String LOCAL_NOTIFICATION_ACTION = "com.ralrovan.nuogameentry.LOCAL_NOTIFICATION";
  static private String NOTIFICATION_INT_ID = "com.ralrovan.nuogameentry.UNIQUE_LOCAL_NOTIFICATION_INT_ID";
  static private String NOTIFICATION_STRING_ID = "com.ralrovan.nuogameentry.UNIQUE_LOCAL_NOTIFICATION_STRING_ID";
  static private String NOTIFICATION_MESSAGE = "com.ralrovan.nuogameentry.NOTIFICATION_MESSAGE";
  /**
   * Together with the start id, this fixes the range that clearNotifications sweeps: 64568 through
   * 64587.
   */
  private static final int MAXIMUM_EXPECTED_NOTIFICATIONS = 20;
  private static final int STARTING_AUTO_INCREMENT_ID = 64568;
  /**
   * Next numeric id. It is used both as the PendingIntent request code and as the notification id,
   * and it advances once per scheduled notification.
   */
  static private int autoIncrementId = STARTING_AUTO_INCREMENT_ID;

  private static Activity mActivity = null;

  public static class NotificationPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Trigger the notification
      int notification_int_id = intent.getIntExtra(NOTIFICATION_INT_ID, 0);
      String notification_string_id = intent.getStringExtra(NOTIFICATION_STRING_ID);
      String notification_message = intent.getStringExtra(NOTIFICATION_MESSAGE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationService.CHANNEL_ID);
      builder.setSmallIcon(NuoApplication.Configuration().system_icon);
      builder.setContentText(notification_message);
      builder.setContentTitle("");
      builder.setPriority(Notification.PRIORITY_DEFAULT);
      builder.setAutoCancel(true);

      Intent notificationIntent = new Intent(context, NuoActivityLauncher.class);
      notificationIntent.setAction(LOCAL_NOTIFICATION_ACTION);
      notificationIntent.putExtra(NOTIFICATION_STRING_ID, notification_string_id);
      // Request code notification_int_id keeps each notification's content PendingIntent, and its
      // string id extra, distinct.
      PendingIntent content = PendingIntent.getActivity(context, notification_int_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(content);

      Notification notification = builder.build();
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Posting with an id that is already shown replaces that notification.
      notificationManager.notify(notification_int_id, notification);

      // Signal the Nuo layer
      NotificationService.queueNotification(new NotificationService.NotificationSignal(NotificationService.NotificationSignal.NOTIFY_TYPE_ANDROID_LOCAL_NOTIFICATION_MSG, null, null, notification_string_id));
    }
  }

  public static void clearNotifications() {
    // Get the managers
    NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);

    // Extras are not part of PendingIntent matching, so this bare Intent matches each scheduled
    // one by its component, action and request code, which lets the alarm be cancelled.
    Intent intent = new Intent(mActivity, NotificationPublisher.class).setAction(LOCAL_NOTIFICATION_ACTION);
    for (int iter=STARTING_AUTO_INCREMENT_ID; iter < (STARTING_AUTO_INCREMENT_ID+MAXIMUM_EXPECTED_NOTIFICATIONS); ++iter) {
      notificationManager.cancel(iter);

      PendingIntent pending = PendingIntent.getBroadcast(mActivity, iter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      if(pending != null) {
        alarmManager.cancel(pending);
        pending.cancel();
      }
    }

    // The autoIncrementId is reset every run, so pending notifications wrap around and reuse the same ids
    autoIncrementId = STARTING_AUTO_INCREMENT_ID;
  }

  public static void onCreate(Activity activity) {
    mActivity = activity;

    clearNotifications();
  }

  /**
   * delayInSeconds counts from now: 60 fires about a minute later.
   */
  public static void scheduleNotification(int delayInSeconds,  String notification_string_id, String notification_message) {
    Intent intent = new Intent(mActivity, NotificationPublisher.class);
    intent.setAction(LOCAL_NOTIFICATION_ACTION);
    intent.putExtra(NOTIFICATION_STRING_ID, notification_string_id);
    intent.putExtra(NOTIFICATION_MESSAGE, notification_message);
    intent.putExtra(NOTIFICATION_INT_ID, autoIncrementId);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
    // request code.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, autoIncrementId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Fire time is relative to elapsedRealtime
    long futureInMillis = SystemClock.elapsedRealtime() + (delayInSeconds * 1000L);
    AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);

    // ELAPSED_REALTIME is a non-waking alarm: if the device sleeps at the fire time, delivery
    // waits until it wakes.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);

    ++autoIncrementId;
  }
};
