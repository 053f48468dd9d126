// Stand-in for Google Cloud Messaging's GcmListenerService: the extras of the intent that starts
// the service are delivered as a push message to onMessageReceived(from, data), with from taken
// from the extra "from".
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent != null ? intent.getExtras() : null;
        if (data == null) {
            data = new Bundle();
        }
        // Called inline here; GCM uses a background thread.
        onMessageReceived(data.getString("from"), data);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
