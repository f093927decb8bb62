/*
 * Forwards the MESSAGE extra unchanged to the CoversListener that was set. setListener has to run
 * before any broadcast is delivered.
 */
package com.pelriro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the message of a MyIntentService.ACTION broadcast to its listener.
 */
public class PDFBroadcastReceiver extends BroadcastReceiver {

    private CoversListener listener;

    public void setListener(CoversListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra hands null to the listener.
        listener.callback(intent.getStringExtra(MyIntentService.MESSAGE));
    }
}
