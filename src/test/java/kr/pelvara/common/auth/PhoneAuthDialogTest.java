/*
 * Checks the phone-verification dialog against the shared ChatServer. The SMS button enables only
 * for a full-length number, and a correct code signs in and reaches the server. A wrong code is
 * rejected without any request being sent. Input is kept to digits only, and a countdown blocks
 * resending until it runs out.
 */
package kr.pelvara.common.auth;

import static android.os.Looper.getMainLooper;
import static kr.pelvara.common.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import chatserver.ChatServer;
import kr.pelvara.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Phone verification through Firebase Auth (stand-in) and the chat server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAuthDialogTest {
    /**
     * Shared across tests, so request counts are taken before acting and the completeAuth flag is
     * reset.
     */
    final ChatServer server = ChatServer.shared();
    PhoneAuthDialog dialog;
    EditText phone, code;
    Button sms, verify;

    @Before
    public void open() {
        dialog = show(host(), new PhoneAuthDialog());
        phone = dialog.requireView().findViewById(R.id.editTextPhoneNumber);
        code = dialog.requireView().findViewById(R.id.editTextVerifyCode);
        sms = dialog.requireView().findViewById(R.id.buttonReceiveSms);
        verify = dialog.requireView().findViewById(R.id.buttonReceiveVerifyCode);
    }

    /**
     * Eleven digits enable the SMS button; after the tap, the sent-code toast appears and the
     * button stays disabled while the countdown runs.
     */
    void requestCode() {
        phone.setText("01012345678");
        assertTrue(sms.isEnabled());
        sms.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("인증코드가 전송되었습니다", ShadowToast.getTextOfLatestToast());
        assertFalse(sms.isEnabled());
    }

    @Test
    public void aValidNumberGetsACodeAndTheCodeSignsIn() {
        // Reset so the wait below is satisfied only by this test's own sign-in.
        server.me.completeAuth = false;
        // Seven digits are too few to enable the button.
        phone.setText("0101234");
        assertFalse(sms.isEnabled());
        requestCode();
        code.setText("123456");
        verify.performClick();
        await(() -> gone(dialog) && server.me.completeAuth);
        assertNotNull(server.me.authToken);
        assertEquals(server.me.authToken, server.last("authenticateToken").get("token"));
    }

    @Test
    public void aWrongCodeIsToldAndNothingIsSent() {
        // Taken before acting because earlier tests may already have sent this request.
        int sent = server.sent("authenticateToken").size();
        requestCode();
        code.setText("12");
        verify.performClick();
        await(() -> "인증코드를 잘못 입력했습니다".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gone(dialog));
        assertEquals(sent, server.sent("authenticateToken").size());
    }

    @Test
    public void strippingKeepsTheCursorAfterTheLastDigit() {
        phone.setText("010-1234");
        assertEquals("0101234", phone.getText().toString());
        // Cursor index 7 is the length of 0101234, which is the end of the stripped text.
        assertEquals(7, phone.getSelectionStart());
    }

    @Test
    public void eachRequestCountsDownTwoMinutesBeforeResending() {
        requestCode();
        TextView remain = dialog.requireView().findViewById(R.id.textViewRemainTime);
        // After 125 seconds the label rests at 00:01 and resending is allowed again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertEquals("00:01", remain.getText().toString());
        assertTrue(sms.isEnabled());
        sms.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds into the new countdown the label reads 01:5x, so the timer restarted from
        // two minutes.
        assertTrue(remain.getText().toString(), remain.getText().toString().startsWith("01:5"));
        assertFalse(sms.isEnabled());
    }
}
