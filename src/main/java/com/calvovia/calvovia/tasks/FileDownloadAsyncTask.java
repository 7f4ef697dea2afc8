/*
 * Downloads a file from a URL to /sdcard/Download/<name>.pdf on a background thread while a
 * notification under the constructor's id shows its progress. onPreExecute creates the
 * notification manager and builder that the other three callbacks share, so the task must be
 * started with execute, which runs it first. doInBackground posts a 0% bar, streams the body in 1
 * KB chunks and publishes whole percents as strings. onProgressUpdate throttles these onto the
 * notification, and onPostExecute swaps the bar for a done or failed text and, on success, adds a
 * tap action that opens HandleNotification with the saved path.
 */
package com.calvovia.calvovia.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.activities.HandleNotification;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * strings[0] is the download URL and strings[1] is the file name without ".pdf". Returns the saved
 * path, or null if an exception occurs.
 */
public class FileDownloadAsyncTask extends AsyncTask<String, String, String> {
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    private Context mContext;
    /**
     * Notification id for this download; two downloads running at once need different ids or their
     * notifications overwrite each other.
     */
    int id=-1;
    long startTime;
    /**
     * Milliseconds since the last progress refresh, measured only on calls that skip a refresh.
     */
    long elapsedTime=0;
    public FileDownloadAsyncTask(Context c,int _id) {
        mContext=c;
        id=_id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mNotifyManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);
        startTime= System.currentTimeMillis();
        elapsedTime=0;
    }

    /**
     * Throttles refreshes to roughly one every 500 ms. Each call either measures the time since
     * the last refresh or, if the previous measurement was over 500, posts the percent it was
     * given and restarts the clock. The posted value therefore comes from the call after the
     * threshold was seen, not the one that crossed it.
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        if(elapsedTime>500){
            mBuilder.setProgress(100, Integer.parseInt(progress[0]), false);
            mNotifyManager.notify(id, mBuilder.build());
            startTime= System.currentTimeMillis();
            elapsedTime=0;
        }else {
            Date date = new Date();
            elapsedTime=date.getTime()-startTime;
        }
    }

    @Override
    protected void onPostExecute(String file_url) {
        // file_url is null when the download failed. setProgress(0, 0, false) removes the bar.
        mBuilder.setContentText(file_url!=null ? "File Downloaded to /sdcard/Download/" : "Download failed").setProgress(0, 0, false);
        if(file_url!=null) {
            Intent intent = new Intent(mContext, HandleNotification.class);
            intent.putExtra("filepath", file_url);
            // A unique action per call keeps this intent from matching an earlier download's, so
            // each notification keeps its own PendingIntent and file path.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT drops any matching PendingIntent first, so the extras are always
            // this download's path.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
        }
        mNotifyManager.notify(id, mBuilder.build());
    }

    @Override
    protected String doInBackground(String... strings) {
        int count;
        String file_url=null;
        try {
            // Lollipop and later use download_icon_21 as the small icon; older versions use
            // download_icon.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setContentTitle(strings[1]+".pdf")
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.download_icon_21);
            } else {
                mBuilder.setContentTitle(strings[1]+".pdf")
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.download_icon);
            }

            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            File downloadDir = new File("/sdcard/Download/");
            File targetFile = new File(downloadDir, strings[1] + ".pdf");
            // Comparing canonical paths rejects a name such as "../x" that would resolve outside
            // the download folder. The IOException is caught below and the task returns null.
            if (!targetFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + strings[1]);
            }
            URL url = new URL(strings[0]);
            HttpURLConnection conection = (HttpURLConnection) url.openConnection();
            conection.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(),
                    8192);

            file_url = "/sdcard/Download/"+strings[1]+".pdf";
            OutputStream output = new FileOutputStream(file_url);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress, only when the total length is known
                if (lenghtOfFile > 0) {
                    // The math is done in long before the int cast; for example, 512000 of 1024000
                    // bytes gives 51200000 / 1024000 = 50.
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is not reported as downloaded.
            file_url = null;
        }

        return file_url;
    }

    private void killTasks(){
        mNotifyManager.cancelAll();
    }
}
