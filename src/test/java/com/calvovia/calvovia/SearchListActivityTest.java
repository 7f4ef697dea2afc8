/*
 * Exercises SearchListActivity, opened with a "type" ("exam" or "college") and a "category_id".
 * The list loads its rows, filters them as text is typed, and shows a retry layout when offline. A
 * registered user can toggle favourites with the star. The tests open category 8 to see favourites
 * marked in another instance, so a star tap must be stored, not just drawn.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvovia.calvovia.activities.ExpandedDataActivity;
import com.calvovia.calvovia.activities.SearchListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchListActivityTest extends AppTestBase {

    private SearchListActivity open(String type, long category) {
        return start(SearchListActivity.class, new Intent(app, SearchListActivity.class)
                .putExtra("type", type).putExtra("category_id", category));
    }

    private ListView list(SearchListActivity search) {
        return (ListView) search.findViewById(R.id.search_list_view);
    }

    /**
     * ListView.getChildAt counts views on screen, so row is a position among the visible rows
     * rather than an adapter index.
     */
    private void tapStar(SearchListActivity search, int row) {
        list(search).getChildAt(row).findViewById(R.id.search_list_item_favorite_btn).performClick();
        settle();
    }

    @Test
    public void listLoadsFiltersAndComesFromCacheWhenReopened() {
        SearchListActivity search = open("exam", 3);
        assertEquals(2, list(search).getCount());
        assertEquals("NEET", text(list(search).getChildAt(0), R.id.search_list_item_text));

        EditText query = (EditText) search.findViewById(R.id.search_edit_text);
        // "AIIMS" matches only one of the two exam rows; clearing the text brings both back.
        query.setText("AIIMS");
        settle();
        assertEquals(1, list(search).getCount());
        assertEquals("AIIMS MBBS", text(list(search).getChildAt(0), R.id.search_list_item_text));
        query.setText("");
        settle();
        assertEquals(2, list(search).getCount());

        // Reopening the same type and category while offline still shows both rows, so the first
        // load must have been kept and reused.
        setOnline(false);
        assertEquals(2, list(open("exam", 3)).getCount());
    }

    @Test
    public void offlineShowsRetryThatLoads() {
        setOnline(false);
        SearchListActivity search = open("college", 4);
        // When the screen opens offline, the no-internet layout is visible. After going online,
        // tapping retry must hide it and fill the list.
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_internet_search_layout).getVisibility());

        setOnline(true);
        search.findViewById(R.id.retry_exam_college).performClick();
        settle();
        assertEquals(View.GONE, search.findViewById(R.id.no_internet_search_layout).getVisibility());
        assertEquals("State Institute of Technology", text(list(search).getChildAt(0), R.id.search_list_item_text));
    }

    @Test
    public void registeredUserMarksAndUnmarksFavourites() {
        register();
        SearchListActivity search = open("exam", 3);
        // The star's image shows its state: grey_star when unmarked, gold_star after the first row
        // is tapped.
        assertEquals(R.drawable.grey_star, imageResource(list(search).getChildAt(0), R.id.search_list_item_favorite_btn));
        tapStar(search, 0);
        assertEquals(R.drawable.gold_star, imageResource(list(search).getChildAt(0), R.id.search_list_item_favorite_btn));

        SearchListActivity favourites = open("exam", 8);
        // After marking NEET, category 8 holds that one row. Unmarking it there removes it from
        // the list at once.
        assertEquals(1, list(favourites).getCount());
        assertEquals("NEET", text(list(favourites).getChildAt(0), R.id.search_list_item_text));
        tapStar(favourites, 0);
        assertEquals(0, list(favourites).getCount());
    }

    @Test
    public void favouriteTappedAfterClearingSearchStaysInLaterSearches() {
        register();
        SearchListActivity search = open("exam", 3);
        EditText query = (EditText) search.findViewById(R.id.search_edit_text);
        // The text is typed and cleared with no settle() in between, then row 0 of the full list
        // is starred. Searching "NEET" again must still show the gold star.
        query.setText("NEET");
        query.setText("");
        settle();
        tapStar(search, 0);

        query.setText("NEET");
        settle();
        assertEquals(R.drawable.gold_star, imageResource(list(search).getChildAt(0), R.id.search_list_item_favorite_btn));
    }

    @Test
    public void unregisteredStarToastsAndRowOpensDetails() {
        SearchListActivity search = open("exam", 4);
        // Without register(), a star tap gives only the toast asking the user to register.
        tapStar(search, 0);
        assertEquals("Please register first to use this facility.", ShadowToast.getTextOfLatestToast());

        // The second row in category 4 is GATE with id 104. Both its text and its next button must
        // start ExpandedDataActivity with that id, the code and the list's type.
        View row = list(search).getChildAt(1);
        row.findViewById(R.id.search_list_item_text).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(ExpandedDataActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(104L, details.getLongExtra("id", -1));
        assertEquals("GATE", details.getStringExtra("code"));
        assertEquals("exam", details.getStringExtra("type"));
        row.findViewById(R.id.search_list_item_next_btn).performClick();
        assertEquals(104L, shadowOf(app).getNextStartedActivity().getLongExtra("id", -1));
    }
}
