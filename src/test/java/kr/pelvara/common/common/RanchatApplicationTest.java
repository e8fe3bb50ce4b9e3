package kr.pelvara.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;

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
        RanchatApplication app = (RanchatApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ContextHolder.getContext());

        // The database is open: the greeting cache stores and lists.
        AutoGreetingCache.INSTANCE.addMessage("hello");
        assertEquals("hello", AutoGreetingCache.INSTANCE.getMessages().get(0).getMessage());

        // A stored theme and a left-over temp file are handled by the next start.
        SrPreference.putString("theme.mode", "DARK");
        File temp = FileManager.getTempImageFile();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(1);
        }
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertFalse(temp.exists());
        SrPreference.putString("theme.mode", "LIGHT");
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void connectedOnlyWhileAnActivityIsInFront() {
        RanchatApplication app = (RanchatApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.isDisconnected());
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        assertTrue(app.isConnected());
        controller.pause();
        assertFalse(app.isConnected());
    }

    /** A bare screen of the app's kind to host the calls. */
    public static class Host extends RxAppCompatActivity {
    }
}
