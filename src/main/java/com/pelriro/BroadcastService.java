/*
 * Because onBind returns null, nothing can bind to this service, and it does nothing while it
 * runs.
 */
package com.pelriro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ActivityMain; it offers no binding and is given no work.
 */
public class BroadcastService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
