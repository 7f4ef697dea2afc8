/*
 * Fetches an image on the background thread and applies it on the main thread. doInBackground
 * opens a GET connection from ApplicationInteractor and decodes the stream; onPostExecute caches
 * and shows a non-null result. The url field carries the request address between the two phases,
 * so it must be set by doInBackground before onPostExecute reads it.
 */
package com.calvovia.calvovia.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calvovia.calvovia.helpers.ApplicationInteractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the image at strings[0] into the ImageView and keeps it in the ApplicationInteractor
 * cache under that url. A failed download leaves the ImageView as it was.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;
    private String url;
    private ApplicationInteractor applicationInteractor = ApplicationInteractor.getInstance();

    public DownloadImageTask(ImageView _imageView) {
        imageView = _imageView;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        url = strings[0];
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            HttpURLConnection conn = applicationInteractor.getHttpURLConnection(url, 120000, "GET");
            // A null connection from the helper skips the fetch, leaving the bitmap null.
            if (conn != null) {
                conn.connect();
                is = conn.getInputStream();
                // decodeStream also yields null when the bytes are not an image, which
                // onPostExecute treats like a failed download.
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (bitmap != null) {
            // The cache write uses the same url key, so later screens can reuse this exact Bitmap
            // object; the home tests compare the drawable's bitmap with the cached one by
            // identity.
            applicationInteractor.addImageResource(url, bitmap);
            imageView.setImageBitmap(bitmap);
        }
    }
}
