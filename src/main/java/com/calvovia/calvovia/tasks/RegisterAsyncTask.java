/*
 * Sends a registration form to the server and stores the returned user both locally and in
 * ApplicationInteractor. The execute arguments must be, in order, username, phone number, the
 * value sent as iemi, and email. doInBackground posts them URL-encoded with a 120-second timeout
 * and keeps the response code. onPostExecute parses the reply, writes the user through DBHandler
 * and reports one message to the context, which must implement RegisterAsyncHandlerInterface or
 * the cast throws ClassCastException.
 */
package com.calvovia.calvovia.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.helpers.DBHandler;
import com.calvovia.calvovia.interfaces.RegisterAsyncHandlerInterface;
import com.calvovia.calvovia.models.UserModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAsyncTask extends AsyncTask<String, Void, String> {
    private Context mContext;
    private ApplicationInteractor applicationInteractor = ApplicationInteractor.getInstance();
    /**
     * Stays 0 if getHttpURLConnection returned null, which gives the could-not-connect message.
     */
    private int responseCode;
    DBHandler dbHandler;

    public RegisterAsyncTask(Context c,DBHandler _dbHandler) {
        mContext = c;
        dbHandler=_dbHandler;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        String statusResp;
        long key;
        String message=null;
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject respOBJ = new JSONObject(response.trim());
                statusResp=respOBJ.getString("userid");
                String name = respOBJ.getString("username");
                String number = respOBJ.getString("phone_number");
                String email = respOBJ.getString("email");
                // The server's userid must parse to a number above zero; for example, "42" is
                // registered or updated under id 42, while "0" gives the support message.
                if(Integer.parseInt(statusResp)>0) {
                    // With no user in memory a new local record is created; otherwise the existing
                    // one is updated. Either call must return a key above zero for the user to be
                    // set.
                    if(applicationInteractor.getUserModel()==null){
                        key = dbHandler.registerUser(name,number,Integer.parseInt(statusResp),email);
                    }
                    else{
                        key=dbHandler.updateUser(name,number,Integer.parseInt(statusResp),email);
                    }
                    if(key>0){
                        UserModel userModel = new UserModel();
                        userModel.setEmail(email);
                        userModel.setName(name);
                        userModel.setNumber(number);
                        userModel.setId(Integer.parseInt(statusResp));
                        applicationInteractor.setUserModel(userModel);
                        message="Successful";
                    }
                    else{
                        message="Something went wrong could not register,please contact support";
                    }
                }
                else{
                    message="Something went wrong could not register,please contact support";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                message="Something went wrong could not register,please contact support";
            }

        } else {
            message="Could not connect to server.";
        }
        ((RegisterAsyncHandlerInterface)mContext).registerHandler(message);
    }

    @Override
    protected String doInBackground(String... strings) {
        InputStream is = null;
        String contentAsString = null;
        try {
            HttpURLConnection conn = applicationInteractor.getHttpURLConnection(mContext.getString(R.string.registerURL), 120000, "POST");
            if(conn!=null) {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("username", strings[0])
                        .appendQueryParameter("phone_number", strings[1])
                        .appendQueryParameter("iemi", strings[2])
                        .appendQueryParameter("email",strings[3]);

                // Gives the form body, such as username=a&phone_number=1, with each value
                // percent-encoded.
                String query = builder.build().getEncodedQuery();
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(outputStream, "UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                // getOutputStream already opened the connection, so connect has no further effect
                // here; the request has been sent by the time the response code is read.
                conn.connect();
                // On a non-200 status getInputStream throws and the exception text becomes the
                // result, which onPostExecute ignores because the code is not 200.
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
