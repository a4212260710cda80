// Stand-in for FirebaseMessagingService of the Firebase SDK, which this build can't have. Where
// the SDK delivers a push message from Firebase, this service is started with the extras "title"
// and "body": it builds a RemoteMessage with that notification (none when neither extra is given,
// as for a data-only message), calls onMessageReceived and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    public FirebaseMessagingService() {
    }

    /** Called for each message; a subclass handles it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(!intent.hasExtra(EXTRA_TITLE) && !intent.hasExtra(EXTRA_BODY) ? null
                    : new RemoteMessage.Notification(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_BODY))));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
