/*
 * Turns a tap on the download notification into a request to view the saved file as a PDF. It then
 * closes itself straight away, so it never stays on screen.
 */
package com.calvovia.calvovia.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

/**
 * Opened from the download notification: hands the downloaded file ("filepath") to a PDF viewer.
 */
public class HandleNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getIntent().getStringExtra("filepath"));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No PDF viewer found.", Toast.LENGTH_LONG).show();
        }
        // Runs on both paths, so this screen closes whether a viewer opened or only the toast was
        // shown.
        finish();
    }
}
