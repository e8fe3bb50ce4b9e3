/*
 * Starts the app's launcher screen under Robolectric and waits until the shared ChatServer has
 * seen the read-message request. It then lays the window out at 1080x1920, prints every visible
 * text and saves a PNG of the screen. It checks that the launcher is ChattingActivity, showing the
 * disconnected text and the start button. Finally it taps each options-menu item in turn and
 * checks that the item either started the expected activity or added the expected fragment.
 * collectTexts walks the laid-out view tree depth first and supplies the texts the assertions
 * read.
 */
package kr.pelvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;
import kr.pelvara.common.avatar.AvatarSelectActivity;
import kr.pelvara.common.friend.BlockedUserActivity;
import kr.pelvara.common.friend.FindOtherUserActivity;
import kr.pelvara.common.matching.MatchingHistoryActivity;
import kr.pelvara.common.room.RoomListActivity;
import kr.pelvara.common.widget.FeedbackFragment;
import kr.pelvara.common.widget.NicknameFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (`mvn -B -o test -Dtest=LauncherTest`): boots the app with
 * the chat-server stand-in, opens the launcher the manifest names, prints the texts on screen and
 * writes target/launcher.png; its options menu opens the screens nothing else opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void theLauncherOpensTheRandomChat() throws Exception {
        // Taken first so its requests list can be polled while the screen starts up.
        ChatServer server = ChatServer.shared();
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Asks the package manager which activity answers a MAIN/LAUNCHER intent in this package,
        // so the test follows the manifest instead of naming a class; if no activity answers,
        // resolveActivity returns null and this line throws.
        String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        // setup() drives create, start, resume and visible; the launch intent is passed in so the
        // activity receives the same intent a real launch would give it.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup();
        Activity activity = opened.get();
        long end = System.currentTimeMillis() + 5000;
        // Waits at most five seconds, draining the main looper on every pass so queued callbacks
        // run; a timeout does not fail here, the assertions below decide.
        while (!server.requests.contains("POST /api/v1/read-message") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        View screen = activity.getWindow().getDecorView();
        // Measured and laid out by hand because the window is not attached to a real display;
        // without this the views have zero size and draw nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("On screen: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png; the server saw " + server.requests);

        assertEquals(ChattingActivity.class, activity.getClass());
        assertTrue(texts.contains(activity.getString(R.string.chatting_disconnected)));
        assertTrue(texts.contains(activity.getString(R.string.start_chat)));

        // The options menu opens the screens nothing else opens.
        Object[][] items = {{R.id.actionRoomList, RoomListActivity.class}, {R.id.actionFindUser, FindOtherUserActivity.class},
                {R.id.actionBlockedUsers, BlockedUserActivity.class}, {R.id.actionMatchingHistory, MatchingHistoryActivity.class},
                {R.id.actionAvatar, AvatarSelectActivity.class}, {R.id.actionNickname, NicknameFragment.class},
                {R.id.actionFeedback, FeedbackFragment.class}};
        // The seven listed items plus the report item make eight menu entries.
        assertEquals("each item once, beside the report item", items.length + 1, shadowOf(activity).getOptionsMenu().size());
        for (Object[] item : items) {
            shadowOf(activity).clickMenuItem((Integer) item[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click; when nothing was started, the newest fragment is
            // compared instead.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The cast holds because the activity's class was asserted above.
            List<Fragment> shown = ((ChattingActivity) activity).getSupportFragmentManager().getFragments();
            assertEquals(((Class<?>) item[1]).getName(), started != null ? started.getComponent().getClassName()
                    : shown.get(shown.size() - 1).getClass().getName());
        }
        opened.destroy();
    }

    /**
     * Visits the tree depth first; a view that is not VISIBLE is skipped together with all of its
     * children. Non-empty text is recorded as is. An empty field with hint abc is recorded as
     * (abc), and a field with neither text nor hint adds nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) texts.add(text.toString());
            else if (hint != null) texts.add("(" + hint + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
