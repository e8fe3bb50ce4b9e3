/*
 * Feeds push payloads to RanchatFcmListenerService.onMessageReceived and records three outcomes.
 * The first is local broadcasts, whose action is the push type's name or UNKNOWN and whose extra
 * carries the parsed DTO. The second is AbstractFcmDto events on the EventBus, and the third is
 * rows in RoomMessageCache. The setup registers the receiver and the bus subscription before
 * creating the service, and names the partner whose pushes count as coming from the open room.
 * Further checks cover the toast shown when no activity is in front and the upload of a new push
 * token.
 */
package kr.pelvara.common.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import chatserver.ChatServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.disposables.Disposable;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.entity.MessageEntity;
import kr.pelvara.common.entity.cache.RoomMessageCache;
import kr.pelvara.common.fcm.dto.AbstractFcmDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Pushes delivered to the app's push service, as the push service delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {
    /**
     * A push whose fromToken matches this counts as coming from the partner set in SessionInfo.
     */
    static final String PARTNER = "partner-token";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<AbstractFcmDto> posted = new ArrayList<>();
    private RanchatFcmListenerService service;
    private Disposable bus;

    @Before
    public void openRoomScreen() {
        SessionInfo.setOtherToken(PARTNER);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Every type's name plus UNKNOWN, so any action the service broadcasts is caught.
        IntentFilter filter = new IntentFilter("UNKNOWN");
        for (FcmType type : FcmType.values()) {
            filter.addAction(type.name());
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // The EventBus is a shared instance, so the subscription is disposed after each test.
        bus = EventBus.getInstance().toObservable(AbstractFcmDto.class).subscribe(posted::add);
        service = Robolectric.setupService(RanchatFcmListenerService.class);
    }

    @After
    public void closeRoomScreen() {
        bus.dispose();
        SessionInfo.setOtherToken(null);
        SessionInfo.reset();
    }

    /**
     * Arguments alternate key and value; an odd count would index past the end of the array.
     * Idling the main looper then delivers the broadcasts and toasts the service has posted.
     */
    private void push(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app");
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addData(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(builder.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AbstractFcmDto lastBroadcastDto() {
        // The DTO travels in the fcmDto extra of the latest broadcast.
        return (AbstractFcmDto) broadcasts.get(broadcasts.size() - 1).getSerializableExtra("fcmDto");
    }

    @Test
    public void aTextFromThePartnerIsStoredShownPostedAndToasted() {
        push("type", "MESSAGE", "fromToken", PARTNER, "roomId", "7", "message", "hi", "notificationMessage", "hi!");

        assertEquals("MESSAGE", broadcasts.get(0).getAction());
        // The broadcast DTO carries the message to show, typed as coming from the other side.
        Message shown = lastBroadcastDto().getChatMessage();
        assertEquals("hi", shown.getContent());
        assertEquals(Message.MessageType.OTHER_TEXT, shown.getType());
        // The bus and the broadcast must carry the very same object.
        assertSame(posted.get(0), lastBroadcastDto());
        // The message is also stored under the roomId taken from the push.
        MessageEntity stored = RoomMessageCache.INSTANCE.getLastMessage(7L);
        assertEquals("hi", stored.getMessage());
        assertEquals(Message.MessageType.OTHER_TEXT, stored.getType());
        // With no activity in front, the toast shows notificationMessage after an app prefix.
        assertEquals("Ranchat: hi!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyTypeIsParsedBroadcastAndTheChatKindsStored() {
        // One payload for each push type the service handles, with sample fields; the sender and
        // room 8 are appended below.
        String[][] payloads = {
            {"type", "MESSAGE", "message", "text"},
            {"type", "IMAGE_MESSAGE", "imageFullUrl", "http://s/i.jpg", "width", "40", "height", "30"},
            {"type", "IMAGE_TIMEOUT_MESSAGE", "imageFullUrl", "http://s/t.jpg", "width", "40", "height", "30", "timeout", "10000"},
            {"type", "VIDEO_MESSAGE", "videoFullUrl", "http://s/v.mp4", "videoThumbFullUrl", "http://s/v.jpg", "width", "64", "height", "48"},
            {"type", "AUDIO_MESSAGE", "audioFullUrl", "http://s/a.mp4"},
            {"type", "FACETALK_MESSAGE", "twilioRoomName", "face"},
            {"type", "VOICETALK_MESSAGE", "twilioRoomName", "voice"},
            {"type", "TYPING", "message", "typing…"},
            {"type", "READ_MESSAGE"},
            {"type", "DISCONNECT"},
            {"type", "NOTICE", "countryCode", "KR", "message", "notice"},
            {"type", "ROOM_ALLOW"},
            {"type", "PREMIUM"},
            {"type", "POINT_CHANGE", "point", "5"},
            {"type", "CONNECT", "userId", "3", "clientType", "ANDROID", "countryCode", "KR", "nickname", "kim",
                "gender", "FEMALE", "remainPoint", "9", "preferGenderResult", "NONE", "avatarLink", "http://s/p.png", "matchingHistoryId", "0"},
        };
        for (String[] payload : payloads) {
            // Four extra slots hold fromToken, roomId and their values.
            String[] pairs = new String[payload.length + 4];
            System.arraycopy(payload, 0, pairs, 0, payload.length);
            pairs[payload.length] = "fromToken";
            pairs[payload.length + 1] = PARTNER;
            pairs[payload.length + 2] = "roomId";
            pairs[payload.length + 3] = "8";
            push(pairs);
        }

        // Premium and point pushes post only their own events; the rest reach the bus and the open
        // screen.
        assertEquals(FcmType.values().length - 2, posted.size());
        assertEquals(FcmType.values().length - 2, broadcasts.size());
        // CONNECT is pushed last, and its DTO's message is a system message.
        assertEquals("CONNECT", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(Message.MessageType.SYSTEM, lastBroadcastDto().getChatMessage().getType());
        // Rows are keyed by type, and seven distinct stored types are expected, matching the seven
        // chat kinds.
        Map<Message.MessageType, MessageEntity> stored = new HashMap<>();
        for (MessageEntity row : RoomMessageCache.INSTANCE.getRecentMessages(8L, 20)) {
            stored.put(row.getType(), row);
        }
        assertEquals(7, stored.size());
        assertEquals("text", stored.get(Message.MessageType.OTHER_TEXT).getMessage());
        // Media fields from the payload, such as the height 30, end up in the stored media.
        assertEquals(Integer.valueOf(30), stored.get(Message.MessageType.OTHER_IMAGE_TIME_OUT).getMedia().getHeight());
        assertEquals("http://s/v.jpg", stored.get(Message.MessageType.OTHER_VIDEO).getMedia().getThumbPath());
        assertEquals("http://s/a.mp4", stored.get(Message.MessageType.OTHER_AUDIO).getMedia().getPath());
        assertEquals("voice", stored.get(Message.MessageType.OTHER_VOICE_TALK).getTwilioRoomName());
    }

    @Test
    public void aNewPushTokenIsSentToTheServer() throws InterruptedException {
        // The shared server records the token upload.
        ChatServer server = ChatServer.shared();
        service.onNewToken("fresh-token");
        // The upload completes asynchronously, so the test polls for up to about five seconds.
        for (int i = 0; i < 500 && server.last("updateFcmToken") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("fresh-token", server.last("updateFcmToken").get("fcmToken"));
        // The server also keeps the token as the current user's.
        assertEquals("fresh-token", server.me.fcmToken);
    }

    @Test
    public void anUnknownOrMissingTypeBroadcastsUnknownAndStoresNothing() {
        // An unrecognised type and an absent type are both handled as unknown.
        push("type", "SOMETHING_NEW", "roomId", "7", "message", "?");
        push("roomId", "7", "message", "?");

        assertEquals(2, broadcasts.size());
        assertEquals("UNKNOWN", broadcasts.get(1).getAction());
        assertTrue(posted.isEmpty());
        assertNull(RoomMessageCache.INSTANCE.getLastMessage(7L));
    }

    @Test
    public void aPushFromAnotherUserIsStoredButNotShown() {
        // A push from someone other than the open room's partner is stored and posted on the bus,
        // but not broadcast to the screen.
        push("type", "MESSAGE", "fromToken", "someone-else", "roomId", "9", "message", "psst");

        assertTrue(broadcasts.isEmpty());
        assertEquals(1, posted.size());
        assertEquals("psst", RoomMessageCache.INSTANCE.getLastMessage(9L).getMessage());
    }

    @Test
    public void noToastWhileAnActivityIsInFront() {
        // Setup brings the activity to the front, which suppresses the toast while the broadcast
        // still goes out.
        Robolectric.buildActivity(Activity.class).setup();
        push("type", "MESSAGE", "fromToken", PARTNER, "roomId", "7", "message", "hi", "notificationMessage", "hi!");

        assertEquals(1, broadcasts.size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReadReceiptMarksOnlyMyEarlierMessagesRead() {
        // Room 7 is the open room, so saveMessage files my message there, sent at 1000 ms.
        SessionInfo.setPushId(7L);
        RoomMessageCache.INSTANCE.saveMessage(new Message("mine", Message.MessageType.ME_TEXT, null, new Date(1000L), false, false, false, null, 0L, null));
        push("type", "MESSAGE", "fromToken", PARTNER, "roomId", "7", "message", "theirs");
        push("type", "READ_MESSAGE", "fromToken", PARTNER, "roomId", "7");
        SessionInfo.setPushId(null);

        List<MessageEntity> stored = RoomMessageCache.INSTANCE.getRecentMessages(7L, 10);
        // Newest first: the partner's message stays unread, while my earlier one is marked read.
        assertEquals("theirs", stored.get(0).getMessage());
        assertFalse(stored.get(0).getRead());
        assertTrue(stored.get(1).getRead());
    }
}
