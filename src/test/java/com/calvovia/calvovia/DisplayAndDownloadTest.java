/*
 * Follows a PDF from the display screen to the viewer. The WebView's download listener is called
 * directly, settle() runs the download against the local server, and the test checks the saved
 * file, the notification and the intent its tap carries, then runs HandleNotification on that
 * intent. Two more cases drive the download task alone: one with a server that breaks off
 * mid-reply and one with a name that leads out of the download folder. Both expect a notice with
 * no tap action.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.calvovia.calvovia.activities.HandleNotification;
import com.calvovia.calvovia.activities.ImageURLLongTextDisplayActivity;
import com.calvovia.calvovia.helpers.ApplicationConstants;
import com.calvovia.calvovia.tasks.FileDownloadAsyncTask;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DisplayAndDownloadTest extends AppTestBase {
    private static final String PDF = "http://newsportal.example/resources/neet/notification/notice.pdf";

    private ImageURLLongTextDisplayActivity open(String type, String data) {
        return start(ImageURLLongTextDisplayActivity.class, new Intent(app, ImageURLLongTextDisplayActivity.class)
                .putExtra("type", type).putExtra("data", data));
    }

    private Notification notification(int id) {
        // Notifications are looked up, through the shadow of the system service, by the id the
        // download task was given.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void longTextIsShownAndUrlIsLoaded() {
        ImageURLLongTextDisplayActivity text = open("longtext", "Candidates must have passed class 12.");
        assertEquals("Candidates must have passed class 12.", text(text.getWindow().getDecorView(), R.id.display_long_text));
        assertEquals(View.GONE, text.findViewById(R.id.display_web_view).getVisibility());

        // A null type takes the web branch, so the data is handed to loadUrl unchanged.
        WebView page = (WebView) open(null, PDF).findViewById(R.id.display_web_view);
        assertEquals(PDF, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void pdfFromPageDownloadsAndNotificationOpensViewer() throws Exception {
        WebView page = (WebView) open("url", PDF).findViewById(R.id.display_web_view);
        File saved = new File("/sdcard/Download/notice.pdf");
        // Deleting first keeps a file left by an earlier run from passing the read check below.
        saved.delete();
        // The listener takes the current counter value before raising it, so reading it beforehand
        // gives this download's notification id.
        int id = ApplicationConstants.fileDownloadCount;
        // The listener is called as the page would call it on a download; the name notice.pdf
        // comes from the url's last segment.
        shadowOf(page).getDownloadListener().onDownloadStart(PDF, "", null, "application/pdf", 590);
        settle();

        // The saved file must begin with the PDF signature, which shows that the server's bytes
        // were written and not an empty file.
        assertTrue(Files.readString(saved.toPath()).startsWith("%PDF"));
        Notification done = notification(id);
        assertEquals("File Downloaded to /sdcard/Download/", shadowOf(done).getContentText().toString());
        // The notification's PendingIntent is unwrapped to the intent a tap would send.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(HandleNotification.class.getName(), tap.getComponent().getClassName());

        // Running the handler on that exact intent checks that the notification leads to the file
        // just saved.
        HandleNotification handler = start(HandleNotification.class, tap);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(saved), viewer.getData());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void downloadCutOffIsNotShownAsDownloaded() throws Exception {
        // A length of 0 makes the JDK server send a chunked body. The handler writes part of a PDF
        // and then throws, so the client sees the body end early.
        answerWith(exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("%PDF-1.4 first part".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        // The second argument is the notification id the test reads back, 98 here.
        new FileDownloadAsyncTask(app, 98).execute(PDF, "cut");
        settle();

        assertEquals("Download failed", shadowOf(notification(98)).getContentText().toString());
        // With no content intent, the partial file cannot be opened from the notification.
        assertNull(notification(98).contentIntent);
    }

    @Test
    public void nameLeavingDownloadFolderIsRefused() {
        // The name with .. would resolve to /sdcard/escaped.pdf, one level above the Download
        // folder; the test expects neither that file nor a tap action.
        new FileDownloadAsyncTask(app, 99).execute(PDF, "../escaped");
        settle();
        assertFalse(new File("/sdcard/escaped.pdf").exists());
        assertNull(notification(99).contentIntent);
    }
}
