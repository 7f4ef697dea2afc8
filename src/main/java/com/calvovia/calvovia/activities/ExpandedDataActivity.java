/*
 * Shows the detail items for one exam or college whose id, name and code come from the launching
 * intent. onCreate first asks the shared ApplicationInteractor for details under that id. If there
 * are none, it shows a progress dialog and runs CollegeExamDetailAsyncTask, which POSTs the id
 * and, on a "Success" reply, hands the array to the interactor and to inflateData. When offline it
 * swaps the content for a retry button that starts the same fetch. The loadDataDialog field is
 * shared by onCreate, the retry handler, onPostExecute, onPause and onDestroy, and the last three
 * dismiss it and set it to null.
 */
package com.calvovia.calvovia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.helpers.ApplicationInteractor;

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

public class ExpandedDataActivity extends Activity {

	/**
	 * Non-null only while a fetch is pending; because onPause nulls it, a late onPostExecute finds
	 * nothing to dismiss.
	 */
	private ProgressDialog loadDataDialog;
	private RelativeLayout noInternetLayout;
	private ImageButton retryButton;
	private ScrollView expandedScrollView;
	private ApplicationInteractor applicationInteractor;
	private TextView headerTextView;
	/**
	 * Used for the header text and the progress message.
	 */
	private String examCollegeName;
	/**
	 * Lowercased into the image URL built when a part of a "mixed" item is tapped.
	 */
	private String examCollegeCode;

	public ExpandedDataActivity() {
		super();
		// Set in the constructor so the field is ready before onCreate checks the detail cache.
		applicationInteractor = ApplicationInteractor.getInstance();
	}

	/**
	 * Takes the id as its only parameter and returns the raw response body, null when no
	 * connection was made, or the text of a caught exception.
	 */
	public class CollegeExamDetailAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute; it stays 0 when no status was read,
		 * which sends onPostExecute to the connect-failure toast.
		 */
		private int responseCode;

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Dismissing can throw once the window is gone; that exception is swallowed and
				// the finally block nulls the field either way.
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
					loadDataDialog = null;
				}
			} catch (Exception ex) {
			} finally {
				loadDataDialog = null;
			}
			// Only a 200 status is parsed, so a 500 reply or a failed connection (code 0) shows
			// the toast instead.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				try {
					// "status", "details" and "id" must all be present, even in a failure reply;
					// if any is missing, JSONException is only logged and the user sees nothing.
					JSONObject respOBJ = new JSONObject(result.trim());

					String statusResp = respOBJ.getString("status");
					JSONArray detailedData = respOBJ.getJSONArray("details");
					long id = respOBJ.getLong("id");

					if (statusResp.equalsIgnoreCase("Success")) {
						// Hands the array to the interactor under the reply's id before drawing
						// it; onCreate looks that id up before deciding to fetch.
						applicationInteractor.addCollegeExamDetails(id, detailedData);
						inflateData(detailedData);
					} else {
						// The failure text comes from the reply's "msg" key; if that key is
						// missing, the catch below handles it.
						Toast temp = Toast.makeText(getApplicationContext(), respOBJ.getString("msg"),
								Toast.LENGTH_SHORT);
						temp.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast temp = Toast.makeText(getApplicationContext(), "Could not connect to server.", Toast.LENGTH_SHORT);
				temp.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			InputStream is = null;

			String contentAsString = null;

			try {
				// The endpoint comes from a string resource and the interactor builds the POST
				// connection.
				String urlStr = getString(R.string.getDetailedData);
				HttpURLConnection conn = applicationInteractor.getHttpURLConnection(urlStr, 120000, "POST");
				// A null connection skips the request, so the task returns null with responseCode
				// 0.
				if (conn != null) {
					// Uri.Builder is used only to form-encode the body, for example id 42 becomes
					// "id=42".
					Uri.Builder builder = new Uri.Builder().appendQueryParameter("id", params[0]);
					String query = builder.build().getEncodedQuery();

					OutputStream os = conn.getOutputStream();
					BufferedWriter writer;

					// StandardCharsets exists only from API 19; older devices name the charset as
					// a string.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
					} else {
						writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					}

					// The body has to be written and the stream closed before getResponseCode,
					// which is the call that sends the request and reads the status.
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();

					conn.connect();
					// Read before getInputStream, which throws IOException for error statuses; the
					// status survives, so onPostExecute still reports the failure.
					responseCode = conn.getResponseCode();

					is = conn.getInputStream();
					// Convert the InputStream into a string
					contentAsString = applicationInteractor.readIt(is);
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
				// The exception text becomes the result. It is parsed only if the status was
				// already 200, in which case parsing fails and JSONException is logged.
				contentAsString = ex.toString();
			} catch (IOException ex) {
				ex.printStackTrace();
				contentAsString = ex.toString();
			} finally {
				// Only the input stream is closed here; the output stream was closed after
				// writing.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
			return contentAsString;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expanded_data);
		final Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		// Defaults to -1 when the extra is missing; that value is still used as the cache key and
		// sent to the server.
		final long ID = intent.getLongExtra("id", -1);
		examCollegeName = intent.getStringExtra("name");
		examCollegeCode = intent.getStringExtra("code");

		headerTextView = (TextView) findViewById(R.id.expanded_data_header);
		headerTextView.setText(examCollegeName);

		noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_expanded_layout);
		retryButton = (ImageButton) findViewById(R.id.retry_exam_college_expanded);
		expandedScrollView = (ScrollView) findViewById(R.id.expanded_data_scroll_layout);

		// A cache hit draws straight away with no dialog and no request.
		if (applicationInteractor.getCollegeExamDetailData(ID) != null) {
			inflateData(applicationInteractor.getCollegeExamDetailData(ID));
		} else {

			if (applicationInteractor.isConnectionAvailable(this)) {
				// The back key can cancel the dialog but the task keeps running, and its
				// onPostExecute still fills the list.
				loadDataDialog = new ProgressDialog(ExpandedDataActivity.this);
				loadDataDialog.setMessage("Loading " + examCollegeName);
				loadDataDialog.setCancelable(true);
				loadDataDialog.setCanceledOnTouchOutside(false);
				loadDataDialog.show();

				CollegeExamDetailAsyncTask collegeExamDetailAsyncTask = new CollegeExamDetailAsyncTask();
				collegeExamDetailAsyncTask.execute(String.valueOf(ID));
			} else {
				// Offline with no cached data: hide the content and show the retry controls.
				expandedScrollView.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
			}
		}

		// Attached on every path, but the button is only visible after the offline branch.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Checks the connection again; on success it restores the content views, then
				// starts the same fetch as onCreate.
				if (applicationInteractor.isConnectionAvailable(view.getContext())) {
					expandedScrollView.setVisibility(View.VISIBLE);
					noInternetLayout.setVisibility(View.GONE);
					retryButton.setVisibility(View.GONE);

					loadDataDialog = new ProgressDialog(view.getContext());
					loadDataDialog.setMessage("Loading " + examCollegeName);
					loadDataDialog.setCancelable(true);
					loadDataDialog.setCanceledOnTouchOutside(false);
					loadDataDialog.show();

					CollegeExamDetailAsyncTask collegeExamDetailAsyncTask = new CollegeExamDetailAsyncTask();
					collegeExamDetailAsyncTask.execute(String.valueOf(ID));
				} else {
					Toast.makeText(view.getContext(), "No Internet connection available.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Inflates one row per array element and appends it to expanded_data_list_layout; a null or
	 * empty array adds nothing.
	 */
	private void inflateData(JSONArray detailData) {
		if (detailData != null && detailData.length() > 0) {
			for (int index = 0; index < detailData.length(); index++) {
				LayoutInflater inflater = getLayoutInflater();
				LinearLayout exapndedDataLL = (LinearLayout) findViewById(R.id.expanded_data_list_layout);
				// Inflated without a parent; the addView at the end of the loop attaches it.
				LinearLayout exapndedDataItemLL = (LinearLayout) inflater.inflate(R.layout.expanded_data_item_layout,
						null);

				try {
					final JSONObject singleItemData = detailData.getJSONObject(index);
					TextView name = (TextView) exapndedDataItemLL.findViewById(R.id.exapnded_data_item_header);
					if (singleItemData.has("property_name")) {
						name.setText(singleItemData.getString("property_name"));
					}

					final TextView textData = (TextView) exapndedDataItemLL.findViewById(R.id.exapnded_data_item_text);
					// Items without "type" get only a header and no click handling; items that
					// have "type" must also have "property_value".
					if (singleItemData.has("type")) {

						final String dataType = singleItemData.getString("type");
						final String data = singleItemData.getString("property_value");
						if (dataType.equalsIgnoreCase("text")) {
							textData.setText(data);
						} else if (dataType.equalsIgnoreCase("mixed")) {
							// Without LinkMovementMethod, the ClickableSpans below would not
							// receive taps.
							textData.setMovementMethod(LinkMovementMethod.getInstance());
							// The value is split on ':' and each part becomes its own blue link
							// followed by a blank line, for example "Syllabus:Exam Pattern" gives
							// two links.
							String[] separated = data.split(":");
							for (int partIndex = 0; partIndex < separated.length; partIndex++) {
								final String displayStr = separated[partIndex];
								SpannableString ss = new SpannableString(displayStr + "\n\n");
								ClickableSpan clickableSpan = new ClickableSpan() {
									@Override
									public void onClick(View textView) {
										if (applicationInteractor.isConnectionAvailable(textView.getContext())) {
											Intent intent = new Intent(textView.getContext(),
													ImageURLLongTextDisplayActivity.class);
											String url = textView.getContext().getString(R.string.imageURL);
											// For example "Exam Pattern" becomes "exam_pattern",
											// giving imageURL + "?id=" + lowercased code +
											// "&foldername=exam_pattern".
											String folderName = displayStr.toLowerCase().replace(" ", "_");
											url = url + "?id=" + examCollegeCode.toLowerCase() + "&foldername="
													+ folderName;
											intent.putExtra("type", dataType);
											intent.putExtra("data", url);
											startActivity(intent);
										} else {
											Toast.makeText(textView.getContext(), "No Internet connection available.",
													Toast.LENGTH_LONG).show();
										}
									}
								};
								// Both spans cover the trailing newlines too, so the blank line
								// after a part is also clickable.
								ss.setSpan(new ForegroundColorSpan(Color.BLUE), 0, ss.length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								ss.setSpan(clickableSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								textData.append(ss);
								textData.setPadding(10, 10, 10, 0);
							}
						}

						final ImageButton button = (ImageButton) exapndedDataItemLL
								.findViewById(R.id.exapnded_data_item_toggle);

						// The header and the arrow button run the same logic: "text" and "mixed"
						// rows toggle the body and arrow, and any other type opens the viewer with
						// the raw property_value.
						name.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								if (dataType.equalsIgnoreCase("text") || dataType.equalsIgnoreCase("mixed")) {

									// Each tap flips the state, so the body's starting visibility
									// from the layout decides what the first tap does.
									if (textData.getVisibility() == View.GONE) {
										button.setImageResource(R.drawable.up_arrow);
										textData.setVisibility(View.VISIBLE);
									} else {
										button.setImageResource(R.drawable.down_arrow);
										textData.setVisibility(View.GONE);
									}
								} else {

									if (applicationInteractor.isConnectionAvailable(view.getContext())) {
										Intent intent = new Intent(view.getContext(),
												ImageURLLongTextDisplayActivity.class);
										intent.putExtra("type", dataType);
										intent.putExtra("data", data);
										startActivity(intent);
									} else {
										Toast.makeText(view.getContext(), "No Internet connection available.",
												Toast.LENGTH_LONG).show();
									}
								}
							}
						});

						// Duplicates the header's handler so that tapping either the title or the
						// arrow behaves the same.
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (dataType.equalsIgnoreCase("text") || dataType.equalsIgnoreCase("mixed")) {

									if (textData.getVisibility() == View.GONE) {
										button.setImageResource(R.drawable.up_arrow);
										textData.setVisibility(View.VISIBLE);
									} else {
										button.setImageResource(R.drawable.down_arrow);
										textData.setVisibility(View.GONE);
									}
								} else {
									if (applicationInteractor.isConnectionAvailable(view.getContext())) {
										Intent intent = new Intent(view.getContext(),
												ImageURLLongTextDisplayActivity.class);
										intent.putExtra("type", dataType);
										intent.putExtra("data", data);
										startActivity(intent);
									} else {
										Toast.makeText(view.getContext(), "No Internet connection available.",
												Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs outside the try, so a row is still added after a JSONException, filled
				// only up to the failing key.
				exapndedDataLL.addView(exapndedDataItemLL);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// Dismissing while paused keeps the dialog window from outliving the activity; nulling
			// the field makes a later onPostExecute skip it.
			if (loadDataDialog != null && loadDataDialog.isShowing()) {
				loadDataDialog.dismiss();
			}
		} catch (IllegalArgumentException ex) {
		} catch (Exception ex) {
		} finally {
			loadDataDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Usually already null after onPause; this covers any path where onPause did not clear
			// it.
			if (loadDataDialog != null && loadDataDialog.isShowing()) {
				loadDataDialog.dismiss();
			}
		} catch (IllegalArgumentException ex) {
		} catch (Exception ex) {
		} finally {
			loadDataDialog = null;
		}
	}
}
