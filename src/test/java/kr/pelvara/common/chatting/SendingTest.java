/*
 * Sends each kind of message through ChattingManager to the shared ChatServer and checks what the
 * server recorded, the message's own flags and what RoomMessageCache kept. Before each test a room
 * is registered on the server. The partner's token, client type and user id, plus the room id, go
 * into SessionInfo, which the send path reads; the teardown clears them. Sends finish
 * asynchronously and report through the onSuccess and onError callbacks, which bump two counters.
 * await pumps the main looper until a condition on those counters holds.
 */
package kr.pelvara.common.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import chatserver.ChatServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.entity.cache.RoomMessageCache;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.twilio.TwilioRoomType;
import kr.pelvara.common.util.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Messages go from ChattingManager to the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {
    /**
     * One server object serves the whole run, so its record of sent requests is cleared before
     * each test.
     */
    private final ChatServer server = ChatServer.shared();

    private final ChattingManager manager = ChattingManager.instance;
    private final AtomicInteger succeeded = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /**
     * The manager takes Kotlin callbacks, hence Function0 returning Unit.INSTANCE; each callback
     * only counts.
     */
    private final Function0<Unit> onSuccess = () -> { succeeded.incrementAndGet(); return Unit.INSTANCE; };
    private final Function0<Unit> onError = () -> { failed.incrementAndGet(); return Unit.INSTANCE; };
    private AppCompatActivity screen;
    private ChatServer.Room room;

    @Before
    public void openRoomWithPartner() {
        server.sent.clear();
        // The room's id doubles as the push id below, and every request must carry it as roomId.
        room = server.addRoom(2001, false, true);
        // The room screen puts the partner here (RoomActivity).
        SessionInfo.setOtherToken("partner-token");
        SessionInfo.setOtherClientType("IOS");
        SessionInfo.setOtherUserId(2001L);
        SessionInfo.setPushId(room.id);
        // A live activity gives the sends a context, a cache folder for the test files and a
        // window for error dialogs.
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void leaveRoom() {
        // Cleared so that no partner leaks into a later test; the no-partner test depends on a
        // missing token.
        SessionInfo.setOtherToken(null);
        SessionInfo.setOtherClientType(null);
        SessionInfo.setOtherUserId(null);
        SessionInfo.setPushId(null);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all. Each pass runs pending
     * main-looper tasks so that callbacks posted there fire. On timeout the failure message shows
     * the recorded requests and both counters.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(server.sent + " ok=" + succeeded + " err=" + failed, done.getAsBoolean());
    }

    private static Message message(Message.MessageType type, String text, MediaEntity media, String twilioRoom) {
        // The date argument is null, so the sentAt checked after a successful send must be filled
        // in by the send path.
        return new Message(text, type, media, null, true, false, false, null, 0L, twilioRoom);
    }

    // An image file of the given byte size; the decoder is told its pixel size.
    private File image(String name, int bytes, int width, int height) throws Exception {
        byte[] content = new byte[bytes];
        // Seeded random bytes give the same file content on every run.
        new Random(1).nextBytes(content);
        File file = new File(screen.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // Robolectric's decoder then reports this pixel size for the path whatever the bytes are,
        // for example 40 by 30 for the small images below.
        ShadowBitmapFactory.provideWidthAndHeightHints(file.getPath(), width, height);
        return file;
    }

    private static String callRoom(TwilioRoomType type) {
        // Blocks until the server answers with the created room and returns its name, which a call
        // message then carries.
        return ApiClient.getChattingApi().createTwilioRoom(type).blockingFirst().getName();
    }

    private static MediaEntity media(File file, MediaEntity.MediaType type) {
        // Only the path and the media type are set.
        return new MediaEntity(null, file.getPath(), null, null, null, null, null, type, null, null);
    }

    @Test
    public void everyKindReachesTheServerForThePartnerAndIsStored() throws Exception {
        // An empty clip whose metadata and frame come from the retriever shadow: 64 by 48 pixels,
        // with a frame at time 0 for the thumbnail.
        File clip = new File(screen.getCacheDir(), "clip.mp4");
        new FileOutputStream(clip).close();
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        File voice = new File(screen.getCacheDir(), "voice.mp4");
        new FileOutputStream(voice).close();

        // Calls are offered in a room made on the server first (TwilioConfirmDialog); talk costs points.
        String faceRoom = callRoom(TwilioRoomType.FACETALK);
        String voiceRoom = callRoom(TwilioRoomType.VOICETALK);
        // Enough points for both call offers to be accepted.
        server.me.point = 100;
        // Cleared after the two room creations, so the loop below sees only the seven message
        // requests.
        server.sent.clear();
        Message text = message(Message.MessageType.ME_TEXT, "hello", null, null);
        Message timed = message(Message.MessageType.ME_IMAGE_TIME_OUT, null, media(image("t.jpg", 1000, 40, 30), MediaEntity.MediaType.IMAGE), null);
        // Expected back at the server as the string 10000.
        timed.setTimeout(10000L);
        Message video = message(Message.MessageType.ME_VIDEO, null, media(clip, MediaEntity.MediaType.VIDEO), null);
        Message[] all = {
            text,
            message(Message.MessageType.ME_IMAGE, null, media(image("p.jpg", 1000, 40, 30), MediaEntity.MediaType.IMAGE), null),
            timed,
            video,
            message(Message.MessageType.ME_AUDIO, null, media(voice, MediaEntity.MediaType.VIDEO), null),
            message(Message.MessageType.ME_FACE_TALK, null, null, faceRoom),
            message(Message.MessageType.ME_VOICE_TALK, null, null, voiceRoom),
        };
        // All seven sends start without waiting on each other, so they may complete in any order;
        // await holds until all seven have succeeded.
        manager.sendChat(screen, all[0], null, null, onSuccess, onError);
        manager.sendImage(screen, all[1], false, onSuccess, onError);
        manager.sendImage(screen, all[2], true, onSuccess, onError);
        manager.sendVideo(screen, all[3], onSuccess, onError);
        manager.sendAudio(screen, all[4], onSuccess, onError);
        manager.sendFaceTalk(screen, all[5], onSuccess, onError);
        manager.sendVoice(screen, all[6], onSuccess, onError);
        await(() -> succeeded.get() == all.length);

        assertEquals(0, failed.get());
        // Every recorded request must have got status 200 and must carry the partner's token and
        // client type and the room id from SessionInfo.
        for (ChatServer.Sent sent : server.sent) {
            assertEquals(sent.toString(), 200, sent.status);
            assertEquals(sent.kind, "partner-token", sent.get("fcmOtherToken"));
            assertEquals(sent.kind, "IOS", sent.get("otherClientType"));
            assertEquals(sent.kind, String.valueOf(room.id), sent.get("roomId"));
        }
        assertEquals("hello", server.last("sendTextMessage").get("message"));
        // The 30 is the height hinted for p.jpg.
        assertEquals("30", server.last("sendImageMessage").get("height"));
        assertEquals("10000", server.last("sendImageTimeoutMessage").get("timeout"));
        ChatServer.Sent sentVideo = server.last("sendVideoMessage");
        assertEquals("64", sentVideo.get("thumbWidth"));
        // The video request uploads two files.
        assertEquals(2, sentVideo.uploads.size());
        // The audio file goes up under the field name audio.
        assertEquals("audio", server.last("sendAudioMessage").uploads.get(0).field);
        assertEquals(all[5].getTwilioRoomName(), server.last("sendFaceTalkMessage").get("twilioRoomName"));
        assertEquals(all[6].getTwilioRoomName(), server.last("sendVoiceTalkMessage").get("twilioRoomName"));
        for (Message message : all) {
            assertFalse(message.isProgress());
            assertFalse(message.isError());
            assertNotNull(message.getSentAt());
        }
        // Each successful send stores its message under the room's id, giving seven rows; the
        // limit of 20 is above that.
        assertEquals(all.length, RoomMessageCache.INSTANCE.getRecentMessages(room.id, 20).size());
    }

    @Test
    public void aRefusedMessageIsMarkedFailedAndNotStored() throws Exception {
        // The server answers the next text send once with status 500.
        server.failOnce("sendTextMessage", 500, "down");
        Message text = message(Message.MessageType.ME_TEXT, "lost", null, null);
        manager.sendChat(screen, text, null, null, onSuccess, onError);
        await(() -> failed.get() == 1);

        // A failure leaves the message marked failed and no longer in progress, and nothing is
        // stored.
        assertTrue(text.isError());
        assertFalse(text.isProgress());
        assertEquals(0, succeeded.get());
        assertEquals(0, RoomMessageCache.INSTANCE.getRecentMessages(room.id, 20).size());
    }

    @Test
    public void withNoPartnerAnErrorShowsAndNothingIsSent() throws Exception {
        SessionInfo.setOtherToken(null);
        Message text = message(Message.MessageType.ME_TEXT, "anyone?", null, null);
        manager.sendChat(screen, text, null, null, onSuccess, onError);
        // A single idle is enough here, because the missing partner is reported without any server
        // round trip.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertTrue(text.isError());
        assertEquals(1, failed.get());
        // Gives any stray background send time to show up before asserting that none was recorded.
        Thread.sleep(100);
        assertTrue(server.sent.isEmpty());
    }

    @Test
    public void aLargeImageIsUploadedCompressedAndCompressedOnlyOnce() throws Exception {
        // Two MiB of bytes that decode as 1000 by 1000 pixels.
        File big = image("big.jpg", 2 * 1024 * 1024, 1000, 1000);
        MediaEntity entity = media(big, MediaEntity.MediaType.IMAGE);
        Message photo = message(Message.MessageType.ME_IMAGE, null, entity, null);
        // The first attempt fails at the server, so the retry starts from whatever state the first
        // attempt left in the entity.
        server.failOnce("sendImageMessage", 500, "down");
        manager.sendImage(screen, photo, false, onSuccess, onError);
        await(() -> failed.get() == 1);
        // The file the entity points at after the first attempt; the retry must reuse it rather
        // than compress again.
        File compressed = entity.getFile();

        // The error mark's retry sends the same message again.
        manager.sendImage(screen, photo, false, onSuccess, onError);
        await(() -> succeeded.get() == 1);
        assertEquals(compressed, entity.getFile());
        ChatServer.Sent sent = server.last("sendImageMessage");
        // The upload is under one MiB, while the reported width stays the original 1000.
        assertTrue(sent.uploads.get(0).size() < 1024 * 1024);
        assertEquals("1000", sent.get("width"));

        // A large file that does not decode as an image: the message is marked failed.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File broken = new File(screen.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[2 * 1024 * 1024]);
        }
        Message bad = message(Message.MessageType.ME_IMAGE, null, media(broken, MediaEntity.MediaType.IMAGE), null);
        manager.sendImage(screen, bad, false, onSuccess, onError);
        // The failure counter reaches two: one failure from the first attempt above and one from
        // this image.
        await(() -> failed.get() == 2);
        assertTrue(bad.isError());
    }
}
