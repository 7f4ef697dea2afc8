/*
 * Checks ResultAdmitActivity's list of links for the "type" extra: "result" gives one row and
 * "admit" two. Typing "jee" in the filter box narrows the admit list to one row. Tapping that row
 * opens ImageURLLongTextDisplayActivity with a URL.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calvovia.calvovia.activities.ImageURLLongTextDisplayActivity;
import com.calvovia.calvovia.activities.ResultAdmitActivity;

import org.junit.Test;

public class ResultAdmitActivityTest extends AppTestBase {

    private ListView open(String type) {
        ResultAdmitActivity links = start(ResultAdmitActivity.class,
                new Intent(app, ResultAdmitActivity.class).putExtra("type", type));
        return (ListView) links.findViewById(R.id.activity_ral_list_view);
    }

    @Test
    public void linksOfTypeLoadFilterAndOpen() {
        assertEquals(1, open("result").getCount());
        ListView admit = open("admit");
        assertEquals(2, admit.getCount());

        // open() returns only the ListView, so the activity is recovered from the list's context.
        ResultAdmitActivity activity = (ResultAdmitActivity) admit.getContext();
        ((EditText) activity.findViewById(R.id.activity_ral_edit)).setText("jee");
        settle();
        assertEquals(1, admit.getCount());
        admit.getChildAt(0).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageURLLongTextDisplayActivity.class.getName(), page.getComponent().getClassName());
        // The page URL must carry id=jee and foldername=dates as query parameters.
        assertEquals("http://newsportal.example/imageURL?id=jee&foldername=dates", page.getStringExtra("data"));
    }
}
