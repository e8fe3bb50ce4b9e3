package kr.pelvara.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AppCompatDelegate;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;

import chatserver.ChatServer;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.entity.cache.AutoGreetingCache;
import kr.pelvara.common.util.FileManager;
import kr.pelvara.common.util.SrPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RanchatApplicationTest {

    @Test
    public void startSetsUpTheProcessWideState() throws Exception {
        // The cast holds because Robolectric runs TestRanchatApplication, a subclass.
        RanchatApplication app = (RanchatApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ContextHolder.getContext());

        // The database is open: the greeting cache stores and lists.
        AutoGreetingCache.INSTANCE.addMessage("hello");
        assertEquals("hello", AutoGreetingCache.INSTANCE.getMessages().get(0).getMessage());

        // A stored theme and a left-over temp file are handled by the next start.
        forgetScreensOfEarlierTests();
        SrPreference.putString("theme.mode", "DARK");
        File temp = FileManager.getTempImageFile();
        // One byte is written so the file exists; the next start must delete it.
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(1);
        }
        // onCreate runs again on the live app, applying the stored theme and clearing temp files.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(launcherLooksDark());
        assertFalse(temp.exists());
        SrPreference.putString("theme.mode", "LIGHT");
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(launcherLooksDark());
    }

    /**
     * A process starts with no screen open, but earlier tests leave theirs in AppCompat's list, and
     * a change of night mode would recreate them outside their tests.
     */
    private static void forgetScreensOfEarlierTests() throws Exception {
        // A private AppCompat field, read by reflection. A rename in AppCompat makes
        // getDeclaredField throw.
        Field screens = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        screens.setAccessible(true);
        ((Collection<?>) screens.get(null)).clear();
    }

    /** Opens the launcher under the night mode now in force: is its window background dark? */
    private static boolean launcherLooksDark() {
        // Makes sure the shared server exists before the launcher starts.
        ChatServer.shared();
        ActivityController<ChattingActivity> launcher = Robolectric.buildActivity(ChattingActivity.class).setup();
        // Assumes the theme gives the window a plain ColorDrawable background.
        int background = ((ColorDrawable) launcher.get().getWindow().getDecorView().getBackground()).getColor();
        // Destroyed so it does not stay in AppCompat's list for the next night-mode change.
        launcher.destroy();
        // Luminance runs from 0 to 1. Below half counts as dark.
        return Color.luminance(background) < 0.5f;
    }

    @Test
    public void connectedOnlyWhileAnActivityIsInFront() {
        RanchatApplication app = (RanchatApplication) RuntimeEnvironment.getApplication();
        // With no activity yet, the app is disconnected.
        assertTrue(app.isDisconnected());
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        assertTrue(app.isConnected());
        // Pausing alone is enough to disconnect; a stop or destroy is not needed.
        controller.pause();
        assertFalse(app.isConnected());
    }

    /** A bare screen of the app's kind to host the calls. */
    public static class Host extends RxAppCompatActivity {
    }
}
