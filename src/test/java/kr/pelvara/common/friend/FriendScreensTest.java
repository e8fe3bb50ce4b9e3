/*
 * Robolectric tests that drive the friend screens against the shared ChatServer: searching users
 * by nickname, sending a paid message, requesting a chat room, and unblocking a user. Before each
 * test the player's points are set to 100 and every PointChangeEvent posted on the event bus is
 * collected in events, so a test can assert the exact point changes it caused. After each test the
 * bus subscription is disposed and the server's room list is put back to the snapshot taken when
 * the test instance was built. firstRow and sendDialog wait on the UI through Ui.await before any
 * view is read.
 */
package kr.pelvara.common.friend;

import static kr.pelvara.common.Ui.*;
import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;
import de.hdodenhof.circleimageview.CircleImageView;
import io.reactivex.rxjava3.disposables.Disposable;
import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.util.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Finding users, a paid message, a room request; blocked users. */
@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {
    final ChatServer server = ChatServer.shared();
    /**
     * JUnit builds a new instance for each test, so this copy holds the rooms as they were just
     * before that test and restore() puts them back.
     */
    final List<ChatServer.Room> rooms = new ArrayList<>(server.rooms);
    final List<Object> events = new ArrayList<>();
    Disposable bus;

    @Before
    public void listen() {
        server.me.point = 100;
        // Every event of this type posted while the test runs lands in events, and tests compare
        // the whole list, so one unexpected change fails them.
        bus = EventBus.getInstance().toObservable(PointChangeEvent.class).subscribe(events::add);
    }

    @After
    public void restore() {
        // Disposed first, so that nothing posted after the test reaches the list of a finished
        // test.
        bus.dispose();
        server.rooms.clear();
        server.rooms.addAll(rooms);
    }

    /**
     * Types a query, fires the keyboard's search action and returns the first result row once the
     * list shows it.
     */
    static View firstRow(FindOtherUserActivity screen, String typed) {
        EditText query = screen.findViewById(R.id.editTextNickname);
        query.setText(typed);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = screen.findViewById(R.id.listViewOtherUser);
        RecyclerView.Adapter<?> before = list.getAdapter();
        // Comparing with the previous adapter makes the wait end only on the list built by this
        // search, not on rows left from an earlier one; laidOut is needed because a RecyclerView
        // has no children until it is measured and laid out.
        await(() -> list.getAdapter() != before && laidOut(list).getChildCount() > 0);
        return list.getChildAt(0);
    }

    static SendMessageDialog sendDialog(FindOtherUserActivity screen) {
        // The dialog fragment is added asynchronously, so the lookup by tag is polled until it
        // succeeds.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("SendMailDialog") != null);
        return (SendMessageDialog) screen.getSupportFragmentManager().findFragmentByTag("SendMailDialog");
    }

    @Test
    public void searchListsUsersAndAPaidMessageIsSent() throws Exception {
        ActivityController<FindOtherUserActivity> controller = Robolectric.buildActivity(FindOtherUserActivity.class).setup();
        FindOtherUserActivity screen = controller.get();
        // Typing "m i" leaves "mi" in the field, so the spaces are dropped from the query.
        View row = firstRow(screen, "m i");
        assertEquals("mi", ((EditText) screen.findViewById(R.id.editTextNickname)).getText().toString());
        assertEquals("Mina", text(row, R.id.textViewNickname));
        Spanned nickname = (Spanned) ((android.widget.TextView) row.findViewById(R.id.textViewNickname)).getText();
        // The match is marked with a colour span two characters long, the "Mi" in "Mina".
        ForegroundColorSpan[] marks = nickname.getSpans(0, 4, ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(2, nickname.getSpanEnd(marks[0]) - nickname.getSpanStart(marks[0]));
        assertEquals("South Korea", text(row, R.id.textViewCountry));
        // The signed-at time is shown as yy.MM.dd HH:mm in the default locale and time zone.
        assertEquals(new SimpleDateFormat("yy.MM.dd HH:mm").format(server.user(2001).signedAt), text(row, R.id.textViewSignedAt));
        CircleImageView avatar = row.findViewById(R.id.imageViewGender);
        // Mina is shown with the female border colour.
        assertEquals(ContextCompat.getColor(screen, R.color.female_bright), avatar.getBorderColor());
        await(() -> avatar.getDrawable() != null);

        row.performClick();
        pick("Send a message");
        await(() -> sendDialog(screen).getView() != null);
        // The screen is made again (turned): the dialog comes back with what it was given.
        SendMessageDialog dialog = sendDialog(controller.recreate().get());
        await(() -> dialog.getView() != null);
        // The recreated dialog still shows the 100 points it was given.
        assertEquals("100", text(dialog.requireView(), R.id.textViewCurrentPoint));
        ((EditText) dialog.requireView().findViewById(R.id.editTextMessage)).setText("Hello Mina");
        dialog.requireView().findViewById(R.id.buttonSend).performClick();
        // The send asks for confirmation first; the request goes out only after the positive
        // button.
        press(alertAfter(null), AlertDialog.BUTTON_POSITIVE);
        await(() -> gone(dialog));
        assertEquals("2001", server.last("sendMessage").get("otherUserId"));
        assertEquals("Hello Mina", server.last("sendMessage").get("content"));
        // One message costs 10 points: 100 becomes 90, and exactly one event carries the new
        // balance.
        assertEquals(90, server.me.point);
        assertEquals(List.of(new PointChangeEvent(90)), events);
        assertEquals("The message was sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRoomIsRequestedAtOnceUnderTheLimitElseAfterAsking() {
        // With no rooms open the request is made at once, without asking.
        server.rooms.clear();
        FindOtherUserActivity screen = Robolectric.buildActivity(FindOtherUserActivity.class).setup().get();
        firstRow(screen, "Kenji").performClick();
        pick("Request a chat room");
        await(() -> server.rooms.size() == 1);
        assertEquals("Kenji", server.rooms.get(0).other.nickname);

        // Two more rooms make three open, and at that count the screen asks with
        // room_limit_message before requesting; nothing is created until the user agrees.
        server.addRoom(2001, false, true);
        server.addRoom(2004, false, true);
        firstRow(screen, "Jisoo").performClick();
        pick("Request a chat room");
        AlertDialog ask = alertAfter(null);
        assertEquals(screen.getString(R.string.room_limit_message), message(ask));
        assertEquals(3, server.rooms.size());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        await(() -> server.rooms.size() == 4);
        assertEquals("Jisoo", server.rooms.get(3).other.nickname);
    }

    @Test
    public void aMessageNeedsTextTenPointsAndTheServersYes() {
        // 9 points is one short of the 10 a message costs.
        server.me.point = 9;
        SendMessageDialog dialog = new SendMessageDialog();
        dialog.setMyInfo(ApiClient.getChattingApi().getRanchatUser().blockingFirst());
        dialog.setReceiverId(2001L);
        show(host(), dialog);
        EditText text = dialog.requireView().findViewById(R.id.editTextMessage);
        View send = dialog.requireView().findViewById(R.id.buttonSend);
        int sent = server.sent("sendMessage").size();
        // Blank text is refused before any confirmation dialog appears.
        text.setText("  ");
        send.performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        text.setText("Hi");
        send.performClick();
        assertEquals("Not enough points.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The dialog reads the balance from the user info it was given, so the info is fetched
        // again after raising the points.
        server.me.point = 50;
        dialog.setMyInfo(ApiClient.getChattingApi().getRanchatUser().blockingFirst());
        // The next sendMessage call answers 400 with this body, and the body is shown in an alert
        // after the confirmation.
        server.failOnce("sendMessage", 400, "Mina does not take messages.");
        send.performClick();
        AlertDialog confirm = alertAfter(null);
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Mina does not take messages.", message(alertAfter(confirm)));
        // Exactly one request was sent; the dialog stays open and no point change is posted,
        // because the send failed.
        assertEquals(sent + 1, server.sent("sendMessage").size());
        assertFalse(gone(dialog));
        assertTrue(events.isEmpty());
    }

    @Test
    public void blockedUsersAreListedAndUnblockedFromTheMenu() {
        // User 2005 is added to the blocked set, and its row is the last one in the list.
        server.blocked.add(2005L);
        BlockedUserActivity screen = Robolectric.buildActivity(BlockedUserActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.listViewBlockedUser);
        await(() -> laidOut(list).getChildCount() > 0);
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Lucas", text(row, R.id.textViewNickname));
        assertEquals("Brazil", text(row, R.id.textViewCountry));
        int count = list.getAdapter().getItemCount();
        row.performClick();
        pick("Unblock");
        // Unblocking removes exactly one row once the list is redrawn.
        await(() -> laidOut(list).getAdapter().getItemCount() == count - 1);
        assertEquals("2005", server.last("unblockUser").get("userId"));
        assertFalse(server.blocked.contains(2005L));
        // 2005 is added back, so the shared server still lists it as blocked after this test.
        server.blocked.add(2005L);
    }
}
