/*
 * Initializes the shared app core when the service is created, then forwards the "payload" string
 * of each incoming push message to the message handler singleton.
 */
package com.prisalor.push;

import android.os.Bundle;
import android.util.Log;

import com.prisalor.app.AppCore;
import com.prisalor.messages.BZMessageHandler;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives GCM push messages and passes their payload to the message handler.
 */
public class BZGcmListenerService extends GcmListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
        AppCore.getInstance().init(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString returns null when the message has no "payload" key, and that null is
        // logged and passed on unchanged.
        String message = data.getString("payload");
        Log.d("BZGCM", "From: " + from);
        Log.d("BZGCM", "Message: " + message);
        BZMessageHandler.getInstance(this).onReceive(message);
    }
}
