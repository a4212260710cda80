// Stand-in for FirebaseInstanceIdService of the Firebase SDK, which this build can't have. Where
// the SDK calls onTokenRefresh when Firebase issues a new token, this service does it when it is
// started: it makes a new token (FirebaseInstanceId.getToken then returns it), calls
// onTokenRefresh and stops.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public FirebaseInstanceIdService() {
    }

    /** Called after the token has changed; a subclass reads the new one with getToken. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseInstanceId.getInstance().refreshToken();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
