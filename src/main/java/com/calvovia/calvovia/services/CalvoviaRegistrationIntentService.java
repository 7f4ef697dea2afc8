/*
 * Runs once per start intent on the IntentService worker thread, asking InstanceID for a token
 * under the sender id from resources. The outcome is stored as a boolean flag in the default
 * shared preferences. The completion broadcast goes out after success and failure alike, so
 * listeners must read the flag to learn which happened.
 */
package com.calvovia.calvovia.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.helpers.ApplicationConstants;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets this device's push token, records in the default preferences whether that worked
 * (SENT_TOKEN_TO_SERVER) and announces REGISTRATION_COMPLETE.
 */
public class CalvoviaRegistrationIntentService extends IntentService {

    public CalvoviaRegistrationIntentService() {
        super("CalvoviaRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sharedPreferences.edit().putBoolean(ApplicationConstants.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (IOException e) {
            e.printStackTrace();
            sharedPreferences.edit().putBoolean(ApplicationConstants.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Sent through LocalBroadcastManager, so only receivers registered within this app get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ApplicationConstants.REGISTRATION_COMPLETE));
    }
}
