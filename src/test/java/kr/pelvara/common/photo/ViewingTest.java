/*
 * Robolectric tests that put one media message into a MessageAdapter shown in a ListView, tap a
 * view in its bubble and start the viewer activity from the intent that the tap launched. setUp
 * writes a real 40x30 PNG into the cache directory, and every message uses it as its third
 * MediaEntity argument. `await` polls a condition while draining the main looper, so viewer work
 * that finishes on other threads can reach the screen. The tests check that the photo viewer sets
 * the secure window flag, how its countdown runs, that a timed photo opens only once, and how the
 * video player sizes its view.
 */
package kr.pelvara.common.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.function.BooleanSupplier;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.chatting.MessageAdapter;
import kr.pelvara.common.util.DisplayUtil;
import kr.pelvara.common.video.VideoViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Photos and videos of the chat open in their viewers. */
@RunWith(RobolectricTestRunner.class)
public class ViewingTest {
    /**
     * An empty concrete RxAppCompatActivity that Robolectric can build, so the adapter gets an
     * activity host; setUp gives it the list as its content view.
     */
    public static class ChatScreen extends RxAppCompatActivity {
    }

    ChatScreen chat;
    ListView list;
    MessageAdapter adapter;
    /**
     * Rewritten for each test; photo taps pass its path as the medium's path as well.
     */
    File photo;

    @Before
    public void setUp() throws Exception {
        chat = Robolectric.buildActivity(ChatScreen.class).setup().get();
        photo = new File(chat.getCacheDir(), "photo.png");
        // try-with-resources closes the stream, so the PNG is completely written before any viewer
        // decodes it.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Quality 100 only matters for lossy formats and PNG is lossless, so the file is an
            // exact 40x30 image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        list = new ListView(chat);
        // The list must be the window's content before tap lays it out, or it produces no child
        // rows to click.
        chat.setContentView(list);
        adapter = new MessageAdapter(chat);
        list.setAdapter(adapter);
    }

    /**
     * The deadline is fixed once. The condition is checked before each idle, so a condition that
     * already holds returns at once, and failure comes only at the first check after the deadline.
     * Each pass runs the main looper's pending tasks and then sleeps 10 ms so background threads
     * can post their results.
     */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Taps the view of a new message's bubble; gives the screen that it started. */
    Intent tap(MessageType type, String path, Long timeout, int view) {
        // The media type comes from the message type's name: OTHER_VIDEO contains "VIDEO" and
        // becomes VIDEO, while ME_IMAGE_TIME_OUT becomes IMAGE. The 640x360 size is the aspect
        // ratio that the video test checks.
        MediaEntity media = new MediaEntity(null, path, photo.getPath(), null, null, null, null,
                type.name().contains("VIDEO") ? MediaEntity.MediaType.VIDEO : MediaEntity.MediaType.IMAGE, 640, 360);
        // `timeout` is null for untimed messages and a millisecond count for timed ones.
        Message message = new Message("", type, media, new Date(), false, false, false, timeout, 0L, "room");
        adapter.add(message);
        // Exact 1080x1920 measure and layout make the ListView create its row views; without them
        // getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // ListView child indexes count from the first visible row, so this matches the adapter
        // index only while the list is scrolled to the top.
        list.getChildAt(adapter.getItems().indexOf(message)).findViewById(view).performClick();
        // Returns the launched intent and removes it from the queue; it is null if the click
        // started nothing.
        return shadowOf(chat).getNextStartedActivity();
    }

    static String remaining(PhotoViewActivity viewer) {
        TextView seconds = viewer.findViewById(R.id.textViewRemainSeconds);
        // A hidden countdown is reported as "-", so tests can compare against plain strings.
        return seconds.getVisibility() == View.VISIBLE ? seconds.getText().toString() : "-";
    }

    static PhotoViewActivity open(Intent intent) throws InterruptedException {
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        // The photo loads asynchronously; a drawable on the view shows the load finished, with 5 s
        // allowed.
        await(() -> ((android.widget.ImageView) viewer.findViewById(R.id.photoView)).getDrawable() != null, 5000);
        return viewer;
    }

    @Test
    public void aPhotoOpensFullScreenAndSecure() throws Exception {
        PhotoViewActivity viewer = open(tap(MessageType.ME_IMAGE, photo.getPath(), null, R.id.imageViewMessageMe));
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // An untimed photo shows no countdown.
        assertEquals("-", remaining(viewer));
    }

    @Test
    public void aTimedPhotoCountsDownClosesAtZeroAndOpensOnlyOnce() throws Exception {
        Intent intent = tap(MessageType.OTHER_IMAGE_TIME_OUT, photo.getPath(), 2000L, R.id.imageViewMessageOtherTimeout);
        // The 2000 ms timeout travels to the viewer as an intent extra; -1 would mean the extra
        // was missing.
        assertEquals(2000L, intent.getLongExtra(PhotoViewActivity.getTimeoutKey(), -1));
        PhotoViewActivity viewer = open(intent);
        // 2000 ms is shown as "2", then "1", and at zero the viewer finishes. Each step gets up to
        // 2 s.
        await(() -> remaining(viewer).equals("2"), 2000);
        await(() -> remaining(viewer).equals("1"), 2000);
        await(viewer::isFinishing, 2000);

        // Child 0 is the only message. Once it has been viewed, tapping it starts nothing and
        // shows a toast instead.
        list.getChildAt(0).findViewById(R.id.imageViewMessageOtherTimeout).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertEquals("This image was already viewed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingATimedPhotoEarlyStopsItsCountdown() throws Exception {
        Intent intent = tap(MessageType.ME_IMAGE_TIME_OUT, photo.getPath(), 5000L, R.id.imageViewMessageTimeoutMe);
        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
        PhotoViewActivity viewer = controller.get();
        await(() -> remaining(viewer).equals("5"), 5000);
        // The viewer is destroyed partway through a 5 s countdown.
        controller.pause().stop().destroy();
        // The sleep and idle flush any tick already posted before destroy, so `shown` is the
        // settled value; 1.5 s later it must be unchanged, which means no tick ran after destroy.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        String shown = remaining(viewer);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, remaining(viewer));
    }

    @Test
    public void aVideoPlaysInTheVideoScreenSizedToTheScreenWidth() {
        Intent intent = tap(MessageType.OTHER_VIDEO, "https://media.example/v.mp4", null, R.id.imageViewVideoMessageOther);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("https://media.example/v.mp4", shadow.getVideoURIString());
        // START means playback was started on the view.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(DisplayUtil.getScreenWidth(), video.getLayoutParams().width);
        // The height keeps the medium's 640:360 ratio using integer division: a 1080 px width
        // gives 1080*360/640 = 607.
        assertEquals(DisplayUtil.getScreenWidth() * 360 / 640, video.getLayoutParams().height);
    }
}
