/*
 * Drives the two modes of OthersActivity, chosen by the "type" extra ("edit" for the settings
 * form, "contact_us" for the contact page). Each test opens the activity with open(), types into
 * EditTexts and clicks a button through enter(), then checks one of several results: field errors,
 * toasts, the user read back through DBHandler, or the queries held by the portal object from
 * AppTestBase. Settings tests call storeUser() first so a user exists before the activity is
 * created.
 */
package com.calvovia.calvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvovia.calvovia.activities.OthersActivity;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.helpers.DBHandler;
import com.calvovia.calvovia.models.UserModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OthersActivityTest extends AppTestBase {

    /**
     * Every test reaches the activity through the base class's start() with only the "type" extra
     * set; these tests use "edit" and "contact_us".
     */
    private OthersActivity open(String type) {
        return start(OthersActivity.class, new Intent(app, OthersActivity.class).putExtra("type", type));
    }

    /**
     * Registers the user through DBHandler, then reads it back into the ApplicationInteractor
     * singleton. The order matters: checkUserRegistration() can only return the row after
     * registerUser() wrote it. The settings test expects the stored number "9876543210" to be
     * prefilled.
     */
    private void storeUser() {
        new DBHandler(app).registerUser("Asha Rao", "9876543210", 1, "asha@example.com");
        ApplicationInteractor.getInstance().setUserModel(new DBHandler(app).checkUserRegistration());
    }

    /**
     * Pairs values[i] with fieldIds[i] by index. If there are more values than ids, the lookup
     * throws ArrayIndexOutOfBoundsException; fewer values leave the later fields as they were. The
     * button is clicked only after all text is set, and settle() follows so the click's results
     * can be checked.
     */
    private void enter(OthersActivity activity, int buttonId, int[] fieldIds, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((EditText) activity.findViewById(fieldIds[i])).setText(values[i]);
        }
        activity.findViewById(buttonId).performClick();
        settle();
    }

    /**
     * Ids in the order enter() fills them: name, number and email for settings; name, number and
     * query text for the contact form.
     */
    private static final int[] SETTINGS = {R.id.setting_name_et, R.id.setting_number_et, R.id.setting_email_et};
    private static final int[] CONTACT = {R.id.contact_us_name_et, R.id.contact_us_number_et, R.id.contact_us_query};

    @Test
    public void settingsShowStoredUserAndUpdateIt() {
        storeUser();
        OthersActivity settings = open("edit");
        assertEquals("Settings", settings.getTitle().toString());
        assertEquals("9876543210", ((EditText) settings.findViewById(R.id.setting_number_et)).getText().toString());

        // The name and email change while the number stays the same. The user is then read back
        // from DBHandler, so the test proves the update was written and not just shown.
        enter(settings, R.id.setting_update_btn, SETTINGS, "Asha R", "9876543210", "asha.r@example.com");

        UserModel stored = new DBHandler(app).checkUserRegistration();
        assertEquals("Asha R", stored.getName());
        assertEquals("asha.r@example.com", stored.getEmail());
        assertEquals("Successfully Upadted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsCheckEachFieldAndCancelCloses() {
        storeUser();
        OthersActivity settings = open("edit");
        // Each attempt breaks one field while the other two stay valid, so each error comes from
        // that field's own check. The three bad values are an empty name, the five-digit "12345"
        // where a ten-digit number is used elsewhere, and "asha@example" with no domain suffix.
        enter(settings, R.id.setting_update_btn, SETTINGS, "", "9876543210", "asha@example.com");
        assertEquals("Please enter valid name", ((EditText) settings.findViewById(R.id.setting_name_et)).getError());
        enter(settings, R.id.setting_update_btn, SETTINGS, "Asha", "12345", "asha@example.com");
        assertEquals("Please enter valid mobile number", ((EditText) settings.findViewById(R.id.setting_number_et)).getError());
        enter(settings, R.id.setting_update_btn, SETTINGS, "Asha", "9876543210", "asha@example");
        assertEquals("Please enter valid email", ((EditText) settings.findViewById(R.id.setting_email_et)).getError());
        // No toast and the unchanged name "Asha Rao" together show that none of the rejected
        // attempts reached the database.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Asha Rao", new DBHandler(app).checkUserRegistration().getName());

        settings.findViewById(R.id.setting_cancel_btn).performClick();
        // isFinishing() is true as soon as finish() has been called, before the activity is
        // destroyed, so no lifecycle step is needed here.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void contactUsLoadsFaqRowsThatExpandAndCollapse() {
        OthersActivity contactUs = open("contact_us");
        assertEquals("Contact Us", contactUs.getTitle().toString());
        LinearLayout faq = (LinearLayout) contactUs.findViewById(R.id.contact_us_faq_ll);
        // Two rows are expected in the FAQ container, each holding views with the
        // exapnded_data_item header, text and toggle ids.
        assertEquals(2, faq.getChildCount());

        View row = faq.getChildAt(0);
        TextView answer = (TextView) row.findViewById(R.id.exapnded_data_item_text);
        ImageButton arrow = (ImageButton) row.findViewById(R.id.exapnded_data_item_toggle);
        assertEquals("How do I mark a favourite?",
                ((TextView) row.findViewById(R.id.exapnded_data_item_header)).getText().toString());
        // Tapping the header opens the answer and sets up_arrow; tapping the arrow button closes
        // it and restores down_arrow, so both controls toggle the same row. getCreatedFromResId()
        // reports which drawable resource the button's image was built from.
        row.findViewById(R.id.exapnded_data_item_header).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(R.drawable.up_arrow, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        arrow.performClick();
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals(R.drawable.down_arrow, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contactUsSubmitsQuery() {
        OthersActivity contactUs = open("contact_us");
        enter(contactUs, R.id.contact_us_submit, CONTACT, "Asha", "9876543210", "When is the NEET result?");

        assertEquals("Query submitted, we will contact you soon!", ShadowToast.getTextOfLatestToast());
        // The typed text must reach the portal unchanged under the "query" key of the first
        // recorded query.
        assertEquals("When is the NEET result?", portal.getQueries().get(0).get("query"));
    }

    @Test
    public void contactUsChecksNameAndNumberAndToastsRefusal() {
        OthersActivity contactUs = open("contact_us");
        // Name and number are checked before anything is sent, so neither of these two rejected
        // attempts leaves a toast.
        enter(contactUs, R.id.contact_us_submit, CONTACT, "", "9876543210", "Hi");
        assertEquals("Please enter valid name", ((EditText) contactUs.findViewById(R.id.contact_us_name_et)).getError());
        enter(contactUs, R.id.contact_us_submit, CONTACT, "Asha", "98765", "Hi");
        assertEquals("Please enter valid mobile number", ((EditText) contactUs.findViewById(R.id.contact_us_number_et)).getError());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A whitespace-only query gets past the name and number checks, yet the submission fails:
        // the failure toast shows and the portal records no query.
        enter(contactUs, R.id.contact_us_submit, CONTACT, "Asha", "9876543210", "   ");
        assertEquals("Some error occured. Please try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(portal.getQueries().isEmpty());
    }
}
