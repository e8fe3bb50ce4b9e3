/*
 * Reports user 2002 through ReportDialogFragment and checks what reaches the server's reportUser
 * endpoint. Choosing the third fixed reason keeps the free-text box hidden and sends reasonType
 * SPAM with the target id as text, followed by a completion toast. Choosing the direct reason
 * shows the box. While the box is empty, a click gives an error toast and sends nothing; after
 * text is typed, a DIRECT report carries that text as reasonDetail.
 */
package kr.pelvara.common.widget;

import static kr.pelvara.common.Ui.await;
import static kr.pelvara.common.widget.Host.click;
import static kr.pelvara.common.widget.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import chatserver.ChatServer;
import kr.pelvara.common.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reporting the partner: the chosen reason's code goes to the server, a free-text reason must be written. */
@RunWith(RobolectricTestRunner.class)
public class ReportDialogFragmentTest {
    /**
     * JUnit makes a new instance for each test method, so both fields are set up again for every
     * test.
     */
    private final ChatServer server = Host.server();
    private final RxAppCompatActivity host = Host.activity().get();

    @After
    public void resetRx() {
        // Removes the computation-scheduler handler that the free-text test installs, so later
        // tests get the real scheduler again.
        RxJavaPlugins.reset();
    }

    private ReportDialogFragment showReport() {
        ReportDialogFragment dialog = new ReportDialogFragment();
        dialog.setTargetId(2002L);
        Host.show(host, dialog);
        return dialog;
    }

    @Test
    public void theChosenReasonIsReported() {
        ReportDialogFragment dialog = showReport();
        assertFalse(view(dialog, R.id.buttonReport).isEnabled());
        click(dialog, R.id.radioButtonThirdReason);
        assertEquals(View.GONE, view(dialog, R.id.editTextReportReason).getVisibility());
        click(dialog, R.id.buttonReport);

        // Waits until the dialog has removed itself before it reads the server's latest reportUser
        // record.
        await(() -> !dialog.isAdded());
        ChatServer.Sent report = server.last("reportUser");
        assertEquals("2002", report.get("otherUserId"));
        assertEquals("SPAM", report.get("reasonType"));
        assertEquals(host.getString(R.string.reportCompleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFreeTextReasonMustBeWritten() {
        // Computation-scheduler work now runs on a TestScheduler, so its time moves only when the
        // test advances it.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        ReportDialogFragment dialog = showReport();
        click(dialog, R.id.radioButtonDirect);
        EditText reason = view(dialog, R.id.editTextReportReason);
        assertEquals(View.VISIBLE, reason.getVisibility());

        click(dialog, R.id.buttonReport);
        assertEquals(host.getString(R.string.reportReasonError), ShadowToast.getTextOfLatestToast());
        // No reportUser record may exist after the rejected click, so an empty reason must not
        // reach the server.
        assertTrue(server.sent("reportUser").isEmpty());

        // Moving the test clock 2 seconds ahead passes any delay of up to 2 seconds that the
        // dialog schedules on the computation scheduler before the second click.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        reason.setText("asked for money");
        click(dialog, R.id.buttonReport);
        await(() -> !dialog.isAdded());
        ChatServer.Sent report = server.last("reportUser");
        assertEquals("DIRECT", report.get("reasonType"));
        assertEquals("asked for money", report.get("reasonDetail"));
    }
}
