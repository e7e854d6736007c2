/*
 * Stand-in for Play services' GcmListenerService, which no registry serves. It is a plain Service:
 * the push host (GCM, or a test or the example in its place) calls onMessageReceived for each
 * data message. It holds only the members that this library calls.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
