/*
 * Runs the whole app once, end to end, under Robolectric and prints the screen it ends on. The
 * local portal server serves files under stubs/portal, and the http proxy properties send the
 * app's HTTP traffic to it. The launcher activity is built, the main looper is stepped in short
 * slices while background work runs in real time, and any activity the app asked for next is built
 * in its place before its visible text is printed.
 */
package com.calvovia.calvovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import portal.PortalServer;

/**
 * The app's start, not a test: Robolectric is its host here. It starts the portal stand-in, points
 * the portal host at it, launches the launcher activity, runs the main looper through the splash
 * and prints the screen reached. README: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PortalServer portal = new PortalServer(new File("stubs/portal"), 0);
        // Setting the proxy to the local port reroutes plain http requests made through
        // HttpURLConnection, so the app's own host names need no change.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Six seconds of the main looper's clock, with real time for the background tasks.
        for (int i = 0; i < 60; i++) {
            // Each of the 60 rounds sleeps 20 ms of real time for background threads and advances
            // the looper's clock by 100 ms, so 6 s of main-thread time pass in about 1.2 s of
            // waiting.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // Only one requested activity is followed; when none was requested, the launcher activity
        // itself is printed.
        if (next != null) {
            activity = launch(next);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        portal.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and becoming visible, so its
        // views exist before printing.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static void print(View view) {
        // Hidden views and everything under them are skipped, so only what is on screen is
        // printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty TextView prints its hint instead, so empty form fields still show what they
            // ask for.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
