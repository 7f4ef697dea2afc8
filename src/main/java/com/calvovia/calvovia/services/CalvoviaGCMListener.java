/*
 * Turns each received GCM message into a status-bar notification whose tap opens
 * ExpandedDataActivity for the item named in the message. onMessageReceived reads the message text
 * and three fields from the data bundle and hands them to sendNotification, which builds the
 * intent, the notification and its sound.
 */
package com.calvovia.calvovia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.calvovia.calvovia.R;
import com.calvovia.calvovia.activities.ExpandedDataActivity;

public class CalvoviaGCMListener extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String examCollegeID=data.getString("examCollegeID");
        String examCollegename=data.getString("examCollegename");
        String examCollegecode=data.getString("examCollegecode");
        // examCollegeID must be a numeric string; Long.parseLong throws NumberFormatException when
        // it is missing or not a number, and then no notification is shown.
        sendNotification(message,Long.parseLong(examCollegeID),examCollegename,examCollegecode);
    }

    private void sendNotification(String message,long examCollegeID,String examCollegeName,String examCollegecode) {
        Intent intent = new Intent(this, ExpandedDataActivity.class);
        // The opened activity receives the item under the keys name, id (as a long) and code.
        intent.putExtra("name",examCollegeName);
        intent.putExtra("id",examCollegeID);
        intent.putExtra("code",examCollegecode);
        // CLEAR_TOP removes the activities above an existing ExpandedDataActivity in the task
        // before it is shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and notification id 0 are fixed, so each new message replaces the
        // previous notification, and FLAG_UPDATE_CURRENT gives it this message's extras.
        // FLAG_ONE_SHOT lets the tap fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification when it is tapped, and the default notification
        // sound plays when it is posted.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle("Calvovia update")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

}
