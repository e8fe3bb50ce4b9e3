/*
 * Drives the chat screen and both call screens under Robolectric against ChatServer. A paid video
 * or voice call must create a Twilio room, charge points, send the invite, and launch the matching
 * call activity with the room name, token and media flags as extras. Setup gives the partner's
 * push token, client type and nickname to SessionInfo and builds ChattingActivity. Invites arrive
 * through the FCM service as bubbles that are tapped to open the join dialog. The call screens are
 * driven on their own, with a second Room connection as the partner and audio and sensor state
 * read from the shadows.
 */
package kr.pelvara.common.twilio;

import static kr.pelvara.common.Ui.await;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.twilio.video.Camera2Capturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Room;
import com.twilio.video.Video;

import java.lang.reflect.Proxy;

import chatserver.ChatServer;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.ChattingController;
import kr.pelvara.common.R;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.util.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Starting and joining video and voice calls from the chat, and the call screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.RingtoneFile.class)
public class CallsTest {
    /** Closing the ringtone's descriptor needs java.io opened to Robolectric, which this JVM's flags don't do. */
    @Implements(AssetFileDescriptor.class)
    public static class RingtoneFile {
        /**
         * With an empty body, close() on any AssetFileDescriptor does nothing during these tests,
         * the ringtone's included.
         */
        @Implementation
        protected void close() {
        }
    }

    /**
     * The tests read this instance's state (me.point, twilioRooms, requests) and queue failures on
     * it.
     */
    private final ChatServer server = ChatServer.shared();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when JUnit builds the instance, before a test changes it; server is declared above, so
     * it is already set. reset() writes the value back.
     */
    private final int point = server.me.point;
    /**
     * Kept so reset() can take the chat screen through pause, stop and destroy.
     */
    private ActivityController<ChattingActivity> chatScreen;
    private ChattingActivity chat;

    @Before
    public void connectedChat() {
        // Empties server.sent before each test, because the tests count and look up requests
        // through server.sent and server.last.
        server.sent.clear();
        // The device: a ringtone plays for two seconds; mic and camera are allowed.
        DataSource.setFileDescriptorTransform((fd, offset) -> "ringtone@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Granted up front so the call screens find both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // As after a CONNECT push: the partner's push token, client type and nickname.
        SessionInfo.setOtherToken("partner-token");
        SessionInfo.setOtherClientType("ANDROID");
        SessionInfo.setOtherNickname("Mina");
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views and push receiver are live before a test begins.
        chatScreen = Robolectric.buildActivity(ChattingActivity.class).setup();
        chat = chatScreen.get();
    }

    @After
    public void reset() {
        // Its push receiver stays registered with the process-wide LocalBroadcastManager otherwise.
        chatScreen.pause().stop().destroy();
        // Puts the points back and clears the partner values, so the next test starts only from
        // its own setup.
        server.me.point = point;
        SessionInfo.setOtherToken(null);
        SessionInfo.setOtherClientType(null);
        SessionInfo.setOtherNickname(null);
    }

    static void idle() {
        // Runs every task queued on the main looper now. It is called after each action whose
        // effect is posted rather than done at once.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private Intent awaitStarted() {
        // The one-slot array lets the lambda store the intent, since a lambda can't assign a
        // local. getNextStartedActivity removes what it returns, so each call here consumes one
        // started intent.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(chat).getNextStartedActivity()) != null);
        return started[0];
    }

    private void show(DialogFragment dialog) {
        // commit() only schedules the transaction; idle() executes it, so the dialog's view exists
        // when requireView() is called.
        chat.getSupportFragmentManager().beginTransaction().add(dialog, "dialog").commit();
        idle();
    }

    private static <T extends View> T view(DialogFragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(Activity screen, int id) {
        // Reads the resource id the ImageView's drawable was created from, so icon swaps can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** As the attach menu does it: my user and the price from the server, then the dialog. */
    private TwilioConfirmDialog videoDialog() {
        // The setters run before show(), so the values are in place when the dialog is added and
        // its view is built. blockingFirst waits for the API's first value.
        TwilioConfirmDialog dialog = new TwilioConfirmDialog();
        dialog.setChattingPresenter(new ChattingController(chat));
        dialog.setFreeMode(false);
        dialog.setUserDto(ApiClient.getChattingApi().getRanchatUser().blockingFirst());
        dialog.setRequiredPoint(ApiClient.getChattingApi().getPointProperty().blockingFirst().getFaceTalkPrice());
        show(dialog);
        return dialog;
    }

    /** The partner sends an invite: the push reaches the chat screen, whose bubble is then tapped. */
    private DialogFragment tapInvite(String type, String roomName, int bubbleText, String tag) {
        // setupService creates the service and runs onCreate. The message carries the invite type,
        // the room name and a sender token equal to the one setup stored for the partner.
        RanchatFcmListenerService service = Robolectric.setupService(RanchatFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("type", type)
                .addData("twilioRoomName", roomName).addData("fromToken", "partner-token").build());
        idle();
        ListView list = chat.findViewById(R.id.listViewChat);
        // A ListView creates its child rows only during layout, so it is measured and laid out at
        // a fixed 1080 by 1920 before a row can be fetched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The newest row holds the invite bubble.
        list.getChildAt(list.getChildCount() - 1).findViewById(bubbleText).performClick();
        idle();
        // The bubble's click must add the join dialog under this tag; null would mean the tap
        // opened nothing.
        DialogFragment dialog = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        return dialog;
    }

    private String newRoom(String type) {
        // Creates a room on the server directly, as the inviting partner would, and returns its
        // name. This adds one createTwilioRoom request to the count.
        return ApiClient.getChattingApi().createTwilioRoom(TwilioRoomType.valueOf(type)).blockingFirst().getName();
    }

    /** The partner's phone: another connection to the room, publishing what the options hold. */
    private Room partner(ConnectOptions.Builder options) {
        // The dynamic proxy implements Room.Listener with a handler that returns null for every
        // method, so all room callbacks are ignored. idle() then runs whatever the connect queued
        // on the main looper.
        Room room = Video.connect(app, options.build(), (Room.Listener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Room.Listener.class}, (proxy, method, args) -> null));
        idle();
        return room;
    }

    @Test
    public void startAVideoCallAndJoinOneFromItsBubble() {
        // With 100 points and a price of 30, confirming must leave 70, checked below.
        server.me.point = 100;
        TwilioConfirmDialog dialog = videoDialog();
        assertEquals("100", ((TextView) view(dialog, R.id.textViewCurrentPoint)).getText().toString());
        assertEquals("A video call costs 30 points.", text(dialog.requireView(), R.id.textViewFaceTalkDialogDescription));
        ((Switch) view(dialog, R.id.switchVideo)).setChecked(false);
        view(dialog, R.id.buttonConfirm).performClick();

        Intent call = awaitStarted();
        assertEquals(TwilioVideoActivity.class.getName(), call.getComponent().getClassName());
        // The room named in the extras must exist on the server with type FACETALK, and the
        // extra's token must be the first token issued for that room.
        ChatServer.TwilioRoom room = server.twilioRooms.get(call.getStringExtra("twilio.room.name"));
        assertEquals("FACETALK", room.type);
        assertEquals(room.tokens.get(0), call.getStringExtra("twilio.access.token"));
        assertFalse(call.getBooleanExtra("twilio.video.enabled", true));
        assertTrue(call.getBooleanExtra("twilio.audio.enabled", false));
        // The invite went into the chat: sent to the partner, and paid.
        await(() -> server.last("sendFaceTalkMessage") != null && server.last("sendFaceTalkMessage").status == 200);
        assertEquals(room.name, server.last("sendFaceTalkMessage").get("twilioRoomName"));
        assertEquals("partner-token", server.last("sendFaceTalkMessage").get("fcmOtherToken"));
        assertEquals(70, server.me.point);
        // Either the dismissal is under way or the fragment has already been removed.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());

        // Too few points: confirm is off, and a tap anyway is refused with a toast.
        server.me.point = 29;
        dialog = videoDialog();
        assertEquals(View.VISIBLE, view(dialog, R.id.textViewPointInsufficient).getVisibility());
        assertFalse(view(dialog, R.id.buttonConfirm).isEnabled());
        view(dialog, R.id.buttonConfirm).performClick();
        idle();
        assertEquals("Not enough points for this call.", ShadowToast.getTextOfLatestToast());
        // Still one, so the refused tap created no room.
        assertEquals(1, server.sent("createTwilioRoom").size());
        view(dialog, R.id.buttonCancel).performClick();
        idle();

        // The partner's invite: its bubble opens the dialog that joins the named room, for free.
        String invited = newRoom("FACETALK");
        DialogFragment join = tapInvite("FACETALK_MESSAGE", invited, R.id.textViewFaceTalkOther, "twilioFacetalkDescriptionDialog");
        // A hidden current-point layout marks the join as free.
        assertEquals(View.GONE, view(join, R.id.layoutCurrentPoint).getVisibility());
        assertEquals("Join this video call?", text(join.requireView(), R.id.textViewFaceTalkDialogDescription));
        view(join, R.id.buttonConfirm).performClick();
        call = awaitStarted();
        assertEquals(invited, call.getStringExtra("twilio.room.name"));
        assertEquals(server.twilioRooms.get(invited).tokens.get(0), call.getStringExtra("twilio.access.token"));
        assertEquals(2, server.sent("createTwilioRoom").size());
    }

    @Test
    public void startAVoiceCallAndJoinOneFromItsBubble() {
        // Exactly the price is enough.
        server.me.point = server.voiceTalkPrice;
        VoiceTalkDialog dialog = new VoiceTalkDialog();
        dialog.setPresenter(new ChattingController(chat));
        dialog.setFreeMode(false);
        dialog.setCurrentUser(ApiClient.getChattingApi().getRanchatUser().blockingFirst());
        dialog.setPointCost(ApiClient.getChattingApi().getPointProperty().blockingFirst().getVoiceTalkPrice());
        show(dialog);
        assertEquals("A voice call costs 20 points.", text(dialog.requireView(), R.id.textViewVoiceTalkDialogDescription));
        assertEquals(View.GONE, view(dialog, R.id.textViewPointInsufficient).getVisibility());
        view(dialog, R.id.buttonConfirm).performClick();

        Intent call = awaitStarted();
        assertEquals(TwilioVoiceActivity.class.getName(), call.getComponent().getClassName());
        ChatServer.TwilioRoom room = server.twilioRooms.get(call.getStringExtra("twilio.room.name"));
        assertEquals("VOICETALK", room.type);
        assertEquals(room.tokens.get(0), call.getStringExtra("twilio.access.token"));
        await(() -> server.last("sendVoiceTalkMessage") != null && server.last("sendVoiceTalkMessage").status == 200);
        assertEquals(room.name, server.last("sendVoiceTalkMessage").get("twilioRoomName"));
        assertEquals(0, server.me.point);

        // The same invite path as the video call, with the voice message type, bubble text and
        // dialog tag.
        String invited = newRoom("VOICETALK");
        DialogFragment join = tapInvite("VOICETALK_MESSAGE", invited, R.id.textViewVoiceTalkOther, "twilioVoicetalkDescriptionDialog");
        assertEquals(View.GONE, view(join, R.id.layoutCurrentPoint).getVisibility());
        view(join, R.id.buttonConfirm).performClick();
        call = awaitStarted();
        assertEquals(TwilioVoiceActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(invited, call.getStringExtra("twilio.room.name"));
        assertEquals(server.twilioRooms.get(invited).tokens.get(0), call.getStringExtra("twilio.access.token"));
    }

    private <T extends Activity> ActivityController<T> callScreen(Class<T> type, String roomName) {
        // Builds the intent the call screens read: the room name and an access token made from it.
        Intent intent = new Intent(app, type).putExtra("twilio.room.name", roomName)
                .putExtra("twilio.access.token", "token-" + roomName);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void answerExitDialog(int which) {
        // The latest dialog must be the exit confirmation that the exit button has just shown.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(which).performClick();
        idle();
    }

    @Test
    public void inAVideoCallTheControlsSwitchAndLeavingAsksFirst() {
        // No partner is in face-1 yet, so the screen shows the SessionInfo nickname and the
        // calling status, with the front camera, mic on and video on.
        TwilioVideoActivity screen = callScreen(TwilioVideoActivity.class, "face-1").get();
        idle();
        assertEquals("Mina", text(screen.findViewById(R.id.layoutRoot), R.id.textViewStrangerName));
        assertEquals("Calling…", text(screen.findViewById(R.id.layoutRoot), R.id.textViewFaceTalkStatus));
        assertEquals(R.drawable.ic_camera_front, icon(screen, R.id.circleImageViewCamera));
        assertEquals(R.drawable.ic_mic_on, icon(screen, R.id.circleImageViewAudio));
        assertEquals(R.drawable.ic_video_on, icon(screen, R.id.circleImageViewVideo));

        // The partner's video arrives: the status goes.
        partner(new ConnectOptions.Builder("partner").roomName("face-1")
                .videoTracks(singletonList(LocalVideoTrack.create(app, true, new Camera2Capturer(app, "1")))));
        assertEquals(View.GONE, screen.findViewById(R.id.textViewFaceTalkStatus).getVisibility());

        // One click on each control flips it: front camera to back, mic off and video off. The
        // expand button sets the own video's weight to 0.5.
        screen.findViewById(R.id.circleImageViewCamera).performClick();
        screen.findViewById(R.id.circleImageViewAudio).performClick();
        screen.findViewById(R.id.circleImageViewVideo).performClick();
        screen.findViewById(R.id.imageViewExpand).performClick();
        assertEquals(R.drawable.ic_camera_back, icon(screen, R.id.circleImageViewCamera));
        assertEquals(R.drawable.ic_mic_off, icon(screen, R.id.circleImageViewAudio));
        assertEquals(R.drawable.ic_video_off, icon(screen, R.id.circleImageViewVideo));
        assertEquals(0.5f, ((LinearLayout.LayoutParams) screen.findViewById(R.id.meVideoView).getLayoutParams()).weight, 0f);
        // A touch on the screen hides the controls, the next shows them.
        View root = screen.findViewById(R.id.layoutRoot);
        // One ACTION_DOWN at (500, 500) on the root is enough to hide the controller layout.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutController).getVisibility());

        screen.findViewById(R.id.circleImageViewExit).performClick();
        // The negative answer keeps the call; the positive one finishes the screen.
        answerExitDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.circleImageViewExit).performClick();
        answerExitDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theVideoCallClosesWhenThePartnerLeaves() {
        // The partner joins face-2 before the call screen, so it is already in the room when the
        // screen connects, and its disconnect is what the screen must react to.
        Room partner = partner(new ConnectOptions.Builder("partner").roomName("face-2"));
        ActivityController<TwilioVideoActivity> call = callScreen(TwilioVideoActivity.class, "face-2");
        TwilioVideoActivity screen = call.get();
        idle();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // During a video call, audio runs in communication mode with the speakerphone on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        partner.disconnect();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals("Your partner left the call.", ShadowToast.getTextOfLatestToast());
        // Closed, the call gives the device its audio settings back.
        call.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void inAVoiceCallMicSpeakerAndCoverSwitchAndADisconnectPushClosesIt() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor is added before the call screen is built, so it is present when the
        // screen looks for it.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        ActivityController<TwilioVoiceActivity> call = callScreen(TwilioVoiceActivity.class, "voice-1");
        TwilioVoiceActivity screen = call.get();
        partner(new ConnectOptions.Builder("partner").roomName("voice-1")
                .audioTracks(singletonList(LocalAudioTrack.create(app, true))));
        // Once the partner's audio track is in the room, the status turns invisible rather than
        // gone.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textViewVoiceTalkStatus).getVisibility());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // A voice call starts with the speakerphone off, unlike the video call.
        assertFalse(audio.isSpeakerphoneOn());
        screen.findViewById(R.id.microButton).performClick();
        screen.findViewById(R.id.speakerButton).performClick();
        assertEquals(R.drawable.ic_chat_mike_off, icon(screen, R.id.microButton));
        assertEquals(R.drawable.ic_chat_speaker_on, icon(screen, R.id.speakerButton));
        assertTrue(audio.isSpeakerphoneOn());

        // Held to the ear, the screen is covered; away from it, uncovered.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewBlack).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        assertEquals(View.GONE, screen.findViewById(R.id.viewBlack).getVisibility());

        screen.findViewById(R.id.closeButton).performClick();
        answerExitDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());

        // A DISCONNECT push carrying the partner's token must end the call without the exit
        // dialog. await covers the gap until the screen finishes.
        Robolectric.setupService(RanchatFcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("type", "DISCONNECT").addData("fromToken", "partner-token").build());
        await(screen::isFinishing);
        // As with video, destroying the screen restores normal mode with the speaker off.
        call.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void aStaleInviteOpensNoCallAndAFailedRoomOffersRetry() {
        // The room of the invite is gone: no token, no call screen, no error dialog; the sheet stays.
        DialogFragment join = tapInvite("FACETALK_MESSAGE", "facetalk-gone", R.id.textViewFaceTalkOther, "twilioFacetalkDescriptionDialog");
        view(join, R.id.buttonConfirm).performClick();
        // The join still asks for a token for that room. The test waits for that request, then
        // idles so the failed answer is handled before the checks.
        await(() -> server.requests.contains("GET /api/v1/twilio/token/facetalk-gone"));
        idle();
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertTrue(join.isAdded());

        // Creating the room fails: nothing is sent to the partner until a retry succeeds.
        server.me.point = 100;
        // failOnce makes only the next createTwilioRoom fail, with 500, so the retry below
        // succeeds.
        server.failOnce("createTwilioRoom", 500, "busy");
        TwilioConfirmDialog dialog = videoDialog();
        view(dialog, R.id.buttonConfirm).performClick();
        // The failure must surface as a showing AlertDialog, with no invite sent and no call
        // screen started.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(server.last("sendFaceTalkMessage"));
        assertNull(shadowOf(chat).getNextStartedActivity());
        // The positive button retries. The second attempt creates the room, starts
        // TwilioVideoActivity and then sends the invite.
        answerExitDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(TwilioVideoActivity.class.getName(), awaitStarted().getComponent().getClassName());
        await(() -> server.last("sendFaceTalkMessage") != null);
    }
}
