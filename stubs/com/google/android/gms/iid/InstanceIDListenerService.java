/*
 * Stand-in for Play services' InstanceIDListenerService, which no registry serves. It is a plain
 * Service whose onTokenRefresh the push host (or a test or the example in its place) calls when
 * the instance's tokens must be fetched again.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
