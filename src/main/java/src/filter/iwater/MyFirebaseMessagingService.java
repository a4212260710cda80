/*
 * Receives push messages; for those with a notification payload, it sets CloudParameter.firepush
 * and posts a system notification with the same title and body.
 */
package src.filter.iwater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase message service
 *
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public MyFirebaseMessagingService() {
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("message", "onMessageReceived  ---");
        // Data-only messages have no notification part and return here without setting the flag.
        if (remoteMessage.getNotification() == null) return;
        Log.e("message", "推播==" + remoteMessage.getNotification().getBody());
        CloudParameter.firepush=true;

        sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
    }

    private void sendNotification(String title, String msg) {
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.e("ed","============");
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        // Tapping the notification opens the Setting activity, and auto-cancel removes the
        // notification after that tap.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this,0,new Intent(this,Setting.class),0));
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setTicker("tickerText");
        notificationBuilder.setContentText(msg);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setAutoCancel(true);
        // DEFAULT_ALL applies the system's default sound, vibration and lights.
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = notificationBuilder.build();

        // Casting the current time in milliseconds to int keeps its low 32 bits, so each
        // notification usually gets a new id and does not replace an earlier one.
        notificationManager.notify((int)System.currentTimeMillis() , notification);
    }
}
