/*
 * Hosts two screens chosen by the launching intent's "type" extra: a settings form that
 * re-registers the user, and a contact form that posts a query and loads a FAQ list. Each form
 * checks its fields, then starts a background task and shows a progress dialog. The register
 * result comes back through registerHandler; the query and FAQ results come back in each inner
 * task's onPostExecute. The two progress-dialog fields are shared between onCreate, those
 * callbacks, onPause and onDestroy, and each of them dismisses a dialog and then sets the field to
 * null.
 */
package com.calvovia.calvovia.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.helpers.DBHandler;
import com.calvovia.calvovia.interfaces.RegisterAsyncHandlerInterface;
import com.calvovia.calvovia.models.UserModel;
import com.calvovia.calvovia.tasks.RegisterAsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OthersActivity extends AppCompatActivity implements RegisterAsyncHandlerInterface {
    /**
     * Progress dialog for whichever form is submitting; the settings and contact forms both reuse
     * this one field, since only one of them is shown at a time.
     */
    ProgressDialog loadDataDialog;
    /**
     * Shared helper for the user model, connectivity checks, connection setup and stream reading.
     */
    ApplicationInteractor applicationInteractor = ApplicationInteractor.getInstance();
    /**
     * Progress dialog shown only while the FAQ list loads on the contact screen.
     */
    ProgressDialog loadFaqDataDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        Intent intent = getIntent();
        // Callers must supply this extra, because the checks below call equalsIgnoreCase on it
        // directly. Any value other than "edit" or "contact_us" leaves both layouts as the XML
        // sets them, and wires no listeners.
        String type = intent.getStringExtra("type");

        LinearLayout setting_layout = (LinearLayout)findViewById(R.id.settings_layout);
        LinearLayout contact_us = (LinearLayout)findViewById(R.id.contact_us_layout);

        UserModel userModel = applicationInteractor.getUserModel();

        if(type.equalsIgnoreCase("edit")) {
            setTitle("Settings");
            setting_layout.setVisibility(View.VISIBLE);
            contact_us.setVisibility(View.GONE);

            final EditText nameET = (EditText)findViewById(R.id.setting_name_et);
            final EditText numberET = (EditText)findViewById(R.id.setting_number_et);
            final EditText emailET = (EditText)findViewById(R.id.setting_email_et);

            // When no user is stored, the form starts empty and the user must type every field.
            if(userModel != null) {
                nameET.setText(userModel.getName());
                numberET.setText(userModel.getNumber());
                emailET.setText(userModel.getEmail());
            }

            Button cancelBtn = (Button)findViewById(R.id.setting_cancel_btn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    finish();
                }
            });

            Button updateBtn = (Button)findViewById(R.id.setting_update_btn);
            // Checks run in order, and only the first failing field gets an error. For example, an
            // empty name stops the checks before the number is looked at.
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = nameET.getText().toString();
                    String number = numberET.getText().toString();
                    String email = emailET.getText().toString();
                    if (name == null || name.isEmpty()) {
                        nameET.setFocusable(true);
                        nameET.setError("Please enter valid name");
                    } else if (number == null || number.length() < 10 ) {
                        numberET.setFocusable(true);
                        numberET.setError("Please enter valid mobile number");
                    } else if (email == null || !(email.contains("@") && email.contains(".") )) {
                        emailET.setFocusable(true);
                        emailET.setError("Please enter valid email");
                    } else {
                        // Sent as the device id whenever the phone-state permission is missing or
                        // no TelephonyManager is available.
                        String IMEI="NA";

                        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                            if(telephonyManager != null) {
                                IMEI = telephonyManager.getDeviceId();
                            }
                        }

                        if (applicationInteractor.isConnectionAvailable(view.getContext())) {
                            DBHandler dbHandler = new DBHandler(view.getContext());
                            // The activity passes itself as the handler, so the task's result
                            // comes back through registerHandler. Arguments are ordered name,
                            // number, device id, email.
                            RegisterAsyncTask registerAsyncTask = new RegisterAsyncTask(OthersActivity.this, dbHandler);
                            registerAsyncTask.execute(name, number, IMEI, email);
                            // The dialog is created after execute(), but the task's result arrives
                            // on the main thread only after this click handler returns, so the
                            // field is set by then.
                            loadDataDialog = new ProgressDialog(view.getContext());
                            loadDataDialog.setMessage("Loading...");
                            // Back dismisses the dialog but touches outside it do not. Dismissing
                            // does not stop the task running in the background.
                            loadDataDialog.setCancelable(true);
                            loadDataDialog.setCanceledOnTouchOutside(false);
                            loadDataDialog.show();
                        } else {
                            Toast.makeText(OthersActivity.this, "No Internet connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else if(type.equalsIgnoreCase("contact_us")) {
            setTitle("Contact Us");
            setting_layout.setVisibility(View.GONE);
            contact_us.setVisibility(View.VISIBLE);

            final EditText nameET = (EditText) findViewById(R.id.contact_us_name_et);
            final EditText numberET = (EditText) findViewById(R.id.contact_us_number_et);
            final EditText queryET = (EditText) findViewById(R.id.contact_us_query);
            if (userModel != null) {
                nameET.setText(userModel.getName());
                numberET.setText(userModel.getNumber());
            }

            Button submitBtn = (Button) findViewById(R.id.contact_us_submit);
            // Same first-failure-wins validation as the settings form, but the third field is a
            // non-empty free-text query instead of an email.
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = nameET.getText().toString();
                    String number = numberET.getText().toString();
                    String query = queryET.getText().toString();
                    if (name == null || name.isEmpty()) {
                        nameET.setFocusable(true);
                        nameET.setError("Please enter valid name");
                    } else if (number == null || number.length() < 10 ) {
                        numberET.setFocusable(true);
                        numberET.setError("Please enter valid mobile number");
                    } else if (query == null || query.isEmpty()) {
                        queryET.setFocusable(true);
                        queryET.setError("Please enter valid query");
                    } else {

                        if (applicationInteractor.isConnectionAvailable(view.getContext())) {
                            SubmitQueryAsyncTask submitQueryAsyncTask = new SubmitQueryAsyncTask();
                            // Arguments are ordered name, number, query, which matches the segment
                            // indexes read in SubmitQueryAsyncTask.
                            submitQueryAsyncTask.execute(name, number, query);
                            loadDataDialog = new ProgressDialog(view.getContext());
                            loadDataDialog.setMessage("Submitting Query...");
                            loadDataDialog.setCancelable(true);
                            loadDataDialog.setCanceledOnTouchOutside(false);
                            loadDataDialog.show();
                        } else {
                            Toast.makeText(OthersActivity.this, "No Internet connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // The FAQ loads as soon as the contact screen opens, independently of the submit
            // button. Its own dialog field lets a query submission and the FAQ load overlap
            // without one closing the other's dialog.
            loadFaqDataDialog = new ProgressDialog(OthersActivity.this);
            loadFaqDataDialog.setMessage("Loading Faq...");
            loadFaqDataDialog.setCancelable(true);
            loadFaqDataDialog.setCanceledOnTouchOutside(false);
            loadFaqDataDialog.show();
            GetFAQAsyncTask getFAQAsyncTask = new GetFAQAsyncTask();
            getFAQAsyncTask.execute("none");
        }

    }

    /**
     * Called back through RegisterAsyncHandlerInterface with the register task's result message.
     * It closes the settings dialog, then toasts the message.
     */
    @Override
    public void registerHandler(String message) {
        // Dismissing can throw if the window is already gone. Both catches ignore that, and
        // finally clears the field either way.
        try {
            if (loadDataDialog != null && loadDataDialog.isShowing()) {
                loadDataDialog.dismiss();
            }
        }
        catch (IllegalArgumentException e) {

        }
        catch (Exception e2) {

        }
        finally {
            loadDataDialog = null;
        }
        // Only the exact word "Successful" (ignoring case) is replaced by the update text. Any
        // other message is shown as received, and an empty one shows no toast.
        if(message.equalsIgnoreCase("Successful")) {
            message = "Successfully Upadted";
        }
        if(message != null && !message.isEmpty()) {
            Toast temp = Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT);
            temp.show();
        }
    }

    /**
     * Posts the contact form to the submitQuery URL resource off the main thread, then reports
     * success or failure with a toast.
     */
    private class SubmitQueryAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute. It stays 0 if no response code was
         * read, and onPostExecute then shows nothing.
         */
        private int responseCode;

        @Override
        protected String doInBackground(String ... segment) {
            // will contain the raw JSON response as a string.
            String response = null;
            InputStream is = null;

            try {
                String urlString = getString(R.string.submitQuery);

                // Passes the URL, 120000 and "POST" to the helper. A null connection skips the
                // request, so response stays null and responseCode stays 0.
                HttpURLConnection connection = applicationInteractor.getHttpURLConnection(urlString, 120000, "POST");

                if(connection != null) {

                    // Builds a form-encoded body. For example, name "A B", phone "9876543210" and
                    // query "Hi?" give "name=A%20B&phone_number=9876543210&query=Hi%3F".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("name", segment[0])
                            .appendQueryParameter("phone_number", segment[1])
                            .appendQueryParameter("query", segment[2]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = connection.getOutputStream();

                    BufferedWriter writer;
                    // StandardCharsets is available only from KitKat onward. Older devices name
                    // the charset as a string, and both branches write UTF-8.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    } else {
                        writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    }

                    writer.write(query);
                    writer.flush();
                    // The writer and stream must be closed before reading the response.
                    // getOutputStream already opened the connection, so the connect() below has no
                    // further effect.
                    writer.close();
                    os.close();

                    connection.connect();
                    responseCode = connection.getResponseCode();
                    is = connection.getInputStream();
                    response = applicationInteractor.readIt(is);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // The exception text is returned in place of a body. onPostExecute ignores it
                // unless a 200 code was already recorded.
                response = e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                response = e.toString();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                if (loadDataDialog != null && loadDataDialog.isShowing()) {
                    loadDataDialog.dismiss();
                }
            }
            catch (IllegalArgumentException e) {

            }
            catch (Exception e2) {

            }
            finally {
                loadDataDialog = null;
            }
            // Only a 200 reply is parsed. Other codes close the dialog silently, without a toast.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject respOBJ = null;
                try {
                    // Expects a JSON object with a "status" string. A body that does not parse, or
                    // lacks "status", is only logged, and no toast appears.
                    respOBJ = new JSONObject(response.trim());
                    if (respOBJ.getString("status").equalsIgnoreCase("Success")) {
                        Toast temp = Toast.makeText(getApplicationContext(), "Query submitted, we will contact you soon!", Toast.LENGTH_SHORT);
                        temp.show();
                    } else {
                        Toast temp = Toast.makeText(getApplicationContext(), "Some error occured. Please try again later", Toast.LENGTH_SHORT);
                        temp.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the FAQ list with a GET to the faqURL resource and, on a "Success" status, builds
     * the expandable FAQ rows from its "details" array.
     */
    private class GetFAQAsyncTask extends AsyncTask<String, Void, String> {

        private int responseCode;

        @Override
        protected String doInBackground(String ... segment) {
            // will contain the raw JSON response as a string.
            String response = null;
            InputStream is = null;

            try {

                // Same helper as the query task but with "GET" and no request body, so the
                // connection is opened directly.
                HttpURLConnection connection = applicationInteractor.getHttpURLConnection(getString(R.string.faqURL), 120000, "GET");

                if(connection != null) {

                    connection.connect();
                    responseCode = connection.getResponseCode();
                    is = connection.getInputStream();
                    response = applicationInteractor.readIt(is);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                response = e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                response = e.toString();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                // Unlike the query task, this clears only the FAQ dialog. It leaves loadDataDialog
                // alone so a query submission that is still running keeps its own dialog.
                if (loadFaqDataDialog != null && loadFaqDataDialog.isShowing()) {
                    loadFaqDataDialog.dismiss();
                }
            }
            catch (IllegalArgumentException e) {

            }
            catch (Exception e2) {

            }
            finally {
                loadFaqDataDialog = null;
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject respOBJ = null;
                try {
                    respOBJ = new JSONObject(response.trim());
                    if (respOBJ.getString("status").equalsIgnoreCase("Success")) {
                        // "details" must be an array of objects with "question" and "answer"
                        // strings. A missing array throws JSONException here, which is caught and
                        // logged below, so no rows appear.
                        inflateFAQ(respOBJ.getJSONArray("details"));
                    } else {
                        Toast temp = Toast.makeText(getApplicationContext(), "Some error occured. Please try again later", Toast.LENGTH_SHORT);
                        temp.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one expandable row per array entry to contact_us_faq_ll, in array order. A null or
     * empty array adds nothing.
     */
    private void inflateFAQ(JSONArray faqData) {
        if(faqData != null && faqData.length() > 0) {
            for (int index = 0; index < faqData.length(); index++) {
                final LayoutInflater inflater = getLayoutInflater();
                final LinearLayout contactUsFaqLL = (LinearLayout) findViewById(R.id.contact_us_faq_ll);
                // A fresh row is inflated for every entry, so each listener below refers only to
                // its own row's header, answer and toggle.
                final LinearLayout exapndedDataItemLL = (LinearLayout)inflater.inflate(R.layout.expanded_data_item_layout, null);
                JSONObject singleFAQData = null;
                try {
                    // If this entry or one of its strings cannot be read, the catch logs it. The
                    // row is still added below, with whatever text was set before the failure.
                    singleFAQData = faqData.getJSONObject(index);
                    final TextView name = (TextView) exapndedDataItemLL.findViewById(R.id.exapnded_data_item_header);
                    final TextView textData = (TextView) exapndedDataItemLL.findViewById(R.id.exapnded_data_item_text);
                    final ImageButton button = (ImageButton) exapndedDataItemLL.findViewById(R.id.exapnded_data_item_toggle);
                    name.setText(singleFAQData.getString("question"));
                    textData.setText(singleFAQData.getString("answer"));

                    // Toggles the answer: hidden (GONE) shows it with an up arrow, and any other
                    // state hides it with a down arrow. Starting visibility comes from the row
                    // layout.
                    button.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(textData.getVisibility() == View.GONE) {
                                button.setImageResource(R.drawable.up_arrow);
                                textData.setVisibility(View.VISIBLE);
                            }
                            else {
                                button.setImageResource(R.drawable.down_arrow);
                                textData.setVisibility(View.GONE);
                            }
                        }
                    });

                    // The question header toggles the answer exactly as the arrow button does, so
                    // tapping either one has the same effect.
                    name.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(textData.getVisibility() == View.GONE) {
                                button.setImageResource(R.drawable.up_arrow);
                                textData.setVisibility(View.VISIBLE);
                            }
                            else {
                                button.setImageResource(R.drawable.down_arrow);
                                textData.setVisibility(View.GONE);
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try, so entries whose JSON failed still get a row.
                contactUsFaqLL.addView(exapndedDataItemLL);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (loadDataDialog != null && loadDataDialog.isShowing()) {
                loadDataDialog.dismiss();
            }
        }
        catch (IllegalArgumentException e) {

        }
        catch (Exception e2) {

        }
        finally {
            loadDataDialog = null;
        }

        try {
            if (loadFaqDataDialog != null && loadFaqDataDialog.isShowing()) {
                loadFaqDataDialog.dismiss();
            }
        }
        catch (IllegalArgumentException e) {
            // Ends the method, but finally still clears the field first.
            return;
        }
        catch (Exception e2) {
            return;
        }
        finally {
            loadFaqDataDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (loadDataDialog != null && loadDataDialog.isShowing()) {
                loadDataDialog.dismiss();
            }
        }
        catch (IllegalArgumentException e) {

        }
        catch (Exception e2) {

        }
        finally {
            loadDataDialog = null;
        }

        try {
            if (loadFaqDataDialog != null && loadFaqDataDialog.isShowing()) {
                loadFaqDataDialog.dismiss();
            }
        }
        catch (IllegalArgumentException e) {
            return;
        }
        catch (Exception e2) {
            return;
        }
        finally {
            loadFaqDataDialog = null;
        }
    }
}
