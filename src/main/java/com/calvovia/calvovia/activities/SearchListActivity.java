/*
 * Lists exams or colleges for one category, filters them by typed text, and toggles an item's
 * favorite flag on the server. onCreate binds the views and the adapter. onPostCreate then maps
 * the intent's "type" to a code, 1 for "college" and 0 otherwise, and joins that code with the
 * category id into a key for the helper's shared cache. It shows cached data at once or fetches it
 * with SearchListData, which stores the result under the same key. The
 * SearchAddRemoveFavoriteInterface callback starts AddRemoveFavoriteAsyncTask, which updates the
 * adapter row on success. Both tasks send the stored user's id, or -1 when there is none.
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
import com.calvovia.calvovia.adapters.SearchListAdaptar;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.interfaces.SearchAddRemoveFavoriteInterface;
import com.calvovia.calvovia.models.UserModel;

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

public class SearchListActivity extends Activity implements SearchAddRemoveFavoriteInterface{
    private ApplicationInteractor applicationInteractor = ApplicationInteractor.getInstance();
    ListView           searchListView;
    SearchListAdaptar  searchListAdaptar;
    EditText           searchTextView;
    LinearLayout       noInternetLayout;
    /**
     * Dialog for favorite requests, separate from loadData; onPause and onDestroy touch only
     * loadData, so only the favorite task's completion closes this one.
     */
    ProgressDialog     addFavoriteLoadDialog;
    ImageButton        retryButton, backButton;
    /**
     * Category id from the intent, -1 when the extra is missing; id 8 also makes each load and
     * favorite change call the adapter's filterFavorite.
     */
    long               category_id = -1L;
    ProgressDialog     loadData;
    String             type;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        category_id = intent.getLongExtra("category_id",-1L);
        int typeInteger =0;
        // Example: type "College" with category 3 gives typeInteger 1 and the key "1_3"; any other
        // type, such as "exam", gives 0.
        if(type.equalsIgnoreCase("college")){
            typeInteger =1;
        }
        // cached lists are keyed by "<typeCode>_<categoryId>"
        if(applicationInteractor.getCollegeExamListData(Integer.toString(typeInteger)+"_"+Long.toString(category_id))!=null)
        {
            // Cache hit: the adapter is filled at once with no request or dialog, gets the type
            // name, and has filterFavorite called after setData, the same order as on the network
            // path.
            searchListAdaptar.setType(type);
            searchListAdaptar.setData(applicationInteractor.getCollegeExamListData(typeInteger+"_"+Long.toString(category_id)));
            if(category_id == 8L){
                searchListAdaptar.filterFavorite();
            }
            searchListView.setAdapter(searchListAdaptar);
        }
        else{
            if(applicationInteractor.isConnectionAvailable(SearchListActivity.this)){
                loadData = new ProgressDialog(SearchListActivity.this);
                loadData.setMessage("Loading...");
                loadData.setCancelable(true);
                loadData.setCanceledOnTouchOutside(false);
                loadData.show();
                SearchListData searchListData = new SearchListData();
                // Task parameters are positional: URL, category id, type code; doInBackground
                // reads them back by index, and the cache key is rebuilt from the last two, e.g.
                // "1" and "3" give "1_3".
                searchListData.execute(getString(R.string.getExamCollegeDataURL),String.valueOf(category_id),String.valueOf(typeInteger));
            }else{
                searchListView.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                // Set only when the first check fails; a click checks connectivity again and
                // recomputes the type code as above before running the task, otherwise it only
                // shows a toast. Retry always fetches and does not consult the cache.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (applicationInteractor.isConnectionAvailable(v.getContext())) {
                            loadData = new ProgressDialog(v.getContext());
                            loadData.setMessage("Loading...");
                            loadData.setCancelable(true);
                            loadData.setCanceledOnTouchOutside(false);
                            loadData.show();
                            searchListView.setVisibility(View.VISIBLE);
                            noInternetLayout.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);
                            SearchListData searchListData = new SearchListData();
                            int tempType = 0;
                            if(type.equalsIgnoreCase("college")){
                                tempType =1;
                            }
                            searchListData.execute(getString(R.string.getExamCollegeDataURL),String.valueOf(category_id),String.valueOf(tempType));
                        } else {
                            Toast.makeText(SearchListActivity.this.getApplicationContext(), "No Internet connection available.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }

        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString()
                        .toLowerCase();
                // Each edit lowercases the text and passes it to the adapter's filter, so "Delhi"
                // and "delhi" reach it as the same string.
                searchListAdaptar.filter(text);

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        searchTextView = (EditText) findViewById(R.id.search_edit_text);
        // The adapter must exist before onPostCreate uses it; Android runs onPostCreate after
        // onCreate.
        searchListAdaptar = new SearchListAdaptar(SearchListActivity.this);
        searchListView = (ListView)findViewById(R.id.search_list_view);
        noInternetLayout = (LinearLayout)findViewById(R.id.no_internet_search_layout);
        retryButton = (ImageButton)findViewById(R.id.retry_exam_college);
        backButton = (ImageButton)findViewById(R.id.searc_activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchListActivity.this.finish();
            }
        });
    }

    /**
     * Fetches the list for one category and type code; type and category are copied from params in
     * doInBackground so that onPostExecute can build the cache key, and responseCode stays 0 if no
     * connection opened or the request failed before the status was read.
     */
    public  class SearchListData extends AsyncTask<String,Void,String>{
        private int responseCode;
        private String type;
        private String category;
        @Override
        protected void onPostExecute(String s) {
            try {
                // loadData may already be null after onPause; the dialog is closed only if it is
                // still showing, and any errors are ignored.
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
            // Codes other than 200, including 0 from a failed request, show the connection toast
            // and leave the cache untouched.
            if(responseCode == HttpURLConnection.HTTP_OK){
                try{
                    JSONObject respOBJ = new JSONObject(s.trim());
                    if(respOBJ.getString("status").equals("Success"))
                    {
                        // The adapter gets the activity's type name, as on the cached path; this
                        // task's own type field holds the code "0" or "1".
                        searchListAdaptar.setType(SearchListActivity.this.type);
                        // On "Success" the parsed "details" array is both shown and cached under
                        // the type-category key, so the next open of the same category skips the
                        // network; any other status or a JSON error leaves the list and the cache
                        // unchanged with no message.
                        JSONArray examCollegeListDataArray =  new JSONArray(respOBJ.getString("details"));
                        searchListAdaptar.setData(examCollegeListDataArray);
                        applicationInteractor.addCollegeExamListData(type + "_" + category, examCollegeListDataArray);
                        // Category 8 gets filterFavorite here too, matching the cached path.
                        if(category_id == 8l)
                            searchListAdaptar.filterFavorite();
                        searchListView.setAdapter(searchListAdaptar);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                Toast temp = Toast.makeText(SearchListActivity.this.getApplicationContext(), "Could not connect to server.", Toast.LENGTH_SHORT);
                temp.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            String data = null;
            type = params[2];
            category = params[1];
            try {
                HttpURLConnection conn = applicationInteractor.getHttpURLConnection(params[0],120000,"POST");

                if(conn!=null){
                    // userID stays -1 when the helper has no stored user, and -1 is then sent as
                    // user_id.
                    long userID=-1;
                    UserModel userModel = applicationInteractor.getUserModel();
                    if(userModel!=null) {
                        userID = userModel.getId();
                    }
                    // Example body: code "1", category "3" and user 42 give
                    // "type=1&category_id=3&user_id=42"; Uri.Builder percent-encodes the values.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("type",params[2])
                            .appendQueryParameter("category_id",params[1])
                            .appendQueryParameter("user_id",String.valueOf(userID));
                    String query = builder.build()
                            .getEncodedQuery();
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter bufferedWriter;
                    bufferedWriter = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8")
                    );
                    // The body is sent and the writer closed before the status is read;
                    // getOutputStream has already connected, so connect() adds nothing.
                    bufferedWriter.write(query);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    conn.connect();
                    // The status is stored before getInputStream, which throws for error codes
                    // such as 500; responseCode then stays non-200 and onPostExecute shows the
                    // toast.
                    responseCode = conn.getResponseCode();
                    is = conn.getInputStream();
                    data = applicationInteractor.readIt(is);
                }
            }
            catch (MalformedURLException e) {
                // MalformedURLException extends IOException and must be caught first; in both
                // cases the exception text becomes the task's result.
                e.printStackTrace();
                data = e.toString();
            }catch (IOException e) {
                e.printStackTrace();
                data = e.toString();
            }
            finally {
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

    @Override
    public void addRemoveFavorite(long examCollegeID, int favorite,int itemIndex) {
        // A favorite value of 1 shows the adding message and any other value shows the removing
        // one; the value is passed on unchanged as favorite_val.
        if(favorite == 1)
            addFavoriteLoadDialog= ProgressDialog.show(this, "", "Adding Favorite...");
        else
            addFavoriteLoadDialog= ProgressDialog.show(this,"","Removing Favorite...");
        AddRemoveFavoriteAsyncTask addRemoveFavoriteAsyncTask = new AddRemoveFavoriteAsyncTask();
        // Parameters are positional: favorite value, item id, list index;
        // AddRemoveFavoriteAsyncTask reads them back by index.
        addRemoveFavoriteAsyncTask.execute(String.valueOf(favorite),String.valueOf(examCollegeID),String.valueOf(itemIndex));
    }

    /**
     * Sends one favorite change and, on success, updates the adapter row at itemIndex; itemIndex
     * is parsed in doInBackground and read in onPostExecute.
     */
    public class AddRemoveFavoriteAsyncTask extends AsyncTask<String,Void,String>
    {
        private int responseCode;
        private int itemIndex;
        @Override
        protected void onPostExecute(String s) {
            // The favorite dialog is closed before the reply is handled, whatever the outcome.
            if(addFavoriteLoadDialog!=null) {
                addFavoriteLoadDialog.dismiss();
                addFavoriteLoadDialog=null;
            }
            if(responseCode == HttpURLConnection.HTTP_OK){
                try{
                    JSONObject respOBJ = new JSONObject(s.trim());
                    // Only an exact "Success" updates the row, and for category 8 filterFavorite
                    // then runs again; any other status shows the support toast, while a JSON
                    // error is only logged.
                    if(respOBJ.getString("status").equals("Success")){
                        searchListAdaptar.updateFavorite(itemIndex);
                        if (category_id == 8)
                            searchListAdaptar.filterFavorite();
                    }else{
                        Toast temp = Toast.makeText(SearchListActivity.this.getApplicationContext(), "Something went wrong.Please contact support", Toast.LENGTH_SHORT);
                        temp.show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                Toast temp = Toast.makeText(SearchListActivity.this.getApplicationContext(), "Could not connect to server.", Toast.LENGTH_SHORT);
                temp.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            String data = null;
            try {
                String url = getString(R.string.addremovefavoriteexamcollege);
                // params[2] came from String.valueOf(int) in addRemoveFavorite, so it parses back
                // to the same index, e.g. "4" to 4.
                itemIndex = Integer.parseInt(params[2]);
                HttpURLConnection conn = applicationInteractor.getHttpURLConnection(url,120000,"POST");

                if(conn!=null){
                    long userID=-1;
                    UserModel userModel = applicationInteractor.getUserModel();
                    if(userModel!=null) {
                        userID = userModel.getId();
                    }
                    // Example body: user 42, item 17 and value 1 give
                    // "user_id=42&exam_college_id=17&favorite_val=1".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("user_id", String.valueOf(userID))
                            .appendQueryParameter("exam_college_id", params[1])
                            .appendQueryParameter("favorite_val",params[0]);
                    String query = builder.build()
                            .getEncodedQuery();
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter bufferedWriter;
                    bufferedWriter = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8")
                    );
                    bufferedWriter.write(query);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    conn.connect();
                    // The status is stored before the body is read, since getInputStream throws
                    // for error codes.
                    responseCode = conn.getResponseCode();
                    is = conn.getInputStream();
                    data = applicationInteractor.readIt(is);
                }
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                data = e.toString();
            }catch (IOException e) {
                e.printStackTrace();
                data = e.toString();
            }
            finally {
                // The response stream is closed in every case; a close failure is only logged.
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
    @Override
    protected void onPause() {
        super.onPause();
        try{
            // Dismisses loadData only while it shows, ignores any error, and nulls it in every
            // case, so a task finishing later skips the dialog; addFavoriteLoadDialog is left as
            // it is.
            if(loadData!=null){

                if(loadData.isShowing())
                {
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Same cleanup as onPause; after a pause loadData is already null, so only the finally
            // assignment runs.
            if(loadData!=null){

                if(loadData.isShowing())
                {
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
    }
}
