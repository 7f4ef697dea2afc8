/*
 * Checks the home news list against the local server. News synced by the splash screen appears
 * with downloaded icons, the popup shows once until its shown flag is cleared, and icons come from
 * the cache on a second visit. Further cases cover news still loading when home opens, a reply
 * that is not JSON, news arriving while home is stopped, an empty list offline with a retry
 * button, an empty popup and the options menu. Each test starts with a fresh ApplicationInteractor
 * from the base class.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovia.calvovia.activities.HomeActivity;
import com.calvovia.calvovia.activities.ImageURLLongTextDisplayActivity;
import com.calvovia.calvovia.activities.OthersActivity;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.tasks.NewsSyncAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends AppTestBase {

    private static final String POPUP = "NEET 2027 registration closes on 31 January.";
    private static final String NEET_ICON = "http://newsportal.example/resources/neet/notification/icon.png";

    private ListView newsList(HomeActivity home) {
        return (ListView) home.findViewById(R.id.news_listview);
    }

    private View row(HomeActivity home, int position) {
        return newsList(home).getChildAt(position);
    }

    @Test
    public void syncedNewsShowsWithIconsAndPopupOnce() {
        // Running the splash first fills the shared news and popup, so home finds the data already
        // present.
        start(SplashActivity.class, null);
        HomeActivity home = start(HomeActivity.class, null);

        assertEquals(3, newsList(home).getAdapter().getCount());
        assertEquals("NEET 2027 application form released",
                ((TextView) row(home, 0).findViewById(R.id.news_item_text_id)).getText().toString());
        assertTrue(dialogMessages().contains(POPUP));
        ImageView icon = (ImageView) row(home, 0).findViewById(R.id.news_item_image_id);
        // assertSame checks identity: the bitmap on screen is the very object stored in the cache
        // under the icon url.
        assertSame(ApplicationInteractor.getInstance().getImageResource(NEET_ICON),
                ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // Dialogs are counted before the second visit, so only those shown after it are searched
        // for the popup.
        int dialogs = dialogMessages().size();
        HomeActivity again = start(HomeActivity.class, null);
        ImageView cachedIcon = (ImageView) row(again, 0).findViewById(R.id.news_item_image_id);
        // The second visit shows the same Bitmap object, so the icon came from the cache and was
        // not downloaded again.
        assertSame(((BitmapDrawable) icon.getDrawable()).getBitmap(),
                ((BitmapDrawable) cachedIcon.getDrawable()).getBitmap());
        assertFalse(dialogMessages().subList(dialogs, dialogMessages().size()).contains(POPUP));
    }

    @Test
    public void newsItemWithLinkOpensItsPage() {
        start(SplashActivity.class, null);
        HomeActivity home = start(HomeActivity.class, null);

        // performClick returns false when no click listener is set, so the third row has no link.
        assertFalse(row(home, 2).findViewById(R.id.news_item_text_id).performClick());
        row(home, 0).findViewById(R.id.news_item_text_id).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageURLLongTextDisplayActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("url", page.getStringExtra("type"));
        assertEquals("http://newsportal.example/imageURL?id=neet&foldername=notification", page.getStringExtra("data"));
    }

    @Test
    public void newsStillLoadingShowsDialogThenList() {
        // The sync task is only queued, since the paused executor holds it until settle(), so home
        // opens while the news is still loading.
        new NewsSyncAsyncTask(app).execute("news");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Before settle() runs, the loading dialog is up and the list is empty.
        assertTrue(dialogMessages().contains("Loading news..."));
        assertEquals(0, newsList(home).getCount());

        settle();
        assertEquals(3, newsList(home).getAdapter().getCount());
    }

    @Test
    public void unreadableNewsReplyStillEndsLoading() throws Exception {
        // Every request now gets HTML, which cannot be read as news.
        answerWithBody("<html>Service unavailable</html>");
        new NewsSyncAsyncTask(app).execute("news");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();

        // Loading still ends, leaving an empty list and empty stored news.
        assertEquals(0, newsList(home).getAdapter().getCount());
        assertEquals(0, ApplicationInteractor.getInstance().getNews().length());
    }

    @Test
    public void newsArrivingWhileHomeIsStoppedShowsPopupOnReturn() {
        new NewsSyncAsyncTask(app).execute("news");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Pausing, saving state and stopping put home in the background before the sync finishes;
        // the popup is held back while it is stopped.
        home.pause().saveInstanceState(new Bundle()).stop();
        settle();
        assertFalse(dialogMessages().contains(POPUP));

        // Restarting and resuming home shows the news that arrived while it was stopped, together
        // with the popup.
        home.restart().resume();
        settle();
        assertEquals(3, newsList(home.get()).getAdapter().getCount());
        assertTrue(dialogMessages().contains(POPUP));
    }

    @Test
    public void emptyNewsOfflineShowsRetryThatReloads() {
        // An empty news array with no network makes home show the no-internet layout instead of
        // the list.
        ApplicationInteractor.getInstance().setNews(new JSONArray());
        setOnline(false);
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(View.GONE, newsList(home).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_internet_home_layout).getVisibility());

        // A retry while still offline keeps the no-internet layout.
        home.findViewById(R.id.retry_news).performClick();
        settle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_internet_home_layout).getVisibility());

        // Once online, the retry loads three items and the retry button is hidden.
        setOnline(true);
        home.findViewById(R.id.retry_news).performClick();
        settle();
        assertEquals(View.VISIBLE, newsList(home).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.retry_news).getVisibility());
        assertEquals(3, newsList(home).getAdapter().getCount());
    }

    @Test
    public void emptyNewsOnlineSyncsAndEmptyPopupIsNotShown() throws Exception {
        // With empty news and a network, home syncs on its own and the popup shows.
        ApplicationInteractor.getInstance().setNews(new JSONArray());
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(3, newsList(home).getAdapter().getCount());
        assertTrue(dialogMessages().contains(POPUP));

        // Clearing the shown flag and setting the popup text to Empty checks that a popup with
        // that text is not shown on the next visit.
        ApplicationInteractor.getInstance().setNewsPopUpShown(false);
        ApplicationInteractor.getInstance().setNewsPopup(new JSONObject().put("news", "Empty"));
        int dialogs = dialogMessages().size();
        start(HomeActivity.class, null);
        assertFalse(dialogMessages().subList(dialogs, dialogMessages().size()).contains("Empty"));
    }

    @Test
    public void menuOpensContactUsAndSettings() {
        HomeActivity home = start(HomeActivity.class, null);

        // clickMenuItem runs the activity's options-item handling for that id, as a tap in the
        // menu would.
        shadowOf(home).clickMenuItem(R.id.action_info);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(OthersActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("contact_us", info.getStringExtra("type"));

        shadowOf(home).clickMenuItem(R.id.action_setting);
        assertEquals("edit", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
    }
}
