/*
 * Shared harness for the activity tests. Before each test, the HTTP proxy properties send the
 * app's requests to a local portal server, AsyncTasks are routed to a paused executor, and the
 * ApplicationInteractor singleton is replaced through reflection so its state does not carry over.
 * Tests drive screens with start, launch and settle, read what the app asked to open next, and may
 * swap the server for a custom handler. Teardown stops both servers, clears the proxy and drops
 * unrun tasks.
 */
package com.calvovia.calvovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.helpers.DBHandler;
import com.calvovia.calvovia.tasks.RegisterAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import portal.PortalServer;

/**
 * Each test gets the portal stand-in with the portal host pointed at it, a fresh
 * ApplicationInteractor, and AsyncTasks that run when settle() is called.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PortalServer portal;
    protected Application app;
    /**
     * Queued AsyncTask work waits here until settle() runs it; nothing in the background runs on
     * its own.
     */
    private PausedExecutorService executor;
    /**
     * The first network seen, kept so that setOnline(true) can restore it after it was set to
     * null.
     */
    private NetworkInfo network;
    /**
     * Set only when a test calls answerWith; stopPortal checks it for null.
     */
    private HttpServer otherServer;

    @Before
    public void startPortal() throws Exception {
        // Port 0 asks the system for any free port, which getPort then reports.
        portal = new PortalServer(new File("stubs/portal"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The singleton field and the private constructor are opened by reflection. Setting a new
        // instance into the static field discards the news, popup flag and cached images of
        // earlier tests.
        Field instance = ApplicationInteractor.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        Constructor<ApplicationInteractor> constructor = ApplicationInteractor.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPortal() {
        portal.stop();
        if (otherServer != null) {
            otherServer.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // shutdownNow drops tasks that were queued but never settled, so they cannot run in the
        // next test.
        executor.shutdownNow();
    }

    /** Points the portal host at a server that answers every request with the handler. */
    protected void answerWith(HttpHandler handler) throws IOException {
        otherServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otherServer.createContext("/", handler);
        otherServer.start();
        // Only the proxy port changes, so the portal server keeps running but gets no more
        // requests until teardown.
        System.setProperty("http.proxyPort", String.valueOf(otherServer.getAddress().getPort()));
    }

    /** Points the portal host at a server that answers every request with 200 and this body. */
    protected void answerWithBody(String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        answerWith(exchange -> {
            // The request body is read in full before replying, so requests that send a body
            // finish writing it.
            exchange.getRequestBody().readAllBytes();
            // Sending the exact length lets the client read the body up to its end.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Runs the queued AsyncTasks and the main looper until neither has work left. */
    protected void settle() {
        // Idling the looper lets posted work queue background tasks. runAll then runs them, and
        // their results post back to the looper, so the loop repeats until a pass of runAll finds
        // nothing to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // The returned activity has been through its lifecycle up to resume, and any work its
        // start queued has completed.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the activity that the intent names, as the system would. */
    protected Activity launch(Intent intent) throws ClassNotFoundException {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Starts the activity that the app last asked for. */
    protected Activity startNext() throws ClassNotFoundException {
        // Each call consumes one recorded start, so the same request is not returned twice.
        return launch(shadowOf(app).getNextStartedActivity());
    }

    protected String nextActivityName() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network is captured once, on first use; later calls reuse it, so going offline
        // and back online restores the same network info.
        if (network == null) {
            network = connectivityManager.getActiveNetworkInfo();
        }
        // With no active network info, the app sees itself as offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? network : null);
    }

    /** The messages of the dialogs shown so far, oldest first. */
    protected List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs carry a message to read; other dialogs are skipped.
            if (dialog instanceof AlertDialog) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static int imageResource(View parent, int id) {
        // The ImageView's drawable reports the resource id it was created from, which tests
        // compare with R.drawable values.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Registers a user through the stand-in as the registration form does. */
    protected void register() {
        // A set-up splash screen supplies the activity the task is built with, and settle() runs
        // the task's request and its completion before returning.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        new RegisterAsyncTask(splash, new DBHandler(app)).execute("Asha Rao", "9876543210", "NA", "asha@example.com");
        settle();
    }
}
