/*
 * Shows a searchable list of admit results of one kind, chosen by the "type" string that the
 * launching intent carries. onCreate binds the views and builds the adapter. onPostCreate, which
 * Android calls after onCreate, then either starts a background POST for that type or, when
 * offline, swaps the list for a retry panel that sends the same request once a connection appears.
 * The task sends the type, and its completion on the UI thread closes the shared loadData dialog
 * and hands the "details" array to the adapter. Typing in the edit box lowercases the text and
 * passes it to the adapter's filter on every change.
 */
package com.calvovia.calvovia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.adapters.AdmitResultListAdaptar;
import com.calvovia.calvovia.helpers.ApplicationInteractor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultAdmitActivity extends Activity {
    EditText            admitResutTextView;
    /**
     * Shared helper instance used for connectivity checks, opening connections and reading
     * response bodies.
     */
    private ApplicationInteractor applicationInteractor = ApplicationInteractor.getInstance();
    AdmitResultListAdaptar        admitResultListAdaptar;
    ListView                      admitResutListView;
    /**
     * Loading dialog shared by onPostCreate, the retry handler, the task and the lifecycle
     * methods; whichever one closes it sets it to null, so the others skip it.
     */
    ProgressDialog                loadData;
    /**
     * Value of the intent's "type" extra, kept so the retry handler can resend the same request;
     * it is null when the extra is absent.
     */
    String                        type;
    LinearLayout                  noInternetLayout;
    ImageButton retryButton, backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_admit);
        admitResutTextView = (EditText) findViewById(R.id.activity_ral_edit);
        // The adapter is created here, before onPostCreate registers the text watcher and starts
        // the task, because Android runs onPostCreate after onCreate.
        admitResultListAdaptar = new AdmitResultListAdaptar(ResultAdmitActivity.this);
        admitResutListView = (ListView)findViewById(R.id.activity_ral_list_view);
        noInternetLayout = (LinearLayout)findViewById(R.id.no_internet_activity_ral);
        retryButton = (ImageButton)findViewById(R.id.retry_activity_ral);
        backButton = (ImageButton)findViewById(R.id.activity_ral_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultAdmitActivity.this.finish();
            }
        });
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        if(applicationInteractor.isConnectionAvailable(ResultAdmitActivity.this)){
            loadData = new ProgressDialog(ResultAdmitActivity.this);
            loadData.setMessage("Loading...");
            // The back key cancels the dialog but outside touches do not; cancelling only hides
            // the dialog, and the task keeps running and still fills the list.
            loadData.setCancelable(true);
            loadData.setCanceledOnTouchOutside(false);
            loadData.show();
            AdmitResultAsynckTask admitResultAsynckTask = new AdmitResultAsynckTask();
            admitResultAsynckTask.execute(type);
        }else{
            // Offline path: the list is hidden and the retry panel shown, and the retry listener
            // is set only here.
            admitResutListView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked again at click time; on success the list comes back,
                    // the panel hides and a new task runs with the same type, otherwise only a
                    // toast appears and the panel stays.
                    if (applicationInteractor.isConnectionAvailable(v.getContext())) {
                        loadData = new ProgressDialog(v.getContext());
                        loadData.setMessage("Loading...");
                        loadData.setCancelable(true);
                        loadData.setCanceledOnTouchOutside(false);
                        loadData.show();
                        admitResutListView.setVisibility(View.VISIBLE);
                        noInternetLayout.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);
                        AdmitResultAsynckTask admitResultAsynckTask = new AdmitResultAsynckTask();
                        admitResultAsynckTask.execute(type);
                    } else {
                        Toast.makeText(ResultAdmitActivity.this.getApplicationContext(), "No Internet connection available.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        admitResutTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is lowercased before each filter call, so "Main" and "main" reach the
                // adapter as the same string.
                String text = s.toString()
                        .toLowerCase();
                admitResultListAdaptar.filter(text);

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the loading dialog as the activity pauses; any exception from dismiss is
        // ignored, and the finally block nulls the field in every case, so a task completing later
        // finds null and skips it.
        try{
            if(loadData!=null){
                loadData.dismiss();
                loadData = null;
            }
        }catch(Exception e){

        }finally{
            loadData=null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the onPause cleanup; if onPause already ran, loadData is null and only the
        // finally assignment takes effect.
        try{
            if(loadData!=null){
                loadData.dismiss();
                loadData = null;
            }
        }catch(Exception e){

        }finally{
            loadData=null;
        }
    }
    /**
     * Runs the POST off the UI thread and applies the result on it; responseCode is written in
     * doInBackground and read in onPostExecute, and it stays 0 when no connection was opened or
     * the request threw before the status was read.
     */
    private class AdmitResultAsynckTask extends AsyncTask<String, Void, String> {
        private int responseCode;
        @Override
        protected void onPostExecute(String s) {
            // The dialog may already be gone after onPause or a back-key cancel, so it is
            // dismissed only while it still shows, and any error is ignored.
            try {
                if (loadData != null) {
                    if (loadData.isShowing()) {
                        loadData.dismiss();
                    }
                }
            }catch (IllegalArgumentException e)
            {

            }catch(Exception e)
            {

            }
            finally{
                loadData = null;
            }
            // Any code other than 200, including the 0 left by a failed request, goes to the
            // connection toast.
            if(responseCode == HttpURLConnection.HTTP_OK){
                try{
                    JSONObject respOBJ = new JSONObject(s.trim());
                    // The list is filled only when "status" is exactly "Success"; "details" is
                    // read as JSON text and parsed into an array for the adapter, while any other
                    // status or a parse error leaves the list unchanged with no message.
                    if(respOBJ.getString("status").equals("Success"))
                    {
                        admitResultListAdaptar.setData(new JSONArray(respOBJ.getString("details")));
                        admitResutListView.setAdapter(admitResultListAdaptar);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                Toast temp = Toast.makeText(ResultAdmitActivity.this.getApplicationContext(), "Could not connect to server.", Toast.LENGTH_SHORT);
                temp.show();
            }
        }

        @Override
        protected String doInBackground(String... type) {
            InputStream is = null;
            String data = null;
            try {
                HttpURLConnection conn = applicationInteractor.getHttpURLConnection(getString(R.string.getAdmitResultLinkData),120000,"POST");

                if(conn!=null){
                    // Encodes the type as a form body; for example, type "abc" becomes "type=abc".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("type",type[0]);
                    String query = builder.build()
                            .getEncodedQuery();
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter bufferedWriter;
                    bufferedWriter = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8")
                    );
                    // The body is written and the writer closed before the status is read;
                    // getOutputStream already opens the connection, so the later connect() adds
                    // nothing.
                    bufferedWriter.write(query);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    conn.connect();
                    // The code is stored before getInputStream because that call throws for error
                    // statuses such as 404; responseCode then holds 404 and data holds the
                    // exception text.
                    responseCode = conn.getResponseCode();
                    is = conn.getInputStream();
                    data = applicationInteractor.readIt(is);
                }
            }
            catch (MalformedURLException e) {
                // MalformedURLException extends IOException and so must be caught first; both
                // handlers return the exception text as the result.
                e.printStackTrace();
                data = e.toString();
            }catch (IOException e) {
                e.printStackTrace();
                data = e.toString();
            }
            finally {
                // Closes the response stream whether or not reading succeeded; a failure to close
                // is only logged.
                if(is!=null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return data;
        }
    }
}
