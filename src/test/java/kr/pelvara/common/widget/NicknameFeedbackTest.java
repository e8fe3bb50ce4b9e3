/*
 * Shows NicknameFragment and FeedbackFragment through Ui's host() and show(), and checks what
 * reaches ChatServer: the nickname with its space taken out, the feedback with device facts
 * appended, and nothing for blank input. A refused feedback request must leave the dialog open,
 * with the server's message in an alert.
 */
package kr.pelvara.common.widget;

import static kr.pelvara.common.Ui.*;
import static org.junit.Assert.*;

import android.os.Build;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;
import kotlin.Unit;
import kr.pelvara.common.R;
import kr.pelvara.common.common.SessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new nickname; feedback with the device facts. */
@RunWith(RobolectricTestRunner.class)
public class NicknameFeedbackTest {
    final ChatServer server = ChatServer.shared();

    @Test
    public void aNicknameIsSentWithoutSpacesAndBlanksAreRefused() {
        List<String> changed = new ArrayList<>();
        NicknameFragment dialog = new NicknameFragment();
        dialog.setNicknameChangeListener(nickname -> {
            changed.add(nickname);
            return Unit.INSTANCE;
        });
        show(host(), dialog);
        EditText nickname = dialog.requireView().findViewById(R.id.editTextNickname);
        View confirm = dialog.requireView().findViewById(R.id.buttonConfirm);
        // A space and a tab alone count as blank and keep confirm disabled.
        nickname.setText(" \t");
        assertFalse(confirm.isEnabled());
        nickname.setText("Sun ny");
        // The space is dropped as it is typed, so the field already holds Sunny before confirming.
        assertEquals("Sunny", nickname.getText().toString());
        confirm.performClick();
        await(() -> gone(dialog));
        assertEquals("Sunny", server.last("updateNickname").get("nickname"));
        assertEquals(List.of("Sunny"), changed);
        server.me.nickname = "Hana";
    }

    @Test
    public void feedbackIsSentWithTheDeviceFactsAndBlanksAreRefused() {
        FeedbackFragment dialog = show(host(), new FeedbackFragment());
        EditText text = dialog.requireView().findViewById(R.id.editTextFeedback);
        View confirm = dialog.requireView().findViewById(R.id.buttonConfirm);
        assertFalse(confirm.isEnabled());
        // The count is taken before the blank attempt. The click is made even though confirm is
        // disabled, and the count must not change.
        int sent = server.sent("sendFeedback").size();
        text.setText("   ");
        confirm.performClick();
        assertEquals(sent, server.sent("sendFeedback").size());

        text.setText("Great app");
        confirm.performClick();
        await(() -> gone(dialog));
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        String feedback = server.last("sendFeedback").get("feedback");
        // The text is followed by a dashed line, a blank line, then App Version, Device, User Key
        // and OS lines. The feedback itself is passed as the failure message.
        assertTrue(feedback, feedback.startsWith("Great app\n-------------------------\n\nApp Version : 1.0\nDevice : "));
        assertTrue(feedback, feedback.contains("\nUser Key : " + SessionInfo.getUniqueKey() + "\nOS : " + Build.VERSION.SDK_INT + "\n"));
    }

    @Test
    public void refusedFeedbackKeepsTheDialogWithoutThanks() {
        FeedbackFragment dialog = show(host(), new FeedbackFragment());
        ((EditText) dialog.requireView().findViewById(R.id.editTextFeedback)).setText("Hello");
        // Only the next sendFeedback fails, with status 400 and this message, which the alert must
        // show.
        server.failOnce("sendFeedback", 400, "Feedback is closed");
        dialog.requireView().findViewById(R.id.buttonConfirm).performClick();
        assertEquals("Feedback is closed", message(alertAfter(null)));
        assertFalse(gone(dialog));
        // No thank-you toast was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
