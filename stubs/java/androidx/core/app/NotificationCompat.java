// Stand-in for androidx.core (not served here): NotificationCompat.Builder with the members its
// caller uses, each doing its work through android.app.Notification.Builder on the given channel.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
    public static class Builder
    {
        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId)
        {
            // Unlike the AndroidX builder, which also works below API 26, this calls the platform
            // constructor that takes a channel id, which exists only from API 26.
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon)
        {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setContentTitle(CharSequence title)
        {
            mBuilder.setContentTitle(title);
            return this;
        }

        // Notification.PRIORITY_*
        public Builder setPriority(int priority)
        {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel)
        {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build()
        {
            return mBuilder.build();
        }
    }
}
