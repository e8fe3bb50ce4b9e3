/*
 * Drives the voice-recording dialog and the audio player dialog on a bare activity, with time
 * under the test's control. A TestScheduler replaces every computation scheduler, so on-screen
 * counters move only when tick advances it. ShadowMediaPlayer reports a three-second length for
 * any source and records each player created. The first test records, stops, plays back and sends;
 * the second opens the player from a received audio row of MessageAdapter, then plays and stops
 * it.
 */
package kr.pelvara.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import kotlin.Unit;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.chatting.MessageAdapter;
import kr.pelvara.common.photo.MediaEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Recording a voice message and playing audio messages. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    public static class Host extends RxAppCompatActivity {
    }

    /**
     * Installed as the computation scheduler in setUp; its time moves only through advanceTimeBy.
     */
    final TestScheduler clock = new TestScheduler();
    /**
     * Every MediaPlayer created during a test, in creation order, so get(0) is the first one.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    Host activity;

    @Before
    public void setUp() {
        // Every request for the computation scheduler now returns clock; tearDown resets the
        // plugins so later tests get the normal schedulers back.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // Any data source is reported as 3000 ms long with no preparation delay, so playback
        // completes once the main looper has run for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Built after the hooks, so anything the screen creates while starting is already caught
        // by them.
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * Advances one second at a time and idles the main looper after each step, so every per-second
     * emission is delivered before the next; tick(2) moves a counter from 00:00 to 00:02.
     */
    void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    View view(Fragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }

    String text(Fragment dialog) {
        return ((TextView) view(dialog, R.id.textViewDescription)).getText().toString();
    }

    int icon(Fragment dialog) {
        // Returns the drawable resource the record button's image came from, which tells the
        // record, stop and play states apart.
        return shadowOf(((ImageButton) view(dialog, R.id.buttonRecord)).getDrawable()).getCreatedFromResId();
    }

    void click(Fragment dialog, int id) {
        view(dialog, id).performClick();
        // Runs whatever the click posted to the main looper before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordingCountsStopsPlaysBackAndSendsTheFile() {
        AtomicReference<File> sent = new AtomicReference<>();
        // The dialog's callback returns Kotlin Unit, so the lambda hands back Unit.INSTANCE.
        AudioRecordDialog dialog = new AudioRecordDialog(file -> {
            sent.set(file);
            return Unit.INSTANCE;
        });
        // commitNow adds the dialog at once, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "AudioRecordDialog").commitNow();
        assertEquals("Tap the button to record your voice.", text(dialog));
        assertFalse(view(dialog, R.id.buttonSend).isEnabled());

        click(dialog, R.id.buttonRecord);
        assertEquals(R.drawable.ic_stop, icon(dialog));
        assertEquals("00:00", text(dialog));
        // Sending stays disabled until there is a finished recording.
        tick(2);
        assertEquals("00:02", text(dialog));
        assertFalse(view(dialog, R.id.buttonSend).isEnabled());

        click(dialog, R.id.buttonRecord);
        assertEquals(R.drawable.ic_play, icon(dialog));
        assertTrue(view(dialog, R.id.buttonSend).isEnabled());

        // A third tap on the same button plays the recording back, and the first player created is
        // the one playing.
        click(dialog, R.id.buttonRecord);
        assertEquals(R.drawable.ic_stop, icon(dialog));
        assertTrue(players.get(0).isPlaying());
        tick(1);
        // The counter restarts from zero for playback, so one tick shows 00:01.
        assertEquals("00:01", text(dialog));
        // Three seconds of looper time reach the 3000 ms length set in setUp, so the player
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("playback ends in the recorded state", R.drawable.ic_play, icon(dialog));

        click(dialog, R.id.buttonSend);
        assertTrue(sent.get().exists());
        assertTrue(sent.get().getName().endsWith(".mp4"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aReceivedAudioOpensThePlayerWhichPlaysAndStops() {
        ListView list = new ListView(activity);
        activity.setContentView(list);
        MessageAdapter adapter = new MessageAdapter(activity);
        list.setAdapter(adapter);
        MediaEntity audio = new MediaEntity(null, "https://media.example/a.mp4", null, null, null, null, null,
                MediaEntity.MediaType.VIDEO, null, null);
        // Only the media URL matters to this row; the player must load exactly that string.
        adapter.add(new Message("", MessageType.OTHER_AUDIO, audio, new Date(), false, false, false, null, 0L, "room"));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Row 0 exists only because the list was laid out just above.
        list.getChildAt(0).findViewById(R.id.textViewAudioMessageOther).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The player dialog is registered under the tag GenderSelectDialog, so it is looked up by
        // that tag.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog");
        assertTrue(dialog instanceof AudioPlayDialog);
        assertEquals(R.drawable.ic_play, icon(dialog));

        click(dialog, R.id.buttonRecord);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource("https://media.example/a.mp4"), shadowOf(player).getDataSource());
        tick(2);
        assertEquals("00:02", text(dialog));

        click(dialog, R.id.buttonRecord);
        assertEquals(R.drawable.ic_play, icon(dialog));
        // END is the state a ShadowMediaPlayer enters after release, so stopping frees the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        tick(1);
        // A tick after stopping must not move the counter.
        assertEquals("the time stops with playback", "00:02", text(dialog));

        click(dialog, R.id.buttonClose);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog"));
    }
}
