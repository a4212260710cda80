/*
 * Keeps a single filter reminder as an AlarmManager alarm whose PendingIntent starts this service
 * with the ticker, title and text as extras. The static methods work on the context that
 * Setting.getContext() returns. When the alarm fires, onStartCommand reads the extras back, posts
 * one notification and stops the service again.
 */
package src.filter.iwater;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * The filter reminder. Setting schedules it with addNotification; when the alarm goes off the
 * service is started and posts the notification, whose tap opens Setting.
 */
public class PushService extends Service {
    private static final String TAG = "PushService";
    private static final String EXTRA_TICKER = "ticker";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String CHANNEL_ID = "filter_reminder";

    /**
     * Schedules the notification delayTime ms from now. There is one reminder: a new call
     * replaces the one scheduled before.
     */
    public static void addNotification(long delayTime, String tickerText, String contentTitle, String contentText) {
        Context context = Setting.getContext();
        Intent intent = new Intent(context, PushService.class);
        intent.putExtra(EXTRA_TICKER, tickerText);
        intent.putExtra(EXTRA_TITLE, contentTitle);
        intent.putExtra(EXTRA_TEXT, contentText);
        // Request code 0 and the same component make every call map to one PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the new extras, and set then moves the alarm to the new
        // time.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This is wall-clock time: a delayTime of 86400000 fires one day after the call, and
        // RTC_WAKEUP wakes the device for it.
        long triggerAt = System.currentTimeMillis() + delayTime;
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        Log.e(TAG, "reminder in " + delayTime + " ms: " + contentText);
    }

    /** Drops the reminder that addNotification scheduled, if any. */
    public static void cancelNotification() {
        Context context = Setting.getContext();
        // This intent has no extras but still matches the scheduled one, because PendingIntent
        // matching ignores extras, so cancel finds that alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, PushService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(intent.getStringExtra(EXTRA_TICKER), intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_TEXT));
        // Only this start is stopped. START_NOT_STICKY keeps the system from restarting the
        // service with no intent after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showNotification(String tickerText, String contentTitle, String contentText) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating the same channel id again leaves
        // the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        PendingIntent openSetting = PendingIntent.getActivity(this, 0, new Intent(this, Setting.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(openSetting)
                .setAutoCancel(true);
        // The id comes from the current time, so each reminder gets its own notification rather
        // than replacing the one already shown.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
