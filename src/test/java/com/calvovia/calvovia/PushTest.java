/*
 * Checks the push path from end to end. A message intent started on CalvoviaGCMListener becomes a
 * notification whose tap intent opens ExpandedDataActivity for that message's exam. HomeActivity
 * starts CalvoviaRegistrationIntentService only when Play services is installed, and a token
 * refresh in CalvoviaInstanceIDListener starts the same service. Play services here are the stub
 * classes, so installing a package named com.google.android.gms through the shadow package manager
 * is what makes the availability check pass. Robolectric records started services without running
 * them, so the registration service is run by hand.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import com.calvovia.calvovia.activities.ExpandedDataActivity;
import com.calvovia.calvovia.activities.HomeActivity;
import com.calvovia.calvovia.helpers.ApplicationConstants;
import com.calvovia.calvovia.services.CalvoviaGCMListener;
import com.calvovia.calvovia.services.CalvoviaInstanceIDListener;
import com.calvovia.calvovia.services.CalvoviaRegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTestBase {

    /**
     * Builds the intent that the GCM listener stub turns into a message: "from" is the sender and
     * the other extras are the data. Both examCollegename and examCollegecode carry the same name.
     * Because this helper always reads notification id 0, the second-message test relies on each
     * message being posted under that same id.
     */
    private Notification receive(String text, String id, String name) {
        Intent message = new Intent(app, CalvoviaGCMListener.class).putExtra("from", "portal")
                .putExtra("message", text).putExtra("examCollegeID", id)
                .putExtra("examCollegename", name).putExtra("examCollegecode", name);
        Robolectric.buildService(CalvoviaGCMListener.class, message).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void messageNotificationOpensDetailsOfThatExam() {
        Notification notification = receive("NEET admit cards are out", "101", "NEET");
        assertEquals("NEET admit cards are out", shadowOf(notification).getContentText().toString());
        // getSavedIntent() returns the intent stored in the PendingIntent. That intent is then
        // started directly to check that the detail screen for exam 101 builds four rows.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ExpandedDataActivity.class.getName(), tap.getComponent().getClassName());
        ExpandedDataActivity details = start(ExpandedDataActivity.class, tap);
        assertEquals(4, ((LinearLayout) details.findViewById(R.id.expanded_data_list_layout)).getChildCount());
    }

    @Test
    public void secondMessageBeforeTapOpensItsOwnExam() {
        receive("NEET admit cards are out", "101", "NEET");
        // Two messages arrive before any tap, and the second tap intent must carry 103 and "JEE".
        // The string "103" sent as examCollegeID arrives as the long 103 under "id". With
        // PendingIntent.getActivity, a matching earlier PendingIntent keeps its old extras unless
        // a flag such as FLAG_UPDATE_CURRENT replaces them.
        Intent tap = shadowOf(receive("JEE Main dates announced", "103", "JEE").contentIntent).getSavedIntent();
        assertEquals(103L, tap.getLongExtra("id", -1));
        assertEquals("JEE", tap.getStringExtra("name"));
    }

    @Test
    public void homeWithPlayServicesRegistersForPush() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // Records every REGISTRATION_COMPLETE action sent through LocalBroadcastManager, so the
        // test can check that completion was announced exactly once.
        final List<String> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getAction());
            }
        }, new IntentFilter(ApplicationConstants.REGISTRATION_COMPLETE));

        start(HomeActivity.class, null);
        // HomeActivity only requests the service. getNextStartedService() returns that request,
        // and handleIntent() then runs it on the test thread.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CalvoviaRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(CalvoviaRegistrationIntentService.class, service).create().handleIntent();
        settle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(ApplicationConstants.SENT_TOKEN_TO_SERVER, false));
        assertEquals(1, announced.size());
    }

    @Test
    public void homeWithoutPlayServicesShowsErrorAndStartsNothing() {
        // With no com.google.android.gms package installed, the stub reports SERVICE_MISSING.
        // HomeActivity must then show the stub's dialog text and start no service.
        start(HomeActivity.class, null);
        assertTrue(dialogMessages().contains(
                "This app needs Google Play services, which is not installed on this device."));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // Built without an intent; a single start command must be enough for the listener to
        // request the registration service.
        Robolectric.buildService(CalvoviaInstanceIDListener.class).create().startCommand(0, 1);
        assertEquals(CalvoviaRegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
