/*
 * Stand-in for the MCS service at the other end of IMcsSdkService (outside code that can't be had
 * here): a plain Service whose binder extends the app's Stub and keeps every bundle it is sent.
 */
package com.mcs.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import unnamed.IMcsSdkService;

public class McsSdkService extends Service {

    public final List<Bundle> received = new ArrayList<>();

    private final IMcsSdkService.Stub binder = new IMcsSdkService.Stub() {
        @Override
        public void sendBundle(Bundle bundle) {
            received.add(bundle);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
