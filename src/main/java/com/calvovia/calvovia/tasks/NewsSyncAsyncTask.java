/*
 * Fetches the news feed with a GET on a background thread and passes the result to
 * ApplicationInteractor, whose setNews delivers it to any waiting handler. The loading flag is set
 * when the task is constructed and cleared only after onPostExecute has handed over the news, so
 * it stays true from creation until the result arrives. A success status stores the popup object
 * and the details array; every other outcome stores an empty array.
 */
package com.calvovia.calvovia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.helpers.ApplicationInteractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsSyncAsyncTask extends AsyncTask<String, Void, String> {
    private Context mContext;
    private ApplicationInteractor applicationInteractor = ApplicationInteractor.getInstance();
    /**
     * Stays 0 when no connection was opened, and onPostExecute treats that like any other failure.
     */
    private int responseCode;

    public NewsSyncAsyncTask(Context c) {
        mContext = c;
        applicationInteractor.setNewsLoading(true);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Any non-200 code, or a reply that cannot be read, gives an empty array so that a
        // waiting handler still fires. That includes 0, when no connection was made.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject respOBJ = new JSONObject(response.trim());
                if (respOBJ.getString("status").equalsIgnoreCase("Success")) {
                    // The popup is stored before setNews so a waiting handler receives this
                    // response's popup. If popUp or details is missing, the JSONException path
                    // stores an empty array.
                    applicationInteractor.setNewsPopup(respOBJ.getJSONObject("popUp"));
                    applicationInteractor.setNews(respOBJ.getJSONArray("details"));
                } else {
                    applicationInteractor.setNews(new JSONArray());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                applicationInteractor.setNews(new JSONArray());
            }

        } else {
            applicationInteractor.setNews(new JSONArray());
        }
        applicationInteractor.setNewsLoading(false);
    }

    @Override
    protected String doInBackground(String... strings) {
        InputStream is = null;
        String contentAsString = null;
        try {
            HttpURLConnection conn = applicationInteractor.getHttpURLConnection(mContext.getString(R.string.newsURL), 120000, "GET");
            if(conn!=null) {
                conn.connect();
                // The code is read before the body. On an error status getInputStream throws and
                // the exception text becomes the result, and the non-200 code keeps onPostExecute
                // from parsing it.
                responseCode = conn.getResponseCode();
                is = conn.getInputStream();
                contentAsString = applicationInteractor.readIt(is);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            contentAsString = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            contentAsString = e.toString();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return contentAsString;
    }

}
