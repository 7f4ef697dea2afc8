/*
 * Keeps process-wide in-memory state behind one eagerly created instance: the latest news array
 * and popup, two flags about news loading and the popup, the current user, and three caches of
 * JSON arrays and bitmaps keyed by a long id, a string or an image key. setNews passes the news,
 * and whatever popup is stored at that moment, to a registered handler once and then drops the
 * handler, so setNewsPopup has to be called before setNews for the handler to see the matching
 * popup. It also opens configured HTTP connections, reads response bodies into strings and checks
 * for an active network.
 */
package com.calvovia.calvovia.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvovia.calvovia.interfaces.NewsHandlerInterface;
import com.calvovia.calvovia.models.UserModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationInteractor {

    private static ApplicationInteractor ourInstance = new ApplicationInteractor();
    private JSONArray news=null;
    private JSONObject newsPopup=null;
    /**
     * Held for one delivery only: setNews clears it after calling it, so a caller must register
     * again to get the next update.
     */
    private NewsHandlerInterface newsHandler;
    private boolean isNewsLoading=false;
    private boolean isNewsPopUpShown=false;
    private UserModel userModel=null;
    private HashMap<Long,JSONArray> collegeExamDetailedData=new HashMap<>();
    private HashMap<String,JSONArray> collegeExamListData=new HashMap<>();
    private HashMap<String,Bitmap> imagesResources=new HashMap<>();

    public boolean isNewsPopUpShown() {
        return isNewsPopUpShown;
    }

    public void setNewsPopUpShown(boolean newsPopUpShown) {
        isNewsPopUpShown = newsPopUpShown;
    }

    public boolean isNewsLoading() {
        return isNewsLoading;
    }

    public void setNewsLoading(boolean newsLoading) {
        isNewsLoading = newsLoading;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public void setUserModel(UserModel _userModel) {
        this.userModel = _userModel;
    }

    public JSONObject getNewsPopup() {
        return newsPopup;
    }

    public void setNewsPopup(JSONObject newsPopup) {
        this.newsPopup = newsPopup;
    }

    public void setNewsHandler(NewsHandlerInterface newsHandler) {
        this.newsHandler = newsHandler;
    }

    public static ApplicationInteractor getInstance() {
        return ourInstance;
    }

    private ApplicationInteractor() {

    }

    public JSONArray getNews() {
        return news;
    }

    /**
     * With no handler registered, the news is only stored and can be read later through getNews.
     */
    public void setNews(JSONArray news) {
        this.news = news;
        if(newsHandler!=null){
            newsHandler.newsTaskHandler(news,newsPopup);
            newsHandler=null;
        }

    }

    /**
     * The timeout is in milliseconds and applies to both connect and read, so 120000 allows up to
     * two minutes for each. A malformed URL or a failed open returns null instead of throwing, so
     * callers must check for null.
     */
    public HttpURLConnection getHttpURLConnection(String urlStr,int timeout,String type){
        HttpURLConnection connection=null;
        try {
            URL url = new URL(urlStr);
            connection=(HttpURLConnection) url.openConnection();
            connection.setReadTimeout(timeout );
            connection.setConnectTimeout(timeout );
            connection.setRequestMethod(type);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);
        } catch (IOException e) {
            e.printStackTrace();
            connection=null;
        }
        return connection;
    }

    public boolean isConnectionAvailable(Context context){
        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // All four checks must pass; a network that is only connecting, or no active network
            // at all, gives false.
            if (netInfo != null && netInfo.isConnected() && netInfo.isConnectedOrConnecting() && netInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Line breaks are dropped when joining, so the lines "a" and "b" come back as "ab". Closing
     * the reader also closes the given stream.
     */
    public String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        BufferedReader br =
                new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        String responseData = sb.toString();
        br.close();
        return responseData;
    }

    public void addCollegeExamDetails(long id,JSONArray data){
        if(collegeExamDetailedData!=null){
            collegeExamDetailedData.put(id, data);
        }
    }

    public JSONArray getCollegeExamDetailData(long key){
        // Returns null both for an unknown key and for a key stored with a null value. Entries
        // stay until the same key is put again.
        if(collegeExamDetailedData!=null && collegeExamDetailedData.containsKey(key)) return  collegeExamDetailedData.get(key);
        else return null;
    }
    public void addCollegeExamListData(String id,JSONArray data){
        if(collegeExamListData!=null){
            collegeExamListData.put(id, data);
        }
    }
    public JSONArray getCollegeExamListData(String key){
        if(collegeExamListData!=null && collegeExamListData.containsKey(key)) return  collegeExamListData.get(key);
        else return null;
    }

    public void addImageResource(String key,Bitmap image){
        if(imagesResources!=null){
            imagesResources.put(key, image);
        }
    }

    public Bitmap getImageResource(String key){
        if(imagesResources!=null && imagesResources.containsKey(key)) return  imagesResources.get(key);
        else return null;
    }

}
