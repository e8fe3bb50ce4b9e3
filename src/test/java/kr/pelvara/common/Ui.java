package kr.pelvara.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on a screen of the app, for the screen tests. */
public final class Ui {
    /** A bare screen of the app's kind to show dialogs on. */
    public static class Host extends RxAppCompatActivity {
    }

    /**
     * Every call builds a new activity, and none is destroyed.
     */
    public static Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /** Runs the main looper until the condition holds (answers come from the chat-server stand-in). */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before each idle, so one that already holds returns without
        // running the looper. The 5 ms sleep gives replies arriving on other threads time to post.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt is wrapped unchecked so BooleanSupplier callers need not declare
                // it.
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends DialogFragment> T show(FragmentActivity activity, T dialog) {
        // The tag is the simple class name, so two dialogs of one class share a tag.
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getSimpleName());
        // Idling commits the fragment transaction, so requireView() works once this returns.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    public static boolean gone(DialogFragment dialog) {
        // A dialog never created (null) counts as gone, the same as a dismissed one.
        return dialog.getDialog() == null || !dialog.getDialog().isShowing();
    }

    /** Lays the view out on a 1080x1920 screen, so lists make their rows. */
    public static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the item of the latest sheet menu that bears this label. */
    public static void pick(String label) {
        ShadowAlertDialog sheet = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The label must match an item exactly; the first match wins.
        int index = Arrays.asList(sheet.getItems()).indexOf(label);
        if (index < 0) fail(label + " not in " + Arrays.toString(sheet.getItems()));
        sheet.clickOnItem(index);
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for an app alert other than the given one and returns it. */
    public static AlertDialog alertAfter(Dialog before) {
        // `before` is compared by identity, and null accepts any alert. The alert must be showing,
        // so a dismissed one that is still the latest does not count.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    public static void press(AlertDialog alert, int which) {
        // `which` is one of the AlertDialog BUTTON_* constants.
        alert.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
