/*
 * Shows GenderSelectFragment in a Host activity and checks which gender pair reaches its listener.
 * A preference is refused at 9 points without free time, while an unknown preference needs no
 * points. The purchase button opens PaymentActivity, and the do-not-ask box makes the next dialog
 * answer by itself. Free time is driven by a TestScheduler installed as RxJava's computation
 * scheduler, so ticks happen only when the test advances it. Each test starts with zero points and
 * zero free seconds; teardown resets RxJavaPlugins and restores the points read at construction.
 */
package kr.pelvara.common.widget;

import static kr.pelvara.common.Ui.await;
import static kr.pelvara.common.widget.Host.click;
import static kr.pelvara.common.widget.Host.idle;
import static kr.pelvara.common.widget.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import chatserver.ChatServer;
import kotlin.Unit;
import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.payment.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The gender dialog the start of a chat goes through: own and preferred gender, points, free time. */
@RunWith(RobolectricTestRunner.class)
public class GenderSelectFragmentTest {
    private final ChatServer server = Host.server();
    private ActivityController<Host.HostActivity> host;
    private final int point = server.me.point;
    /**
     * Null until the listener runs; each call stores the own gender, then the preferred one.
     */
    private List<Gender> chosen;

    @Before
    public void user() {
        server.me.point = 0;
        server.me.setFreeSeconds(0);
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
        server.me.point = point;
    }

    private GenderSelectFragment showDialog() {
        // The host is built once per test and reused, so pause and resume in a test act on the
        // activity holding the dialog.
        if (host == null) host = Host.activity();
        GenderSelectFragment dialog = new GenderSelectFragment();
        dialog.setGenderChangeListener((self, prefer, d) -> {
            chosen = Arrays.asList(self, prefer);
            return Unit.INSTANCE;
        });
        Host.show(host.get(), dialog);
        return dialog;
    }

    private static String text(GenderSelectFragment dialog, int id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    private String remaining(long seconds) {
        // Builds the expected countdown text from the same string resource the dialog is checked
        // against.
        return host.get().getString(R.string.gender_select_remain_seconds, String.valueOf(seconds));
    }

    @Test
    public void aPreferenceCostsTenPointsWithoutFreeTime() {
        // Nine points, and the preference below is refused with a toast.
        server.me.point = 9;
        GenderSelectFragment dialog = showDialog();
        await(() -> text(dialog, R.id.textViewCurrentPoint).equals("9"));
        click(dialog, R.id.radioButtonMale);
        click(dialog, R.id.radioButtonPreferFemale);
        click(dialog, R.id.buttonGenderConfirm);
        assertEquals(host.get().getString(R.string.not_enough_point), ShadowToast.getTextOfLatestToast());
        assertNull(chosen);

        // An unknown preference needs no points, so the same own gender then goes through.
        click(dialog, R.id.radioButtonPreferUnknown);
        click(dialog, R.id.buttonGenderConfirm);
        assertEquals(Arrays.asList(Gender.MALE, Gender.UNKNOWN), chosen);
    }

    @Test
    public void freeTimeCountsDownFromEachFreshValueAndPaysForThePreference() {
        TestScheduler clock = new TestScheduler();
        // Every RxJava computation-scheduler timer now runs on this clock, and nothing fires until
        // advanceTimeBy moves it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Free time ends 60.5 s from now, which must make the remaining-time label visible.
        server.me.freeUntilMillis = System.currentTimeMillis() + 60_500;
        GenderSelectFragment dialog = showDialog();
        await(() -> view(dialog, R.id.textViewRemainFreeTime).getVisibility() == View.VISIBLE);
        clock.advanceTimeBy(50, TimeUnit.SECONDS);
        idle();

        // Back after a while: the server's remaining time is the fresh start.
        host.pause();
        // While the screen is paused, the server's end moves to 20.5 s ahead. After resume, the
        // dialog must show 20 and, one test-clock second later, 19.
        server.me.freeUntilMillis = System.currentTimeMillis() + 20_500;
        host.resume();
        await(() -> text(dialog, R.id.textViewRemainFreeTime).equals(remaining(20)));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        assertEquals(remaining(19), text(dialog, R.id.textViewRemainFreeTime));

        // With free time left, a male preference goes through at 0 points.
        click(dialog, R.id.radioButtonFemale);
        click(dialog, R.id.radioButtonPreferMale);
        click(dialog, R.id.buttonGenderConfirm);
        assertEquals(Arrays.asList(Gender.FEMALE, Gender.MALE), chosen);
    }

    @Test
    public void purchaseOpensPaymentAndDoNotAskAgainSkipsTheQuestionNextTime() {
        GenderSelectFragment dialog = showDialog();
        click(dialog, R.id.buttonPurchase);
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());

        click(dialog, R.id.radioButtonFemale);
        // The box is checked while no preference is picked, so the stored answer is FEMALE with
        // UNKNOWN.
        click(dialog, R.id.checkBoxDoNotAskGender);
        click(dialog, R.id.buttonGenderConfirm);
        assertEquals(Arrays.asList(Gender.FEMALE, Gender.UNKNOWN), chosen);

        // With chosen cleared, the new dialog must report the saved pair by itself, without any
        // click.
        chosen = null;
        showDialog();
        assertEquals(Arrays.asList(Gender.FEMALE, Gender.UNKNOWN), chosen);
    }
}
