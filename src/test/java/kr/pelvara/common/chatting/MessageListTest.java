/*
 * Puts MessageAdapter into a ListView on a plain activity and checks the rows it builds for each
 * message type. Each row layout holds every bubble, so the tests lay the list out and find rows by
 * item index. They then check which bubble is visible, the sent-at time, the read or error mark,
 * and the partner's name and avatar taken from SessionInfo. Other tests tap rows: a failed text's
 * error mark resends it through the shared ChatServer, a long press copies text, an unknown bubble
 * opens the store page, the disconnect link opens a message dialog, and a received JPEG loads into
 * its bubble.
 */
package kr.pelvara.common.chatting;

import static kr.pelvara.common.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.friend.SendMessageDialog;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.photo.MediaEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The message list: MessageAdapter's rows in a ListView on a screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    /** Per kind: its bubble, its time view, and (sent kinds) its read check and error mark. */
    static final Object[][] KINDS = {
            {MessageType.ME_TEXT, R.id.layoutMeText, R.id.textViewSentAt, R.id.imageViewReadCheck, R.id.imageViewError},
            {MessageType.OTHER_TEXT, R.id.layoutOtherText, R.id.textViewOtherTextReceivedAt},
            {MessageType.ME_IMAGE, R.id.include_message_image_me, R.id.textViewImageSentAt, R.id.imageViewImageReadCheck, R.id.imageViewImageError},
            {MessageType.OTHER_IMAGE, R.id.layoutOtherImage, R.id.textViewOtherImageReceivedAt},
            {MessageType.ME_IMAGE_TIME_OUT, R.id.include_message_image_timeout_me, R.id.textViewImageTimeoutSentAt, R.id.imageViewImageTimeoutReadCheck, R.id.imageViewImageTimeoutError},
            {MessageType.OTHER_IMAGE_TIME_OUT, R.id.layoutOtherImageTimeout, R.id.textViewOtherImageTimeoutReceivedAt},
            {MessageType.ME_AUDIO, R.id.layoutAudioMe, R.id.textViewAudioSentAt, R.id.imageViewAudioReadCheck, R.id.imageViewAudioError},
            {MessageType.OTHER_AUDIO, R.id.layoutOtherAudio, R.id.textViewOtherAudioReceivedAt},
            {MessageType.ME_VIDEO, R.id.include_message_video_me, R.id.textViewVideoSentAt, R.id.imageViewVideoReadCheck, R.id.imageViewVideoError},
            {MessageType.OTHER_VIDEO, R.id.layoutOtherVideo, R.id.textViewOtherVideoReceivedAt},
            {MessageType.ME_FACE_TALK, R.id.layoutFaceTalkMe, R.id.textViewFaceTalkSentAt, R.id.imageViewFaceTalkReadCheck, R.id.imageViewFaceTalkError},
            {MessageType.OTHER_FACE_TALK, R.id.layoutOtherFaceTalk, R.id.textViewOtherFaceTalkReceivedAt},
            {MessageType.ME_VOICE_TALK, R.id.layoutMeVoiceTalk, R.id.textViewVoiceTalkSentAt, R.id.imageViewVoiceTalkReadCheck, R.id.imageViewVoiceTalkError},
            {MessageType.OTHER_VOICE_TALK, R.id.layoutOtherVoiceTalk, R.id.textViewOtherVoiceTalkReceivedAt},
            {MessageType.SYSTEM, R.id.include_message_system, 0},
            {MessageType.DISCONNECT, R.id.layoutDisconnect, 0},
            {MessageType.UNKNOWN, R.id.include_message_unknown, R.id.textViewUnknownReceivedAt},
    };
    /** Sent kinds in turn: in progress, read, pending (delivered, unread), failed. */
    static final int[] MARKS = {R.drawable.ic_read_check_progress, R.drawable.ic_read_check_read, R.drawable.ic_read_check_pending, 0};

    /** A plain screen that holds the list. */
    public static class ChatScreen extends RxAppCompatActivity {
    }

    RxAppCompatActivity activity;
    ListView list;
    MessageAdapter adapter;
    /**
     * A real 30x20 JPEG written in openList, used as every media path and as the partner's avatar.
     */
    File photo;

    @Before
    public void openList() throws Exception {
        activity = Robolectric.buildActivity(ChatScreen.class).setup().get();
        photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Encoded as an actual JPEG so image loading has a file it can decode.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // SessionInfo holds the partner statically; leave clears every field set here or in a
        // test, so nothing carries into the next test.
        SessionInfo.setOtherNickname("Mina");
        SessionInfo.setOtherGender("FEMALE");
        SessionInfo.setOtherAvatarLink(photo.getPath());
        list = new ListView(activity);
        activity.setContentView(list);
        adapter = new MessageAdapter(activity);
        list.setAdapter(adapter);
    }

    @After
    public void leave() {
        SessionInfo.setOtherNickname(null);
        SessionInfo.setOtherGender(null);
        SessionInfo.setOtherAvatarLink(null);
        SessionInfo.setOtherToken(null);
        SessionInfo.setOtherClientType(null);
    }

    /**
     * Content is the lower-case type name, e.g. me_text, and the time is 1_600_000_000_000 ms plus
     * the given minutes. mark sets the three flags in MARKS order: 0 the first (in progress), 1
     * the second (read), 3 the third (failed), and 2 none, which rows show as pending. Names
     * containing VIDEO get video media and all others get image media, sized 300x200. TIME_OUT
     * kinds get 5000 ms.
     */
    Message message(MessageType type, int minute, int mark) {
        MediaEntity media = new MediaEntity(null, photo.getPath(), photo.getPath(), null, null, null, null,
                type.name().contains("VIDEO") ? MediaEntity.MediaType.VIDEO : MediaEntity.MediaType.IMAGE, 300, 200);
        return new Message(type.name().toLowerCase(), type, media, new Date(1_600_000_000_000L + minute * 60_000L),
                mark == 0, mark == 1, mark == 3, type.name().contains("TIME_OUT") ? 5000L : null, 0L, "room-" + minute);
    }

    /**
     * Lays the list out 40000 px tall so every row of these short lists is a child, and child
     * index equals item index because nothing is scrolled; an item not in the adapter gives index
     * -1, for which getChildAt returns null.
     */
    View rowOf(Message message) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        return list.getChildAt(adapter.getItems().indexOf(message));
    }

    @Test
    public void eachKindShowsInItsOwnBubbleWithTimeMarksAndPartner() {
        Message[] messages = new Message[KINDS.length];
        int sent = 0;
        for (int i = 0; i < KINDS.length; i++) {
            // Only sent kinds list a check id and an error id in KINDS, so an entry longer than
            // three marks a sent kind.
            boolean mine = KINDS[i].length > 3;
            // Sent kinds take marks 0,1,2,3,0,1,2 in list order: ME_TEXT in progress, ME_IMAGE
            // read, ME_IMAGE_TIME_OUT pending, ME_AUDIO failed, and so on; received kinds are
            // built with 0.
            messages[i] = message((MessageType) KINDS[i][0], i, mine ? sent++ % 4 : 0);
            adapter.add(messages[i]);
        }
        // Reset so the second pass walks MARKS in the same order the first pass assigned them.
        sent = 0;
        for (int i = 0; i < KINDS.length; i++) {
            View row = rowOf(messages[i]);
            for (Object[] other : KINDS) {
                // Every kind's bubble id is looked up in every row; only the row's own bubble may
                // be VISIBLE and all the others must be GONE.
                assertEquals(KINDS[i][0] + " in " + other[0], other == KINDS[i] ? View.VISIBLE : View.GONE,
                        row.findViewById((int) other[1]).getVisibility());
            }
            // SYSTEM and DISCONNECT carry 0 as their time id, so no time is checked for them.
            if ((int) KINDS[i][2] != 0) {
                TextView time = row.findViewById((int) KINDS[i][2]);
                assertTrue(KINDS[i][0] + " time", time.isShown());
                // Uses the pattern a hh:mm in the default locale, the same text the row is
                // expected to hold.
                assertEquals(new SimpleDateFormat("a hh:mm").format(messages[i].getSentAt()), time.getText().toString());
            }
            // Name and avatar appear only on received kinds, and the avatar border follows the
            // FEMALE gender set in openList.
            boolean other = ((MessageType) KINDS[i][0]).getOtherMessage();
            CircleImageView avatar = row.findViewById(R.id.imageViewProfile);
            assertEquals(other, avatar.isShown());
            assertEquals(other, row.findViewById(R.id.textViewStrangerName).isShown());
            if (other) {
                assertEquals("Mina", ((TextView) row.findViewById(R.id.textViewStrangerName)).getText().toString());
                assertEquals(activity.getColor(R.color.bubbleBorderOtherFemale), avatar.getBorderColor());
            }
            if (KINDS[i].length > 3) {
                // Uses the same running count as the first loop, so each sent row is checked
                // against the mark it was built with.
                int mark = MARKS[sent++ % 4];
                ImageView check = row.findViewById((int) KINDS[i][3]);
                assertEquals(KINDS[i][0] + " check", mark != 0, check.isShown());
                if (mark != 0) {
                    assertEquals(mark, shadowOf(check.getDrawable()).getCreatedFromResId());
                }
                // The error mark shows exactly when the check is hidden, which is only for the
                // failed mark.
                assertEquals(KINDS[i][0] + " error", mark == 0, row.findViewById((int) KINDS[i][4]).isShown());
            }
        }
        View meText = rowOf(messages[0]);
        assertEquals("me_text", ((TextView) meText.findViewById(R.id.textViewMessageMe)).getText().toString());
        // Index 14 is SYSTEM and index 15 is DISCONNECT in KINDS; the disconnect text includes the
        // partner's nickname.
        assertEquals("system", ((TextView) rowOf(messages[14]).findViewById(R.id.textViewMessageSystem)).getText().toString());
        assertEquals("Mina has left the chat. Tap to send a message.",
                ((TextView) rowOf(messages[15]).findViewById(R.id.textViewDisconnect)).getText().toString());
        // Indices 4 and 5 are the two TIME_OUT kinds, both built with 5000 ms.
        for (int i : new int[]{4, 5}) {
            TextView description = rowOf(messages[i]).findViewById(i == 4 ? R.id.textViewTimeoutImageDescription : R.id.textViewOtherTimeoutImageDescription);
            assertTrue(description.isShown());
            assertEquals("Opens once, for 5 seconds", description.getText().toString());
        }
    }

    /** Taps the failed text's error mark and waits until the resend has an answer; returns the row. */
    View resend(Message failed) throws InterruptedException {
        adapter.add(failed);
        rowOf(failed).findViewById(R.id.imageViewError).performClick();
        // The mark hides at once on tap, before any answer arrives.
        assertFalse(rowOf(failed).findViewById(R.id.imageViewError).isShown());
        // Polls up to 250 times at 20 ms, about five seconds, idling the looper so the answer's
        // callback can run, and stops as soon as the message is no longer in progress.
        for (int i = 0; i < 250 && failed.isProgress(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Laid out again so the returned row reflects the final state.
        return rowOf(failed);
    }

    @Test
    public void tappingAFailedMessagesErrorMarkSendsItAgain() throws Exception {
        ChatServer server = ChatServer.shared();
        SessionInfo.setOtherToken("partner-token");
        SessionInfo.setOtherClientType("ANDROID");
        // Counted first because the server is shared with other tests.
        int before = server.sent("sendTextMessage").size();
        // Mark 3 builds the message as failed, so its error mark is showing.
        View row = resend(message(MessageType.ME_TEXT, 1, 3));
        assertEquals(before + 1, server.sent("sendTextMessage").size());
        assertEquals("me_text", server.last("sendTextMessage").get("message"));
        assertEquals("partner-token", server.last("sendTextMessage").get("fcmOtherToken"));
        assertFalse(row.findViewById(R.id.imageViewError).isShown());
        ImageView check = row.findViewById(R.id.imageViewReadCheck);
        // A delivered but unread text shows the pending check.
        assertEquals(R.drawable.ic_read_check_pending, shadowOf(check.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aResendThatFailsAgainShowsTheErrorMarkAgain() throws Exception {
        ChatServer server = ChatServer.shared();
        SessionInfo.setOtherToken("partner-token");
        SessionInfo.setOtherClientType("ANDROID");
        // Only the resend fails, so the message ends in error again.
        server.failOnce("sendTextMessage", 500, "down");
        Message failed = message(MessageType.ME_TEXT, 1, 3);
        View row = resend(failed);
        assertTrue(failed.isError());
        assertTrue(row.findViewById(R.id.imageViewError).isShown());
        assertFalse(row.findViewById(R.id.imageViewReadCheck).isShown());
    }

    @Test
    public void longPressOnATextOffersCopyWhichCopiesIt() {
        for (MessageType type : new MessageType[]{MessageType.ME_TEXT, MessageType.OTHER_TEXT}) {
            // The ordinal serves as the minute so the two messages differ; mark 2 keeps them as
            // plain pending texts.
            Message text = message(type, type.ordinal(), 2);
            adapter.add(text);
            View bubble = rowOf(text).findViewById(type.getMyMessage() ? R.id.textViewMessageMe : R.id.textViewMessageOther);
            bubble.performLongClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            // The long press opens a list alert whose first item is Copy.
            assertEquals("Copy", menu.getListView().getAdapter().getItem(0).toString());
            shadowOf(menu).clickOnItem(0);
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(text.getContent(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void aRowThatShowedAnUnknownMessageOpensTheStoreOnlyFromThatBubble() {
        Message unknown = message(MessageType.UNKNOWN, 1, 0);
        adapter.add(unknown);
        View row = rowOf(unknown);
        row.findViewById(R.id.include_message_unknown).performClick();
        assertEquals("market://details?id=kr.pelvara.common",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Swaps item 0 for a text and rebinds the same row view through getView, the way a
        // recycled row would be rebound.
        adapter.getItems().set(0, message(MessageType.OTHER_TEXT, 2, 0));
        adapter.getView(0, row, list);
        // Clicking the recycled row must start nothing, because the store link belongs only to the
        // unknown bubble.
        row.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theDisconnectRowsLinkOffersAPaidMessageToThePartner() {
        // Called only for its side effect; the returned instance is not kept.
        ChatServer.shared();
        // Cleared in the finally block so a timeout does not leave the id set for other tests.
        SessionInfo.setOtherUserId(1002L);
        Message left = message(MessageType.DISCONNECT, 1, 0);
        adapter.add(left);
        rowOf(left).findViewById(R.id.textViewDisconnect).performClick();
        try {
            await(() -> activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog") != null);
        } finally {
            SessionInfo.setOtherUserId(null);
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog") instanceof SendMessageDialog);
    }

    @Test
    public void aReceivedJpegShowsInItsBubble() throws Exception {
        Message image = message(MessageType.OTHER_IMAGE, 1, 0);
        adapter.add(image);
        ImageView view = rowOf(image).findViewById(R.id.imageViewMessageOther);
        // The image may arrive only after several looper passes, so this waits up to about five
        // seconds for a drawable.
        for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
    }
}
