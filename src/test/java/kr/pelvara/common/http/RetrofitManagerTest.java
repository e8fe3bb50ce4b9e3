/*
 * Robolectric tests of the process, processNoAlert and processWithProgress extension functions
 * that run the chat API's Completable and Single calls on a bare RxAppCompatActivity. The
 * callbacks passed in are Kotlin function types, so the helpers succeeded, got and failed return
 * Unit and record their calls in atomic fields that the await conditions read. ChatServer.failOnce
 * makes the next call of a named endpoint answer with the given status and body. Together the
 * tests show how each status is handled: a 400 shows the server's message, a 401 finishes the
 * screen, a 426 offers the store, and other failures go straight to onFail; they also cover the
 * progress dialog with its retry choice and what happens once a call is disposed.
 */
package kr.pelvara.common.http;

import static kr.pelvara.common.Ui.await;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import kotlin.Unit;
import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.SingleExtensionsKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RetrofitManagerTest {
    private final ChatServer server = ChatServer.shared();
    private RxAppCompatActivity activity;
    /**
     * Counters rather than plain ints, because the callbacks write them and the await conditions
     * read them.
     */
    private final AtomicInteger successes = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicReference<RanchatUserDto> user = new AtomicReference<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
        // Clears the record of dialogs from earlier tests, so the assertNull checks on
        // getLatestDialog see only this test's dialogs.
        ShadowDialog.reset();
    }


    private ChatApi api() {
        return ApiClient.getChattingApi();
    }

    /**
     * Kotlin lambdas called from Java must return Unit, hence Unit.INSTANCE.
     */
    private Unit succeeded() {
        successes.incrementAndGet();
        return Unit.INSTANCE;
    }

    private Unit got(RanchatUserDto dto) {
        user.set(dto);
        return Unit.INSTANCE;
    }

    private Unit failed() {
        failures.incrementAndGet();
        return Unit.INSTANCE;
    }

    private AlertDialog awaitAlert() {
        // Polls until an AlertDialog is both the latest dialog and showing; a progress dialog does
        // not satisfy this.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The button's handler posts work to the main looper, so the looper is drained before any
        // assertion.
        shadowOf(getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view that shows an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void processRunsOnSuccessAndHandlesHttpErrors() {
        CompletableExtensionsKt.process(api().sendFeedback("nice"), activity, this::succeeded, this::failed);
        await(() -> successes.get() == 1);
        // The body the server received carries the feedback text.
        assertEquals("nice", server.last("sendFeedback").get("feedback"));

        // 400: the server's message, and onFail once the user confirms.
        server.failOnce("sendFeedback", 400, "Feedback is closed");
        CompletableExtensionsKt.process(api().sendFeedback("again"), activity, this::succeeded, this::failed);
        AlertDialog dialog = awaitAlert();
        assertEquals("Feedback is closed", message(dialog));
        // onFail has not run yet; it waits for the user to confirm the alert.
        assertEquals(0, failures.get());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, failures.get());

        // A 400 with an empty body: an empty message.
        server.failOnce("sendFeedback", 400, null);
        CompletableExtensionsKt.process(api().sendFeedback("again"), activity, this::succeeded, this::failed);
        dialog = awaitAlert();
        // An empty 400 body is shown as an empty message, not as a generic text.
        assertEquals("", message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, failures.get());

        // 401 finishes the activity on confirm.
        server.failOnce("getRanchatUser", 401, "signed out");
        SingleExtensionsKt.process(api().getRanchatUser(), activity, this::got, this::failed);
        dialog = awaitAlert();
        // For a 401 the app's own unauthorized message is shown, not the server's body.
        assertEquals(activity.getString(kr.pelvara.common.R.string.unauthorized_message), message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // After a 401 onFail is not called; failures stays at 2.
        assertEquals(2, failures.get());
    }

    @Test
    public void updateRequiredOffersTheStore() {
        server.failOnce("getRanchatUser", 426, "old");
        SingleExtensionsKt.process(api().getRanchatUser(), activity, this::got, this::failed);
        AlertDialog dialog = awaitAlert();
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store intent targets this app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals(1, failures.get());

        // With no store app nothing opens, and onFail still runs.
        shadowOf(activity.getApplication()).checkActivities(true);
        server.failOnce("getRanchatUser", 426, "old");
        SingleExtensionsKt.process(api().getRanchatUser(), activity, this::got, this::failed);
        click(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, failures.get());
    }

    @Test
    public void disposingTheCallStopsItsCallbacks() throws InterruptedException {
        Disposable call = CompletableExtensionsKt.process(api().sendFeedback("late"), activity, this::succeeded, this::failed);
        // The task runs and starts the request; the screen then lets go of it.
        shadowOf(getMainLooper()).idle();
        call.dispose();
        // Gives the request time to answer; idling the looper afterwards would run any callback it
        // had posted, yet none runs.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, successes.get());
    }

    @Test
    public void otherErrorsRunOnFailWithoutDialogAndNoAlertShowsNone() {
        server.failOnce("sendFeedback", 500, "boom");
        CompletableExtensionsKt.process(api().sendFeedback("x"), activity, this::succeeded, this::failed);
        await(() -> failures.get() == 1);
        // A 500 shows no dialog; this relies on setUp having reset the dialog record.
        assertNull(ShadowDialog.getLatestDialog());

        // processNoAlert does not show the 400's message: it goes straight to onFail.
        server.failOnce("getRanchatUser", 400, "quiet");
        SingleExtensionsKt.processNoAlert(api().getRanchatUser(), activity, this::got, this::failed);
        await(() -> failures.get() == 2);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withProgressShowsTheDialogAndOffersRetry() {
        server.failOnce("getRanchatUser", 500, "busy");
        SingleExtensionsKt.processWithProgress(api().getRanchatUser(), activity, this::got, this::failed);
        AlertDialog retry = awaitAlert();
        // The progress dialog was shown first and is gone once the answer came.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        // The first dialog shown was the progress dialog, which is no longer showing.
        assertFalse(progress instanceof AlertDialog);
        assertFalse(progress.isShowing());
        assertEquals("Retry", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", retry.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // failOnce fails only one call, so the retried call succeeds and delivers the user without
        // calling onFail.
        click(retry, AlertDialog.BUTTON_POSITIVE);
        await(() -> user.get() != null);
        assertEquals(server.me.nickname, user.get().getNickname());
        assertEquals(0, failures.get());

        // A 400 with an empty body: the retry dialog says so in general words.
        server.failOnce("getRanchatUser", 400, null);
        SingleExtensionsKt.processWithProgress(api().getRanchatUser(), activity, this::got, this::failed);
        retry = awaitAlert();
        // With the progress variant an empty 400 body gives the general bad_request text.
        assertEquals(activity.getString(kr.pelvara.common.R.string.bad_request), message(retry));
        click(retry, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, failures.get());

        // A Completable with progress: Cancel on the retry dialog runs onFail.
        server.failOnce("sendFeedback", 500, "busy");
        CompletableExtensionsKt.processWithProgress(api().sendFeedback("x"), activity, this::succeeded, this::failed);
        // Cancel on the retry dialog calls onFail for the Completable form as well.
        click(awaitAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, failures.get());
    }

    /** A bare screen of the app's kind to host the calls. */
    public static class Host extends RxAppCompatActivity {
    }
}
