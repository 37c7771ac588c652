/*
 * Constructing the helper sets up a low-importance notification channel named after the app on
 * Android 8 or later. It then hands out preset builders on that channel, with the app's icon and
 * its label as title, marked ongoing; callers add the rest themselves.
 */
package app.radon.core.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Builds the ongoing notification that the services show while they run in the foreground.
 */
public class NotificationHelper {
    public static final String CHANNEL_ID = "RadonSniffer";

    public final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        // From Android 8 a notification is shown only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // Low importance shows the notification without sound.
            getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setOngoing(true);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
