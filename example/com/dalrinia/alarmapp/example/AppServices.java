package com.dalrinia.alarmapp.example;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app's service requests, told apart: Robolectric records a bind as a start too, while the
 * host creates the services that were started and leaves the bound ones to Robolectric.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class AppServices extends ShadowContextImpl {

    static final Queue<Intent> started = new ConcurrentLinkedQueue<>();
    static final Queue<Intent> bound = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        started.add(service);
        return super.startService(service);
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        bound.add(service);
        return super.bindService(service, connection, flags);
    }
}
