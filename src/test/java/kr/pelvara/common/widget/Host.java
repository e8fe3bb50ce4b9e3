/*
 * Static helpers for the widget tests. server() returns the ChatServer with server.sent emptied.
 * activity() builds a themed HostActivity through setup. show, click and view add a dialog, click
 * a view inside it and find its views. show and click end with idle(), so main-looper work has run
 * before the caller asserts.
 */
package kr.pelvara.common.widget;

import static kr.pelvara.common.Ui.await;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import kr.pelvara.common.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The widget tests' host: the chat-server stand-in, an activity to show dialogs in, waiting. */
final class Host {
    static ChatServer server() {
        ChatServer server = ChatServer.shared();
        server.sent.clear();
        return server;
    }

    /** A plain screen of the app's kind. */
    public static class HostActivity extends RxAppCompatActivity {
    }

    static ActivityController<HostActivity> activity() {
        ActivityController<HostActivity> c = Robolectric.buildActivity(HostActivity.class);
        // The theme is set on the built but not yet created activity, so it is in place when
        // setup() runs onCreate.
        c.get().setTheme(R.style.AppTheme);
        return c.setup();
    }

    static void show(FragmentActivity activity, DialogFragment dialog) {
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "dialog").commit();
        idle();
    }

    static void click(DialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        idle();
    }

    static <T extends View> T view(DialogFragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
