/*
 * Robolectric tests of BulkMessageActivity, where a message goes to many users picked by gender,
 * number of people and country. open sets the player's points before the screen is built and waits
 * for the cost label to become visible, since the label shows the current balance. The tests check
 * the cost shown for the choices made, the request sent to the server, and the toasts that refuse
 * incomplete choices, too few points or blank text.
 */
package kr.pelvara.common.message;

import static kr.pelvara.common.Ui.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import chatserver.ChatServer;
import kr.pelvara.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A message to many users at once. */
@RunWith(RobolectricTestRunner.class)
public class BulkMessageActivityTest {
    final ChatServer server = ChatServer.shared();
    BulkMessageActivity screen;
    TextView cost;

    void open(int points) {
        server.me.point = points;
        screen = Robolectric.buildActivity(BulkMessageActivity.class).setup().get();
        cost = screen.findViewById(R.id.textViewRequiredPoint);
        await(() -> cost.getVisibility() == View.VISIBLE);
    }

    void tap(int... ids) {
        for (int id : ids) screen.findViewById(id).performClick();
    }

    @Test
    public void theCostShowsAndSendingListsTheRecipients() {
        open(100);
        // With nothing chosen yet the cost shows as 0.
        assertEquals("Cost: 0 points (you have 100)", cost.getText().toString());
        tap(R.id.radioButtonFemale, R.id.radioButtonPersonnel10, R.id.radioButtonSameCountry);
        // Female, 10 people and same country cost 20 points.
        assertEquals("Cost: 20 points (you have 100)", cost.getText().toString());
        ((EditText) screen.findViewById(R.id.editTextBulkMessage)).setText("Hello all");
        tap(R.id.buttonSendBulkMessage);
        // Waits until the label shows the new balance of 96, read after the send.
        await(() -> cost.getText().toString().endsWith("(you have 96)"));
        ChatServer.Sent sent = server.last("sendBulkMessages");
        assertEquals("FEMALE", sent.get("gender"));
        assertEquals("10", sent.get("count"));
        assertEquals("true", sent.get("equalCountry"));
        assertEquals("Hello all", sent.get("message"));
        // The toast lists the two users the server reported as recipients.
        assertEquals("Sent to 2 people:\nMina\nJisoo", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.editTextBulkMessage)).getText().toString());
    }

    @Test
    public void missingChoicesTooFewPointsOrNoTextAreRefused() {
        // 99 points, so some choices cost more than the player has.
        open(99);
        int sent = server.sent("sendBulkMessages").size();
        ((EditText) screen.findViewById(R.id.editTextBulkMessage)).setText("Hello");
        tap(R.id.radioButtonMale, R.id.radioButtonPersonnel50);
        tap(R.id.buttonSendBulkMessage);
        // No country was chosen, so the send is refused before points are checked.
        assertEquals("Choose gender, number of people and country.", ShadowToast.getTextOfLatestToast());
        tap(R.id.radioButtonAllCountries, R.id.buttonSendBulkMessage);
        // With 99 points, 50 people from all countries costs more than the player has.
        assertEquals("Not enough points.", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.editTextBulkMessage)).setText("  ");
        tap(R.id.radioButtonPersonnel30, R.id.buttonSendBulkMessage);
        // With 30 people the points are enough, so the blank text is what gets refused.
        assertEquals("Please write a message.", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts reached the server.
        assertEquals(sent, server.sent("sendBulkMessages").size());
    }
}
