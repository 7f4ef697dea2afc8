/*
 * Home screen that lists news, opens CategoryActivity for colleges or exams, and starts a
 * registration service when Google Play Services is available. The news comes from the
 * ApplicationInteractor. onCreate waits with a dialog if news is still loading, starts
 * NewsSyncAsyncTask when online and the array is empty, shows a retry layout when offline, or
 * binds cached news at once. In each loading path the activity registers itself as the news
 * handler, so newsTaskHandler later dismisses the dialog, binds the list and may show the news
 * popup. A shown flag on the interactor, set before the popup is added, lets only the first
 * request go through.
 */
package com.calvovia.calvovia.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calvovia.calvovia.R;
import com.calvovia.calvovia.adapters.NewsListAdaptar;
import com.calvovia.calvovia.fragments.LatestNewsDialog;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.interfaces.NewsHandlerInterface;
import com.calvovia.calvovia.services.CalvoviaRegistrationIntentService;
import com.calvovia.calvovia.tasks.NewsSyncAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements NewsHandlerInterface {

	Button collegeButton;
	Button examButton;
	ListView newsListView;
	ApplicationInteractor applicationInteractor;
	/**
	 * Created by the loading paths; newsTaskHandler, onPause and onDestroy dismiss it and set it
	 * to null.
	 */
	ProgressDialog newLoadingDialog;
	ImageButton retryImageView;
	LinearLayout noInternetLayout;

	public HomeActivity() {
		super();
		applicationInteractor = ApplicationInteractor.getInstance();
	}

	/**
	 * Runs after onCreate on every creation of the activity, so the registration service is
	 * started each time the Play Services check passes.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (checkPlayServices()) {
			// Start IntentService to register this application.
			Intent intentReg = new Intent(this, CalvoviaRegistrationIntentService.class);
			startService(intentReg);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// True for the two items handled here; other items defer to the superclass.
		boolean isIntentSupported = true;

		if (id == R.id.action_info) {
			Intent intent = new Intent(getApplicationContext(), OthersActivity.class);
			intent.putExtra("type", "contact_us");
			startActivity(intent);

		} else if (id == R.id.action_setting) {
			Intent intent = new Intent(getApplicationContext(), OthersActivity.class);
			intent.putExtra("type", "edit");
			startActivity(intent);

		} else {
			isIntentSupported = super.onOptionsItemSelected(item);
		}
		return isIntentSupported;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		newsListView = (ListView) findViewById(R.id.news_listview);

		retryImageView = (ImageButton) findViewById(R.id.retry_news);
		noInternetLayout = (LinearLayout) findViewById(R.id.no_internet_home_layout);

		retryImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Registering the handler after execute is fine: AsyncTask delivers its result on
				// the main thread, which cannot happen before this click handler returns.
				if (applicationInteractor.isConnectionAvailable(view.getContext())) {

					newLoadingDialog = new ProgressDialog(view.getContext());
					newLoadingDialog.setMessage("Loading news...");
					newLoadingDialog.setCancelable(true);
					newLoadingDialog.setCanceledOnTouchOutside(false);
					newLoadingDialog.show();

					NewsSyncAsyncTask newsSyncAsyncTask = new NewsSyncAsyncTask(view.getContext());
					newsSyncAsyncTask.execute("news");
					applicationInteractor.setNewsHandler(HomeActivity.this);
				} else {
					Toast.makeText(getApplicationContext(), "No Internet connection available.", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		JSONArray news = applicationInteractor.getNews();
		// A null array while loading means a sync is already under way, so only the dialog is
		// shown and the handler registered. A null array that is not loading matches no branch and
		// leaves the list empty with no retry.
		if (news == null && applicationInteractor.isNewsLoading()) {

			newLoadingDialog = new ProgressDialog(HomeActivity.this);
			newLoadingDialog.setMessage("Loading news...");
			newLoadingDialog.setCancelable(true);
			newLoadingDialog.setCanceledOnTouchOutside(false);
			newLoadingDialog.show();
			applicationInteractor.setNewsHandler(HomeActivity.this);

		} else if (news != null && news.length() == 0) {

			// An empty cached array means there is nothing yet to show; offline, the list is
			// swapped for the retry layout.
			if (!applicationInteractor.isConnectionAvailable(HomeActivity.this)) {
				newsListView.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.VISIBLE);
				retryImageView.setVisibility(View.VISIBLE);
			} else {
				newLoadingDialog = new ProgressDialog(HomeActivity.this);
				newLoadingDialog.setMessage("Loading news...");
				newLoadingDialog.setCancelable(true);
				newLoadingDialog.setCanceledOnTouchOutside(false);
				newLoadingDialog.show();

				NewsSyncAsyncTask newsSyncAsyncTask = new NewsSyncAsyncTask(HomeActivity.this);
				newsSyncAsyncTask.execute("news");
				applicationInteractor.setNewsHandler(HomeActivity.this);
			}
		} else if (news != null && news.length() > 0) {
			// Cached news is bound directly, without a dialog or network call.
			NewsListAdaptar newsListAdaptar = new NewsListAdaptar(HomeActivity.this);
			newsListAdaptar.setData(news);
			newsListView.setAdapter(newsListAdaptar);

			JSONObject newsPopupData = applicationInteractor.getNewsPopup();

			if (newsPopupData != null) {

				try {
					// A "news" value of "empty", in any case, means no popup; a missing key throws
					// JSONException, which is only logged.
					if (!newsPopupData.getString("news").equalsIgnoreCase("empty")) {
						createAndShowDialog(newsPopupData.getString("news"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		collegeButton = (Button) findViewById(R.id.home_college_btn);
		collegeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent searchIntent = new Intent(view.getContext(), CategoryActivity.class);
				searchIntent.putExtra("type", "college");
				HomeActivity.this.startActivity(searchIntent);
			}

		});

		examButton = (Button) findViewById(R.id.home_exam_btn);
		examButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent searchIntent = new Intent(view.getContext(), CategoryActivity.class);
				searchIntent.putExtra("type", "exam");
				HomeActivity.this.startActivity(searchIntent);
			}
		});
	}

	private void createAndShowDialog(String news) {
		// The flag is set before the dialog is added, so a second call, from onCreate or
		// newsTaskHandler, does nothing while it stays true.
		if (!applicationInteractor.isNewsPopUpShown()) {

			applicationInteractor.setNewsPopUpShown(true);

			// Create an instance of the dialog fragment and show it
			DialogFragment dialog = new LatestNewsDialog();
			// Allowing state loss lets news that arrives while the screen is stopped add the
			// popup, which shows when the screen starts again.
			getFragmentManager().beginTransaction().add(dialog, "LatestNewsDialog").commitAllowingStateLoss();
		}
	}

	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Checks whether Google Play Services is available on the device. If not,
	 * shows the error dialog when the error is user resolvable.
	 */
	public boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// Any non-success result returns false, even when a dialog is offered, so registration
		// waits for a later onPostCreate.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Receives the fetched news. It restores the list from the offline layout, replaces the
	 * adapter with a new one, and applies the same popup rule as onCreate.
	 */
	@Override
	public void newsTaskHandler(JSONArray news, JSONObject newsPopupData) {

		try {
			// loading progressbar dismiss window
			if (null != newLoadingDialog) {

				newLoadingDialog.dismiss();

				newLoadingDialog = null;

			}
		} catch (Exception ex) {
		} finally {
			newLoadingDialog = null;
		}

		newsListView.setVisibility(View.VISIBLE);
		noInternetLayout.setVisibility(View.GONE);
		retryImageView.setVisibility(View.GONE);

		NewsListAdaptar newsListAdaptar = new NewsListAdaptar(HomeActivity.this);
		newsListAdaptar.setData(news);
		newsListView.setAdapter(newsListAdaptar);

		if (newsPopupData != null) {

			try {
				if (!newsPopupData.getString("news").equalsIgnoreCase("empty")) {
					createAndShowDialog(newsPopupData.getString("news"));
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismissing the dialog while paused keeps its window from outliving the activity; nulling
		// the field makes newsTaskHandler skip it.
		try {
			// loading progressbar dismiss window
			if (null != newLoadingDialog) {

				newLoadingDialog.dismiss();

				newLoadingDialog = null;

			}
		} catch (Exception ex) {
		} finally {
			newLoadingDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same cleanup as onPause, for any path where the dialog is still set.
		try {
			// loading progressbar dismiss window
			if (null != newLoadingDialog) {

				newLoadingDialog.dismiss();

				newLoadingDialog = null;

			}
		} catch (Exception ex) {
		} finally {
			newLoadingDialog = null;
		}
	}
}
