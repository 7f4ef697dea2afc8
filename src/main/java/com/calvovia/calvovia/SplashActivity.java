/*
 * Shows an animated splash screen and then either opens the home screen for a stored user or
 * offers a registration form. While the icon scales down and the title and footer fade in, the
 * header image is downloaded and news is synced in the background when a connection exists. Five
 * seconds after onPostCreate, show() asks the local database for a registered user and goes
 * straight home if one exists. Otherwise it wires up the form, whose register button validates
 * input and starts RegisterAsyncTask with this activity as its handler. registerHandler then
 * closes the progress dialog, shows the outcome and opens the home screen.
 */
package com.calvovia.calvovia;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovia.calvovia.activities.HomeActivity;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.helpers.DBHandler;
import com.calvovia.calvovia.interfaces.RegisterAsyncHandlerInterface;
import com.calvovia.calvovia.models.UserModel;
import com.calvovia.calvovia.tasks.DownloadImageTask;
import com.calvovia.calvovia.tasks.NewsSyncAsyncTask;
import com.calvovia.calvovia.tasks.RegisterAsyncTask;

import org.json.JSONArray;

public class SplashActivity extends Activity implements RegisterAsyncHandlerInterface {

    private DBHandler dbHandler;

    private ProgressDialog registerLoadingDialog;

    private Button skipBtn;
    private Button registerBtn;

    private EditText nameET;
    private EditText numberET;
    private EditText emailET;

    /**
     * Process-wide singleton: show() stores the found user here, and onPostCreate stores an empty
     * news array here when offline.
     */
    private ApplicationInteractor applicationInteractor = ApplicationInteractor.getInstance();
    private TextView spashHeader;
    private TextView splashFooter;
    private ImageView splashIcon;

    private ImageView splashRegisterHeader;

    /**
     * The number of milliseconds to wait before showing the registration
     * controls or moving on to the home screen.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 5000;


    /**
     * The view upon which the system UI will be hidden
     */
    private View mContentView;

    /**
     * Runs the delayed show(); the pending run is dropped when the activity is destroyed.
     */
    private final Handler hideHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Must be set here, because hide() in onPostCreate changes its visibility and onPostCreate
        // runs after onCreate.
        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mContentView = findViewById(R.id.fullscreen_content);

        // Initialize database handler
        dbHandler = new DBHandler(this);

        spashHeader = (TextView) findViewById(R.id.splash_title);
        splashFooter = (TextView) findViewById(R.id.splash_footer);
        splashIcon = (ImageView) findViewById(R.id.splash_icon);
        splashRegisterHeader = (ImageView) findViewById(R.id.splash_login_header);

        // Loads the header image from the URL string resource in the background, straight into the
        // registration header view.
        DownloadImageTask downloadImageTask = new DownloadImageTask(splashRegisterHeader);
        downloadImageTask.execute(getString(R.string.headerImageURL));

        Animation splash_icon_anim = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        splashIcon.startAnimation(splash_icon_anim);
        // Adding the listener right after startAnimation still catches the end, because the
        // animation only advances on later frames.
        splash_icon_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splashIcon.setVisibility(View.GONE);
                spashHeader.setVisibility(View.VISIBLE);
                splashFooter.setVisibility(View.VISIBLE);
                // Goes from 20% to full opacity over 2000 ms; setFillAfter keeps full opacity once
                // it ends, and one instance drives both views so they fade in step.
                AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
                fadeIn.setDuration(2000);
                fadeIn.setFillAfter(true);
                spashHeader.startAnimation(fadeIn);
                splashFooter.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the controls now and show them again after a delay
        hide();

        // With no connection, an empty array is stored in place of synced news.
        if (applicationInteractor.isConnectionAvailable(this)) {
            NewsSyncAsyncTask newsSyncAsyncTask = new NewsSyncAsyncTask(this);
            newsSyncAsyncTask.execute("news");
        }
        else {
            applicationInteractor.setNews(new JSONArray());
        }
    }

    private View mControlsView;

    /**
     * Hides the controls and schedules show() once, AUTO_HIDE_DELAY_MILLIS (5000 ms) later, on the
     * main thread, unless the activity is destroyed first.
     */
    private void hide() {
        mControlsView.setVisibility(View.GONE);

        // Schedule a runnable to display UI elements after a delay
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * A non-null user from the database counts as registered and skips the form; the skip and
     * register listeners are set only on this unregistered path.
     */
    private void show() {
        // Check if registered: then directly go to the home page
        UserModel userModel = dbHandler.checkUserRegistration();
        if (userModel != null) {
            applicationInteractor.setUserModel(userModel);
            loadHomeActivity();
        }
        else {

            // Show and initialize components
            skipBtn = (Button) findViewById(R.id.splash_act_skip_btn);
            // Skipping opens the home screen without storing any user; this activity is not
            // finished, so it stays on the back stack.
            skipBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadHomeActivity();
                        }
                    }
            );

            nameET = (EditText) findViewById(R.id.register_name_et);
            numberET = (EditText) findViewById(R.id.register_number_et);
            emailET = (EditText) findViewById(R.id.register_email_et);

            registerBtn = (Button) findViewById(R.id.splash_act_register_button);
            registerBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String nameStr = nameET.getText().toString();
                            String numberStr = numberET.getText().toString();
                            String emailStr = emailET.getText().toString();

                            // Fields are checked in order and only the first failing one gets an
                            // error.
                            if (nameStr == null || nameStr.isEmpty()) {
                                nameET.setFocusable(true);
                                nameET.setError("Please enter valid name");
                            }
                            else if (numberStr == null || numberStr.length() < 10) {
                                numberET.setFocusable(true);
                                numberET.setError("Please enter valid mobile number");
                            }
                            else if (emailStr == null || !(emailStr.contains("@") && emailStr.contains("."))){
                                emailET.setFocusable(true);
                                emailET.setError("Please enter valid email");
                            }
                            else if (applicationInteractor.isConnectionAvailable(v.getContext())) {
                                // Kept in a field so registerHandler can dismiss it when the task
                                // reports back.
                                registerLoadingDialog = ProgressDialog.show(v.getContext(), "",
                                        "Registering...");

                                // Stays "NA" when READ_PHONE_STATE is not granted or no telephony
                                // service is returned.
                                String IMEI = "NA";
                                // Check for approriate permissions
                                if (ContextCompat.checkSelfPermission(SplashActivity.this.getApplicationContext(),
                                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    if (telephonyManager != null)
                                        IMEI = telephonyManager.getDeviceId();
                                }

                                RegisterAsyncTask registerAsyncTask = new RegisterAsyncTask(SplashActivity.this, dbHandler);
                                // Arguments go in the order name, number, IMEI, email.
                                registerAsyncTask.execute(nameStr, numberStr, IMEI, emailStr);
                            } else {
                                Toast.makeText(v.getContext(), "No internet connection",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );

            // Show the activity to the user
            mControlsView.setVisibility(View.VISIBLE);
            // Hides the splash content so only the registration controls remain.
            mContentView.setVisibility(View.GONE);
            nameET.setFocusable(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, including the
        // delayed show().
        hideHandler.removeCallbacksAndMessages(null);
    }

    private void loadHomeActivity() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
    }

    @Override
    public void registerHandler(String message) {

        try {
            // Dismisses only a dialog that is still showing; the finally block clears the field
            // even if dismiss throws.
            if (registerLoadingDialog != null && registerLoadingDialog.isShowing()) {
                registerLoadingDialog.dismiss();
                registerLoadingDialog = null;
            }
        }
        catch (Exception e) {

        }
        finally {
            registerLoadingDialog = null;
        }

        // "Successful" in any case becomes a fuller message; any other text is shown as given, and
        // an empty message shows no toast.
        if (message.equalsIgnoreCase("Successful"))
            message = "Registration Successful";

        if (message != null && !message.isEmpty()) {
            Toast temp = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            temp.show();
        }

        // The home screen opens after every result, success or not.
        loadHomeActivity();
    }
}
