/*
 * Robolectric tests of RoomActivity against ChatServer.shared(), an in-process server whose rooms,
 * users, points and recorded calls the tests read and change. `open` builds a RoomDto for a server
 * room with MINA as the partner and MINA's FCM token, passes it under "key.room.dto", and lays the
 * window out at 1080x1920 so the chat rows exist. Pushes go through RoomListTest.push, which hands
 * them to the app's push service and idles the main looper. The server is shared across test
 * classes, so most tests remove the rooms they add when done. `close` runs after each test and
 * destroys any activity still alive.
 */
package kr.pelvara.common.room;

import static kr.pelvara.common.room.RoomListTest.MINA;
import static kr.pelvara.common.room.RoomListTest.alert;
import static kr.pelvara.common.Ui.await;
import static kr.pelvara.common.room.RoomListTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import chatserver.ChatServer;
import kotlin.Unit;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.MessageAdapter;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.entity.cache.RoomMessageCache;
import kr.pelvara.common.http.Page;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.photo.MediaPickActivity;
import kr.pelvara.common.widget.PointTransferDialog;
import kr.pelvara.common.widget.ReportDialogFragment;
import kr.pelvara.common.widget.ReversedPageableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** A room's chat against the chat-server stand-in, pushes delivered to the app's push service. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
    /**
     * A single shared server; rooms, balances and call records carry over between tests and test
     * classes.
     */
    private final ChatServer server = ChatServer.shared();
    /**
     * MINA's token goes both into the room DTO and into pushes as fromToken, so those pushes look
     * as if they come from the room's partner.
     */
    private final String token = server.user(MINA).fcmToken;
    private ActivityController<RoomActivity> controller;
    private RoomActivity activity;

    @After
    public void close() {
        // Skipped when nothing is open or the activity is already destroyed, so it can run both
        // from open and after each test.
        if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private void open(ChatServer.Room room) {
        // Tests that open several rooms in sequence rely on this to tear down the previous screen
        // first.
        close();
        // room.master and room.allow come from the server room, so the accept and reject controls
        // follow the flags given to addRoom.
        RoomDto dto = new RoomDto(room.id, MINA, Gender.FEMALE, "Mina", token, "ANDROID", room.master, room.allow, new Date(),
            null, false, null, null, "room-avatar");
        controller = Robolectric.buildActivity(RoomActivity.class, new Intent().putExtra("key.room.dto", dto)).setup();
        activity = controller.get();
        layout();
    }

    private void layout() {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
    }

    private List<Message> messages() {
        // Reads the adapter's item list again on every call, so checks see messages that arrived
        // later.
        return ((MessageAdapter) ((ListView) activity.findViewById(R.id.listViewChat)).getAdapter()).getItems();
    }

    private Message last() {
        // Assumes at least one message; an empty list makes the index -1 and throws.
        return messages().get(messages().size() - 1);
    }

    @Test
    public void historyPagesSendReceiveReportTransferAndLeave() {
        ChatServer.Room room = server.addRoom(MINA, false, true);
        long start = System.currentTimeMillis() - 3_600_000;
        // 120 cached messages, one second apart, starting an hour ago. The sender changes every
        // two messages: i/2%2 gives m0 and m1 OTHER_TEXT, m2 and m3 ME_TEXT, m4 and m5 OTHER_TEXT,
        // and so on.
        for (int i = 0; i < 120; i++) {
            RoomMessageCache.INSTANCE.insertMessage(room.id, new Message("m" + i, i / 2 % 2 == 0 ? Message.MessageType.OTHER_TEXT
                : Message.MessageType.ME_TEXT, null, new Date(start + i * 1000L), false, true, false, null, 0L, null));
        }

        // The default partner avatar is set only while the room opens, then cleared. This shows
        // the typing avatar uses the DTO's "room-avatar" and not the default, and no other test
        // sees the default.
        SessionInfo.setDefaultOtherAvatarLink("random-partner-avatar");
        open(room);
        SessionInfo.setDefaultOtherAvatarLink(null);
        View typingAvatar = ReflectionHelpers.getField(activity, "imageViewProfile");
        // Glide stores its request target in the view's tag; the target's "model" field is the
        // source it was asked to load.
        assertEquals("room-avatar", ReflectionHelpers.getField(typingAvatar.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag), "model"));
        // The first page holds 100 of the 120 cached messages.
        await(() -> messages().size() == 100);
        ListView list = activity.findViewById(R.id.listViewChat);
        // Selects row 0 and lays out again on each poll until the older 20 messages have loaded.
        await(() -> { // older messages come as the user scrolls to the top
            list.setSelection(0);
            layout();
            return messages().size() == 120;
        });
        assertEquals("m0", messages().get(0).getContent());
        assertEquals("m119", last().getContent());
        // After both pages join, each message's quoted message is the exact instance just before
        // it in the list.
        for (int i = 1; i < 120; i++) assertSame(messages().get(i - 1), messages().get(i).getQuoted());

        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("hello");
        activity.findViewById(R.id.buttonSend).performClick();
        // The sent message counts as done only when it has the text and is no longer shown as in
        // progress.
        await(() -> "hello".equals(last().getContent()) && !last().isProgress());
        // The server records call arguments as strings, so the room id is compared in text form.
        assertEquals(String.valueOf(room.id), server.last("sendTextMessage").get("roomId"));
        assertEquals(Message.MessageType.ME_TEXT, last().getType());
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextMessage)).getText().toString());

        // A push for room 1 must not appear here; the next push, for this room, must become the
        // last message.
        push("type", "MESSAGE", "fromToken", token, "roomId", "1", "message", "for another room");
        push("type", "MESSAGE", "fromToken", token, "roomId", String.valueOf(room.id), "message", "hey");
        // No wait is needed because push idles the main looper before returning.
        assertEquals("hey", last().getContent());
        assertEquals(Message.MessageType.OTHER_TEXT, last().getType());

        shadowOf(activity).clickMenuItem(R.id.actionReport);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("reportDialog") != null);
        assertEquals(Long.valueOf(MINA), ((ReportDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reportDialog")).getTargetId());

        // Both balances are captured before the transfer so the 5-point change can be checked in
        // both directions.
        int mine = server.me.point, hers = server.user(MINA).point;
        shadowOf(activity).clickMenuItem(R.id.actionPointTransfer);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("PointTransferDialog") != null);
        View dialog = ((PointTransferDialog) activity.getSupportFragmentManager().findFragmentByTag("PointTransferDialog")).requireView();
        ((EditText) dialog.findViewById(R.id.editTextPoint)).setText("5");
        dialog.findViewById(R.id.buttonSend).performClick();
        await(() -> server.user(MINA).point == hers + 5);
        assertEquals(mine - 5, server.me.point);

        // The last message stays unread while the room is open and is marked read when the screen
        // closes.
        assertFalse(RoomMessageCache.INSTANCE.getLastMessage(room.id).getRead());
        close();
        assertTrue(RoomMessageCache.INSTANCE.getLastMessage(room.id).getRead());
        server.rooms.remove(room);
    }

    @Test
    public void newSuppliersDropAPageOfTheOldOnes() throws Exception {
        open(server.addRoom(MINA, false, true));
        ReversedPageableListView<String> list = activity.findViewById(R.id.listViewChat);
        // Released once the first suppliers' next-page function is asked for, which means the
        // "old" page has already been taken in.
        CountDownLatch handled = new CountDownLatch(1);
        // Thread-safe because the page consumer may be called off the test thread.
        List<List<? extends String>> shown = new CopyOnWriteArrayList<>();
        // The first consumer records nothing, so any page it receives is invisible to the
        // assertion.
        list.setSuppliers(() -> new Page<>(List.of("old"), true, false), last -> {
            handled.countDown();
            return () -> new Page<>(List.of(), true, false);
        }, page -> Unit.INSTANCE);
        // The old page is in hand when the suppliers are replaced.
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        list.setSuppliers(() -> new Page<>(List.of("new"), true, false), last -> () -> new Page<>(List.of(), true, false), page -> {
            shown.add(page);
            return Unit.INSTANCE;
        });
        await(() -> !shown.isEmpty());
        // After replacing the suppliers, only the new suppliers' "new" page may reach the new
        // consumer, and only once.
        assertEquals(List.of(List.of("new")), shown);
    }

    @Test
    public void aPendingRoomIsAcceptedOrRejectedByItsMaster() {
        // Not master and not yet allowed: the user is waiting for the partner. The waiting notice
        // shows, the accept and reject controls are hidden, and input is disabled.
        ChatServer.Room asked = server.addRoom(MINA, false, false);
        open(asked);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNeedAllow).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAllow).getVisibility());
        assertFalse(activity.findViewById(R.id.editTextMessage).isEnabled());
        server.rooms.remove(asked);

        // Master and not yet allowed: the accept and reject controls are for this user, so the
        // waiting notice is hidden.
        ChatServer.Room waiting = server.addRoom(MINA, true, false);
        open(waiting);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNeedAllow).getVisibility());
        // allowRoom fails once with a 500. The room still ends up allowed after the positive
        // dialog button is pressed, so a second allowRoom call must have succeeded.
        server.failOnce("allowRoom", 500, "down");
        activity.findViewById(R.id.buttonAllow).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.findViewById(R.id.editTextMessage).isEnabled());
        assertTrue(waiting.allow);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAllow).getVisibility());
        server.rooms.remove(waiting);

        ChatServer.Room rejected = server.addRoom(MINA, true, false);
        open(rejected);
        // Rejecting closes the screen, and the server no longer has the room.
        activity.findViewById(R.id.buttonReject).performClick();
        await(activity::isFinishing);
        assertNull(server.room(rejected.id));
    }

    @Test
    public void aPickedImageIsCroppedAndSentToTheRoom() throws Exception {
        ChatServer.Room room = server.addRoom(MINA, false, true);
        open(room);
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The attach panel takes the keyboard's place; its gallery entry asks for a medium.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The window is laid out at 1920, then 1200, then 1920 px tall, changing its height the
        // way a keyboard opening and closing would, before the attach icon is tapped.
        for (int height : new int[]{1920, 1200, 1920}) {
            View screen = activity.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, height);
        }
        activity.findViewById(R.id.imageViewFileAttach).performClick();
        activity.findViewById(R.id.layoutGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaPickActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // The gallery is started for a result with request code 0, which the result below answers.
        assertEquals(0, gallery.requestCode);
        // The gallery (MediaListActivity) puts the picked medium as a Parcelable.
        MediaEntity image = new MediaEntity(null, picked.getPath(), null, null, null, null, null, MediaEntity.MediaType.IMAGE, 40, 30);
        // The gallery's result is delivered directly as RESULT_OK, and it must start the cropper.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(MediaPickActivity.Companion.getSelectedMediaKey(), (Parcelable) image));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);

        // The real cropper runs on the crop intent, and its result intent is handed back as a
        // successful crop.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        activity.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // Polls until the server records an image upload for this room, since other tests may have
        // recorded uploads for other rooms.
        await(() -> server.last("sendImageMessage") != null && String.valueOf(room.id).equals(server.last("sendImageMessage").get("roomId")));
        // The width sent matches the 40x30 picked image.
        assertEquals("40", server.last("sendImageMessage").get("width"));
        assertEquals(Message.MessageType.ME_IMAGE, last().getType());
        server.rooms.remove(room);
    }
}
