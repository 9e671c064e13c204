// Stand-in for androidx.core (not served here): NotificationCompat.Builder with the short member
// names its caller uses, each doing its work through android.app.Notification.Builder on the given
// channel.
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
            mBuilder = new Notification.Builder(context, channelId);
        }

        // Small icon
        public Builder H(int icon)
        {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        // Content text
        public Builder s(CharSequence text)
        {
            mBuilder.setContentText(text);
            return this;
        }

        // Content title
        public Builder r(CharSequence title)
        {
            mBuilder.setContentTitle(title);
            return this;
        }

        // Priority (Notification.PRIORITY_*)
        public Builder D(int priority)
        {
            mBuilder.setPriority(priority);
            return this;
        }

        // Auto-cancel
        public Builder m(boolean autoCancel)
        {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        // Content intent
        public Builder q(PendingIntent intent)
        {
            mBuilder.setContentIntent(intent);
            return this;
        }

        // Build
        public Notification c()
        {
            return mBuilder.build();
        }
    }
}
