/*
 * Reacts to an instance ID token refresh by starting CalvoviaRegistrationIntentService with a
 * plain intent.
 */
package com.calvovia.calvovia.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class CalvoviaInstanceIDListener extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, CalvoviaRegistrationIntentService.class);
        startService(intent);
    }
}
