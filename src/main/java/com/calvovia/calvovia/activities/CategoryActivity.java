/*
 * Shows a grid of category tiles for the kind named by the "type" extra and passes the choice on
 * to SearchListActivity. "exam" and "college" select different category lists from the
 * ApplicationConstants singleton, and "college" also hides the admit card and result links. A tile
 * click sends the type and the tile's id, while the skip button sends the type with -1L under the
 * same "category_id" key. The admit and result buttons both open ResultAdmitActivity and differ
 * only in the "type" extra they pass.
 */
package com.calvovia.calvovia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.adapters.CategoryTileAdapter;
import com.calvovia.calvovia.helpers.ApplicationConstants;
import com.calvovia.calvovia.models.CategoryData;

public class CategoryActivity extends Activity {

    private GridView gridView;
    private CategoryTileAdapter categoryTileAdapter;

    private Button backButton;
    private Button skipButton;
    private Button admitButton;
    private Button resultButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // Get the category type
        final String type = getIntent().getStringExtra("type");

        gridView = (GridView) findViewById(R.id.categories_grid_id);
        categoryTileAdapter = new CategoryTileAdapter(this);

        RelativeLayout admitResultRL = (RelativeLayout) findViewById(R.id.category_result_admit_rl);

        // Any other type sets no data on the adapter and leaves the admit/result row visible.
        if (type.equalsIgnoreCase("exam"))
            categoryTileAdapter.setData(ApplicationConstants.getInstance().getExamsCategory());
        else if (type.equalsIgnoreCase("college")) {
            admitResultRL.setVisibility(View.GONE);
            categoryTileAdapter.setData(ApplicationConstants.getInstance().getCollegesCategory());
        }

        gridView.setAdapter(categoryTileAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is ignored, so such a click opens nothing.
                final CategoryData categoryData = categoryTileAdapter.getItem(position);
                if (categoryData != null) {
                    Intent intentSearch = new Intent(getApplicationContext(),
                            SearchListActivity.class);
                    intentSearch.putExtra("type", type);
                    intentSearch.putExtra("category_id", categoryData.getId());
                    startActivity(intentSearch);
                }
            }
        });

        backButton = (Button) findViewById(R.id.category_act_back_btn);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes this screen and returns to whichever screen started it.
                        finish();
                    }
                }
        );

        skipButton = (Button) findViewById(R.id.category_act_skip_btn);
        skipButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentSearch = new Intent(getApplicationContext(),
                                SearchListActivity.class);
                        intentSearch.putExtra("type", type);
                        // Uses the same key as a tile click but carries -1L where a tile would
                        // carry its id.
                        intentSearch.putExtra("category_id", -1L);
                        startActivity(intentSearch);
                    }
                }
        );

        admitButton = (Button) findViewById(R.id.category_admit_card_link_btn);
        admitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentSearch = new Intent(getApplicationContext(),
                                ResultAdmitActivity.class);
                        // ResultAdmitActivity is told which list to show by this value; the result
                        // button sends "result" instead.
                        intentSearch.putExtra("type", "admit");
                        startActivity(intentSearch);
                    }
                }
        );

        resultButton = (Button) findViewById(R.id.category_result_link_btn);
        resultButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentSearch = new Intent(getApplicationContext(),
                                ResultAdmitActivity.class);
                        intentSearch.putExtra("type", "result");
                        startActivity(intentSearch);
                    }
                }
        );

    }
}
