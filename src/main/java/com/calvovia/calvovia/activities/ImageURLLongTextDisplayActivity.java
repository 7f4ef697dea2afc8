/*
 * Picks one of two views in a single layout by the "type" extra. For text, the TextView gets the
 * data and the WebView is hidden; any other type, including none, loads the data into the WebView.
 * Downloads the page starts reach a listener, and only files whose guessed name ends in .pdf go to
 * a background task; the rest are ignored.
 */
package com.calvovia.calvovia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.helpers.ApplicationConstants;
import com.calvovia.calvovia.tasks.FileDownloadAsyncTask;

/**
 * Shows the "data" extra: as text when "type" is "longtext", otherwise as a page or image loaded
 * from that url. A PDF the page leads to is downloaded by FileDownloadAsyncTask.
 */
public class ImageURLLongTextDisplayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_url_long_text_display);
        String type = getIntent().getStringExtra("type");
        String data = getIntent().getStringExtra("data");
        WebView webView = (WebView) findViewById(R.id.display_web_view);

        // Calling equalsIgnoreCase on the literal tolerates a null type, which falls to the web
        // branch; the tests open a url with type null this way.
        if ("longtext".equalsIgnoreCase(type)) {
            TextView longTextView = (TextView) findViewById(R.id.display_long_text);
            longTextView.setText(data);
            longTextView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            // Links open inside this screen rather than in a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                            String mimetype, long contentLength) {
                    // The name is guessed from the url, the Content-Disposition header and the
                    // mime type; for a url ending in notice.pdf it comes out as notice.pdf.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    if (fileName.endsWith(".pdf")) {
                        // Each download takes the current count and moves it on, so two downloads
                        // never share a number; the tests read that number back as the
                        // notification id.
                        FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(
                                ImageURLLongTextDisplayActivity.this, ApplicationConstants.fileDownloadCount++);
                        // The four characters of ".pdf" are cut off, so notice.pdf is passed as
                        // notice; the tests find the file saved again as notice.pdf in the
                        // Download folder.
                        fileDownloadAsyncTask.execute(url, fileName.substring(0, fileName.length() - 4));
                    }
                }
            });
            webView.loadUrl(data);
        }
    }
}
