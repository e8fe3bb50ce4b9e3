/*
 * Robolectric tests that drive ChattingActivity as a user would, then check the screen and what
 * ChatServer recorded. Each test starts from a cleared SessionInfo, an empty send log, a 100-point
 * balance and no tracked dialogs, then builds the activity. Helpers click views and drain the main
 * looper, find dialogs by fragment tag, read the chat list, and deliver push payloads by calling
 * the push service's onMessageReceived directly. ChatServer.shared() is one instance used by every
 * test, so a test that changes its user flags sets them back.
 */
package kr.pelvara.common;

import static kr.pelvara.common.Ui.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import kr.pelvara.common.audio.AudioRecordDialog;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.chatting.MessageAdapter;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.permission.PermissionFragment;
import kr.pelvara.common.photo.MediaPickActivity;
import kr.pelvara.common.twilio.TwilioConfirmDialog;
import kr.pelvara.common.twilio.VoiceTalkDialog;
import kr.pelvara.common.util.DisplayUtil;
import kr.pelvara.common.util.SrPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The random chat on the launcher, through ChattingActivity, ChattingController,
 * the chat-server stand-in, and pushes delivered to the app's push service.
 */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {
    /**
     * Token the pushes carry as fromToken; connectPush pairs it with userId 2001, which the report
     * test expects to see sent back.
     */
    private static final String PARTNER = "fcm-2001";
    private final ChatServer server = ChatServer.shared();
    private ActivityController<ChattingActivity> screen;
    private ChattingActivity activity;

    @Before
    public void openLauncher() {
        // Partner fields are nulled before the reset so that no chat from an earlier test carries
        // over.
        SessionInfo.setOtherToken(null);
        SessionInfo.setOtherClientType(null);
        SessionInfo.setOtherUserId(null);
        SessionInfo.setOtherNickname(null);
        SessionInfo.setPushId(null);
        SessionInfo.reset();
        // Cleared so that server.last and server.sent see only this test's calls; the retry test
        // counts exactly 2 connectChat requests.
        server.sent.clear();
        // The point balance is reset each time because the server instance outlives the test.
        server.me.point = 100;
        // Lets ShadowDialog.getLatestDialog find only dialogs that this test opened.
        ShadowDialog.reset();
        open();
    }

    /** Closing the screen unregisters its push receiver from the process-wide LocalBroadcastManager. */
    @After
    public void closeLauncher() {
        screen.destroy();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so views and listeners
        // exist before any click.
        screen = Robolectric.buildActivity(ChattingActivity.class).setup();
        activity = screen.get();
    }

    /**
     * Runs every task queued on the main looper, so posted UI work and main-thread Rx deliveries
     * finish before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void click(DialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        idle();
    }

    /**
     * Idles first so pending fragment transactions commit; returns null once the dialog is gone,
     * which several tests assert.
     */
    private DialogFragment dialog(String tag) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The ListView may wrap its adapter in a HeaderViewListAdapter; unwrapping it reaches
     * MessageAdapter, and the copy keeps later pushes from changing the returned list.
     */
    private List<Message> messages() {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listViewChat)).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return new ArrayList<>(((MessageAdapter) adapter).getItems());
    }

    private Message last() {
        List<Message> messages = messages();
        // Throws on an empty chat, so callers use it only once a row exists.
        return messages.get(messages.size() - 1);
    }

    private View typingRow(int id) {
        ListView list = activity.findViewById(R.id.listViewChat);
        // Builds a fresh view for the last row from the adapter, so it reflects the adapter's
        // current typing state rather than what is drawn on screen.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(id);
    }

    /**
     * Arguments alternate key and value, e.g. ("type", "TYPING", "message", "hel") gives
     * type=TYPING and message=hel; Robolectric creates the service, and the message reaches it
     * without going through Firebase.
     */
    private void push(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app");
        for (int i = 0; i < pairs.length; i += 2) builder.addData(pairs[i], pairs[i + 1]);
        Robolectric.setupService(RanchatFcmListenerService.class).onMessageReceived(builder.build());
        idle();
    }

    /**
     * The partner's arrival; the nickname Mina and the country code KR are what the chat test
     * later finds in the title and the greeting.
     */
    private void connectPush() {
        push("type", "CONNECT", "fromToken", PARTNER, "userId", "2001", "clientType", "ANDROID", "countryCode", "KR",
                "nickname", "Mina", "gender", "FEMALE", "remainPoint", "90", "preferGenderResult", "NONE", "matchingHistoryId", "0");
    }

    private void startChat(String self, int prefer) {
        click(R.id.buttonConnect);
        DialogFragment genders = dialog("GenderSelectDialog");
        // Waits until the dialog shows a balance, then picks the user's own gender and the
        // preferred one, and confirms.
        await(() -> ((TextView) genders.requireView().findViewById(R.id.textViewCurrentPoint)).getText().length() > 0);
        click(genders, self.equals("MALE") ? R.id.radioButtonMale : R.id.radioButtonFemale);
        click(genders, prefer);
        click(genders, R.id.buttonGenderConfirm);
    }

    private void awaitState(int text) {
        await(() -> text(R.id.textViewChattingState).equals(activity.getString(text)));
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText(text);
        click(R.id.buttonSend);
    }

    @Test
    public void startingAChatAsksBothGendersSendsThemAndWaits() {
        startChat("MALE", R.id.radioButtonPreferFemale);
        awaitState(R.string.chatting_waiting);

        // The chosen genders must reach the server as gender and preferGender, and the connect
        // button must now read end chat.
        assertEquals("MALE", server.last("connectChat").get("gender"));
        assertEquals("FEMALE", server.last("connectChat").get("preferGender"));
        assertNull(dialog("GenderSelectDialog"));
        assertEquals(activity.getString(R.string.end_chat), text(R.id.buttonConnect));
        assertNull(dialog("PhoneAuthDialog"));
    }

    @Test
    public void aRefusedStartOffersRetryWhichThenWaits() {
        // Only the first connectChat fails, so the alert's positive button sends it again and the
        // state moves on to waiting.
        server.failOnce("connectChat", 400, "Not enough points: 10 needed.");
        startChat("FEMALE", R.id.radioButtonPreferUnknown);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.chatting_disconnected), text(R.id.textViewChattingState));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitState(R.string.chatting_waiting);
        assertEquals(2, server.sent("connectChat").size());
    }

    @Test
    public void aUserTheServerAsksToVerifyIsShownThePhoneDialog() {
        // Saves completeAuth because the shared server keeps these flags for later tests; the
        // finally block restores both.
        boolean completed = server.me.completeAuth;
        server.me.needAuth = true;
        server.me.completeAuth = false;
        try {
            // The screen is reopened so that the launch sees the new needAuth flag.
            screen.destroy();
            open();
            await(() -> dialog("PhoneAuthDialog") != null);
        } finally {
            server.me.needAuth = false;
            server.me.completeAuth = completed;
        }
    }

    @Test
    public void aChatRunsFromTheStrangersGreetingToTheirLeaving() {
        startChat("MALE", R.id.radioButtonPreferUnknown);
        awaitState(R.string.chatting_waiting);
        connectPush();
        assertEquals(activity.getString(R.string.chatting_with, "Mina"), text(R.id.textViewChattingState));
        // Right after the connect push, the chat holds only the greeting row.
        assertEquals(1, messages().size());
        assertEquals(activity.getString(R.string.stranger_in, "South Korea"), last().getContent());

        // A typing push shows its partial text in the typing row; the full message push then hides
        // that row and adds the message.
        push("type", "TYPING", "fromToken", PARTNER, "message", "hel");
        assertEquals(View.VISIBLE, typingRow(R.id.layoutMessageTypingMessage).getVisibility());
        assertEquals("hel", ((TextView) typingRow(R.id.textViewMessageTypingMessage)).getText().toString());
        push("type", "MESSAGE", "fromToken", PARTNER, "message", "hello!");
        assertEquals(View.GONE, typingRow(R.id.layoutMessageTypingMessage).getVisibility());
        assertEquals(MessageType.OTHER_TEXT, last().getType());
        assertEquals("hello!", last().getContent());

        // The surrounding spaces are trimmed before sending and the field is emptied; the await
        // lets the sending row finish its progress state.
        send("  hi Mina ");
        await(() -> last().getType() == MessageType.ME_TEXT && !last().isProgress());
        assertEquals("hi Mina", server.last("sendTextMessage").get("message"));
        assertEquals(MessageType.ME_TEXT, last().getType());
        assertEquals("", text(R.id.editTextMessage));

        // Leaving adds two rows, a DISCONNECT row and then the stranger-out notice as the last
        // row.
        push("type", "DISCONNECT", "fromToken", PARTNER);
        List<Message> messages = messages();
        assertEquals(MessageType.DISCONNECT, messages.get(messages.size() - 2).getType());
        assertEquals(activity.getString(R.string.stranger_out), last().getContent());
        assertEquals(activity.getString(R.string.chatting_disconnected), text(R.id.textViewChattingState));
    }

    @Test
    public void blankAndOverlongTextsAreNotSent() {
        connectPush();
        send("   ");
        // A fresh char array holds only NUL characters, so replacing them yields 2001 copies of
        // 'a'.
        String overlong = new String(new char[2001]).replace('\0', 'a');
        send(overlong);

        // The blank text is dropped silently and the overlong one gets a toast but stays in the
        // field; only the greeting row remains, and nothing reached the server.
        assertEquals(activity.getString(R.string.message_too_long), ShadowToast.getTextOfLatestToast());
        assertEquals(overlong, text(R.id.editTextMessage));
        assertEquals(1, messages().size());
        assertTrue(server.sent("sendTextMessage").isEmpty());
    }

    @Test
    public void noticesShowOnlyForTheUsersCountry() {
        // The JP notice must be dropped and the KR one shown; the extra idle lets any late
        // delivery land before the rows are counted.
        push("type", "NOTICE", "countryCode", "JP", "message", "Tokyo meetup");
        push("type", "NOTICE", "countryCode", "KR", "message", "서울 점검 안내");
        await(() -> !messages().isEmpty());
        idle();
        assertEquals(1, messages().size());
        assertEquals("서울 점검 안내", last().getContent());
    }

    @Test
    public void theReportItemReportsTheStrangerAndEndingTheChatDisconnects() {
        connectPush();
        shadowOf(activity).clickMenuItem(R.id.actionReport);
        DialogFragment report = dialog("reportDialog");
        // The radio button's tag is what the server must receive as reasonType.
        Object reason = report.requireView().findViewById(R.id.radioButtonSecondReason).getTag();
        click(report, R.id.radioButtonSecondReason);
        click(report, R.id.buttonReport);
        await(() -> server.last("reportUser") != null);
        assertEquals("2001", server.last("reportUser").get("otherUserId"));
        assertEquals(reason, server.last("reportUser").get("reasonType"));

        // During a chat the connect button ends it, which sends disconnect and clears the partner
        // token.
        click(R.id.buttonConnect);
        await(() -> server.last("disconnect") != null);
        awaitState(R.string.chatting_disconnected);
        assertNull(SessionInfo.getOtherToken());
    }

    @Test
    public void aPushOfAnUnknownTypeShowsTheUpdateRow() {
        push("type", "SOMETHING_NEW", "fromToken", PARTNER);
        // A push of an unrecognised type still adds a row, of type UNKNOWN.
        assertEquals(MessageType.UNKNOWN, last().getType());
    }

    /** The window shrinks to the given height, as when the keyboard opens or closes. */
    private void windowHeight(int height) {
        // Measures and lays out the decor view at 480 px wide and the given height, then idles so
        // that queued layout work runs.
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, height);
        idle();
    }

    private void openPanel() {
        // Shrinks the window to three fifths and back again, as a keyboard opening and closing
        // would, before clicking attach; e.g. an 800 px screen goes 800, 480, 800.
        int screen = DisplayUtil.getScreenHeight();
        windowHeight(screen);
        windowHeight(screen * 3 / 5);
        windowHeight(screen);
        click(R.id.imageViewFileAttach);
    }

    @Test
    public void theAttachPanelTakesTheKeyboardsPlaceAndItsBannerStaysHiddenOnceAgreed() {
        openPanel();
        View panel = activity.findViewById(R.id.attachView);
        // The panel gets a nonzero height, and the agreement banner shows until Agree is tapped.
        assertTrue(panel.getLayoutParams().height > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAgreement).getVisibility());
        click(R.id.buttonAgree);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAgreement).getVisibility());

        // A second attach click closes the panel to height 0, and reopening it then pressing back
        // closes it again. The agreement is saved as agreement.ugc, so a later keyboard change
        // keeps the banner hidden.
        click(R.id.imageViewFileAttach);
        assertEquals(0, panel.getLayoutParams().height);
        click(R.id.imageViewFileAttach);
        activity.onBackPressed();
        assertEquals(0, panel.getLayoutParams().height);
        assertTrue(SrPreference.getBoolean("agreement.ugc", false));
        windowHeight(DisplayUtil.getScreenHeight() / 2);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAgreement).getVisibility());
    }

    private IntentForResult entry(int id) {
        click(id);
        // Returns the next activity started for a result and removes it from the queue.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void eachEntryAsksItsPermissionsThenStartsItsJob() {
        openPanel();
        click(R.id.layoutVoiceRecord);
        assertTrue(dialog("permissionRequestDialog") instanceof PermissionFragment);
        // Without the permission, recording first shows an explanation dialog, and its confirm
        // button requests RECORD_AUDIO.
        click(dialog("permissionRequestDialog"), R.id.buttonConfirm);
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains whatever was queued so far, so the later entry() calls read their own intents.
        shadowOf(activity).getNextStartedActivityForResult();

        // With the permissions granted, each entry starts its job directly: recording opens its
        // dialog, and the others start activities with request codes 0, 2, 3 and 4.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        click(R.id.layoutVoiceRecord);
        assertTrue(dialog("AudioRecordDialog") instanceof AudioRecordDialog);
        IntentForResult gallery = entry(R.id.layoutGallery);
        assertEquals(MediaPickActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(0, gallery.requestCode);
        IntentForResult photo = entry(R.id.layoutTakePhoto);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        assertEquals(2, photo.requestCode);
        assertEquals("kr.pelvara.common.fileprovider", ((android.net.Uri) photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        IntentForResult video = entry(R.id.layoutTakeVideo);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        assertEquals(3, video.requestCode);

        // The timed camera entry asks for confirmation in an alert before it starts its capture.
        click(R.id.layoutCameraConfirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult timed = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, timed.intent.getAction());
        assertEquals(4, timed.requestCode);
    }

    @Test
    public void theCallEntryOffersAVideoCallAndAVoiceCallWithTheirPrices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA);
        openPanel();
        // Item 0 opens the video call sheet and item 1 the voice call sheet, as the tags checked
        // below show.
        for (int which = 0; which < 2; which++) {
            click(R.id.layoutCall);
            ListView calls = dialog("CallTypeSelectDialog").requireView().findViewById(R.id.listView);
            calls.performItemClick(null, which, which);
            idle();
        }
        await(() -> dialog("twilioFacetalkDescriptionDialog") != null && dialog("twilioVoiceTalkDescriptionDialog") != null);
        // Each sheet must carry the price the server set for its call type.
        assertEquals(server.faceTalkPrice, ((TwilioConfirmDialog) dialog("twilioFacetalkDescriptionDialog")).getRequiredPoint());
        assertEquals(server.voiceTalkPrice, ((VoiceTalkDialog) dialog("twilioVoiceTalkDescriptionDialog")).getPointCost());
    }
}
