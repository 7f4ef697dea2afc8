/*
 * Covers SplashActivity's start-up. It syncs news, then, after a delay that must end within the
 * five seconds showForm() idles, either opens HomeActivity for a user already stored in DBHandler
 * or shows the registration form. Registration checks name, number and email on the device, sends
 * them, and on success stores the user. A refusal, an unreadable reply or skip still opens home,
 * while offline registration stays on the form. Seeded users use id 7 so the test can see that id
 * arrive in ApplicationInteractor.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calvovia.calvovia.activities.HomeActivity;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.helpers.DBHandler;
import com.calvovia.calvovia.models.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SplashActivityTest extends AppTestBase {

    /**
     * Advances the main looper's clock by five seconds, so the delayed step that shows the form or
     * opens home has run before the test continues.
     */
    private SplashActivity showForm() {
        SplashActivity splash = start(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return splash;
    }

    private void fill(Activity activity, String name, String number, String email) {
        ((EditText) activity.findViewById(R.id.register_name_et)).setText(name);
        ((EditText) activity.findViewById(R.id.register_number_et)).setText(number);
        ((EditText) activity.findViewById(R.id.register_email_et)).setText(email);
        activity.findViewById(R.id.splash_act_register_button).performClick();
        settle();
    }

    @Test
    public void launcherIntentOpensSplashScreen() throws Exception {
        // Resolving the launcher intent through the package manager shows that the launcher entry
        // points at SplashActivity. Right after launch the title is visible and the form is still
        // hidden.
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertTrue(splash instanceof SplashActivity);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_title).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.fullscreen_content_controls).getVisibility());
    }

    @Test
    public void registrationPostsToPortalStoresUserAndOpensHome() {
        SplashActivity splash = showForm();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.fullscreen_content_controls).getVisibility());

        fill(splash, "Asha Rao", "9876543210", "asha@example.com");

        UserModel stored = new DBHandler(app).checkUserRegistration();
        assertEquals("Asha Rao", stored.getName());
        assertEquals("9876543210", stored.getNumber());
        assertEquals("asha@example.com", stored.getEmail());
        // A positive id shows that registration assigned one rather than leaving it at zero.
        assertTrue(stored.getId() > 0);
        assertEquals("Registration Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), nextActivityName());
    }

    @Test
    public void storedUserGoesStraightToHome() {
        // With a stored user of id 7, the form is skipped: after the delay home opens, the
        // interactor holds that user, and the form stays hidden.
        new DBHandler(app).registerUser("Asha Rao", "9876543210", 7, "asha@example.com");
        SplashActivity splash = showForm();

        assertEquals(HomeActivity.class.getName(), nextActivityName());
        assertEquals(7, ApplicationInteractor.getInstance().getUserModel().getId());
        assertEquals(View.GONE, splash.findViewById(R.id.fullscreen_content_controls).getVisibility());
    }

    @Test
    public void splashLeftBeforeTheDelayOpensNothing() {
        new DBHandler(app).registerUser("Asha Rao", "9876543210", 7, "asha@example.com");
        // The activity is created, paused, stopped and destroyed before the looper advances. The
        // delayed step must therefore not start any activity once the splash is gone.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newsIsSyncedOnlineAndEmptyOffline() {
        // Online, three news items are expected. After the interactor's news is cleared and the
        // app goes offline, a new splash must leave a list that is empty but not null, since
        // length() is called on it.
        start(SplashActivity.class, null);
        assertEquals(3, ApplicationInteractor.getInstance().getNews().length());

        ApplicationInteractor.getInstance().setNews(null);
        setOnline(false);
        start(SplashActivity.class, null);
        assertEquals(0, ApplicationInteractor.getInstance().getNews().length());
    }

    @Test
    public void eachBadFieldShowsItsErrorAndSendsNothing() {
        SplashActivity splash = showForm();
        // Each fill breaks one field: an empty name, the five-digit "98765", and
        // "asha-example.com" with no @. None of them may open home or store a user.
        fill(splash, "", "9876543210", "asha@example.com");
        assertEquals("Please enter valid name", ((EditText) splash.findViewById(R.id.register_name_et)).getError());
        fill(splash, "Asha", "98765", "asha@example.com");
        assertEquals("Please enter valid mobile number", ((EditText) splash.findViewById(R.id.register_number_et)).getError());
        fill(splash, "Asha", "9876543210", "asha-example.com");
        assertEquals("Please enter valid email", ((EditText) splash.findViewById(R.id.register_email_et)).getError());

        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(new DBHandler(app).checkUserRegistration());
    }

    @Test
    public void refusalShowsItsMessageAndStillOpensHome() {
        SplashActivity splash = showForm();
        // A whitespace-only name gets past the local check, but registration is refused: the
        // support toast shows, home still opens, and no user is stored.
        fill(splash, "   ", "9876543210", "asha@example.com");

        assertEquals("Something went wrong could not register,please contact support", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), nextActivityName());
        assertNull(new DBHandler(app).checkUserRegistration());
    }

    @Test
    public void unreadableReplyShowsSupportMessageAndOpensHome() throws Exception {
        SplashActivity splash = showForm();
        // The reply body is an HTML page here. A reply the app cannot read must end the same way
        // as a refusal: the support toast, then home.
        answerWithBody("<html>Service unavailable</html>");
        fill(splash, "Asha Rao", "9876543210", "asha@example.com");

        assertEquals("Something went wrong could not register,please contact support", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), nextActivityName());
    }

    @Test
    public void skipOpensHomeAndOfflineRegisterToastsNoConnection() {
        SplashActivity splash = showForm();
        // Going offline after the form is shown means the register tap stops at the connection
        // check, with a toast and no navigation. Skip still opens home.
        setOnline(false);
        fill(splash, "Asha", "9876543210", "asha@example.com");
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        splash.findViewById(R.id.splash_act_skip_btn).performClick();
        assertEquals(HomeActivity.class.getName(), nextActivityName());
    }
}
