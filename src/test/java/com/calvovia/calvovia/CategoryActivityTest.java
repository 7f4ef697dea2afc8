/*
 * Checks the category screen reached from the two home buttons. The grid always has six tiles; the
 * exam variant shows the result and admit-card links while the college variant hides them. Each
 * tile, the skip button and each link start the next screen with the expected type and category id
 * extras, which are read from the starts the app recorded rather than by running that screen.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.calvovia.calvovia.activities.CategoryActivity;
import com.calvovia.calvovia.activities.HomeActivity;
import com.calvovia.calvovia.activities.ResultAdmitActivity;
import com.calvovia.calvovia.activities.SearchListActivity;

import org.junit.Test;

public class CategoryActivityTest extends AppTestBase {

    private CategoryActivity openFromHome(int buttonId) throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        // The click only records a start request, so startNext builds the category screen from
        // that intent and settles it.
        home.findViewById(buttonId).performClick();
        return (CategoryActivity) startNext();
    }

    private Intent clickTile(GridView grid, int position) {
        // performItemClick calls the grid's item listener with the tile's view, position and id,
        // as a tap would, and then the recorded start is read back.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void examButtonShowsExamTilesAndLinks() throws Exception {
        CategoryActivity category = openFromHome(R.id.home_exam_btn);
        GridView grid = (GridView) category.findViewById(R.id.categories_grid_id);
        assertEquals(6, grid.getCount());
        assertEquals("Govt. Exams", text(grid.getChildAt(2), R.id.category_tile_text));
        assertEquals(View.VISIBLE, category.findViewById(R.id.category_result_admit_rl).getVisibility());

        Intent search = clickTile(grid, 0);
        assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("exam", search.getStringExtra("type"));
        // The first exam tile carries category id 3, so the id sent comes from the tile data and
        // not from its position 0.
        assertEquals(3L, search.getLongExtra("category_id", 0));

        category.findViewById(R.id.category_act_skip_btn).performClick();
        // Skip starts the search with category id -1; because getLongExtra defaults to 0 here, a
        // missing extra would fail this check.
        assertEquals(-1L, shadowOf(app).getNextStartedActivity().getLongExtra("category_id", 0));

        category.findViewById(R.id.category_admit_card_link_btn).performClick();
        Intent admit = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultAdmitActivity.class.getName(), admit.getComponent().getClassName());
        assertEquals("admit", admit.getStringExtra("type"));
        category.findViewById(R.id.category_result_link_btn).performClick();
        assertEquals("result", shadowOf(app).getNextStartedActivity().getStringExtra("type"));

        category.findViewById(R.id.category_act_back_btn).performClick();
        // Back finishes the screen instead of starting another one.
        assertTrue(category.isFinishing());
    }

    @Test
    public void collegeButtonShowsCollegeTilesWithoutLinks() throws Exception {
        CategoryActivity category = openFromHome(R.id.home_college_btn);
        GridView grid = (GridView) category.findViewById(R.id.categories_grid_id);
        assertEquals(6, grid.getCount());
        // GONE rather than INVISIBLE, so the links take no space in the college layout.
        assertEquals(View.GONE, category.findViewById(R.id.category_result_admit_rl).getVisibility());

        Intent search = clickTile(grid, 2);
        assertEquals("college", search.getStringExtra("type"));
        // Position 2 in the college grid maps to category id 6.
        assertEquals(6L, search.getLongExtra("category_id", 0));
    }
}
