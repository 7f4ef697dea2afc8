/*
 * Checks the details screen for an exam or college id. Its items come from the server and still
 * show on a second open while offline. Text items open and close from the header or the arrow, the
 * parts of a mixed item link to folder pages, and other item types open their value directly. An
 * unknown id leaves the list empty and shows the server's message as a toast.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvovia.calvovia.activities.ExpandedDataActivity;
import com.calvovia.calvovia.activities.ImageURLLongTextDisplayActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ExpandedDataActivityTest extends AppTestBase {

    private LinearLayout open(long id, String code) {
        // The same code fills both the name and the code extras; the id decides which details are
        // requested.
        ExpandedDataActivity details = start(ExpandedDataActivity.class, new Intent(app, ExpandedDataActivity.class)
                .putExtra("id", id).putExtra("name", code).putExtra("code", code));
        return (LinearLayout) details.findViewById(R.id.expanded_data_list_layout);
    }

    @Test
    public void detailsLoadByIdThenFromCacheAndTextItemsToggle() {
        LinearLayout items = open(101, "NEET");
        // The details for id 101 yield four items.
        assertEquals(4, items.getChildCount());
        View about = items.getChildAt(0);
        TextView body = (TextView) about.findViewById(R.id.exapnded_data_item_text);
        assertEquals("National entrance test for medical courses.", body.getText().toString());

        // A tap on the header opens a closed item and turns the arrow up; a tap on the arrow
        // closes it again, so both views toggle the same state.
        about.findViewById(R.id.exapnded_data_item_header).performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
        assertEquals(R.drawable.up_arrow, imageResource(about, R.id.exapnded_data_item_toggle));
        about.findViewById(R.id.exapnded_data_item_toggle).performClick();
        assertEquals(View.GONE, body.getVisibility());
        assertEquals(R.drawable.down_arrow, imageResource(about, R.id.exapnded_data_item_toggle));

        // Going offline before reopening shows that the second open needs no request, so the first
        // result was kept.
        setOnline(false);
        assertEquals(4, open(101, "NEET").getChildCount());
    }

    @Test
    public void mixedPartsOpenFolderPagesAndOtherTypesOpenTheirValue() {
        LinearLayout items = open(101, "NEET");
        TextView mixed = (TextView) items.getChildAt(1).findViewById(R.id.exapnded_data_item_text);
        // Each part name is followed by a blank line and carries its own clickable span, so
        // links[1] belongs to the second part, the past papers folder.
        assertEquals("Syllabus\n\nPast Papers\n\n", mixed.getText().toString());
        Spanned parts = (Spanned) mixed.getText();
        ClickableSpan[] links = parts.getSpans(0, parts.length(), ClickableSpan.class);
        links[1].onClick(mixed);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageURLLongTextDisplayActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://newsportal.example/imageURL?id=neet&foldername=past_papers", page.getStringExtra("data"));

        // The fourth item is not text, so tapping its arrow opens its value as a url instead of
        // expanding it.
        items.getChildAt(3).findViewById(R.id.exapnded_data_item_toggle).performClick();
        page = shadowOf(app).getNextStartedActivity();
        assertEquals("url", page.getStringExtra("type"));
        assertEquals("http://newsportal.example/imageURL?id=neet&foldername=notification", page.getStringExtra("data"));
    }

    @Test
    public void unknownIdToastsTheServerMessage() {
        // No items are added for id 999, and the toast carries the message from the reply.
        assertEquals(0, open(999, "X").getChildCount());
        assertEquals("No details found for this exam or college.", ShadowToast.getTextOfLatestToast());
    }
}
