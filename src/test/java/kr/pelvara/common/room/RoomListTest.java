/*
 * Robolectric tests of RoomListActivity against ChatServer.shared(). Before each test the server's
 * rooms are emptied and the shadow dialogs reset. After each test the activity is destroyed, the
 * rooms that existed when the test instance was built are put back, and EMMA is unblocked. The
 * screen is read as one "section|nickname|last message|unread" string per row after a 1080x1920
 * layout. The user ids and the static push, confirm and alert helpers are also used by
 * RoomChatTest.
 */
package kr.pelvara.common.room;

import static kr.pelvara.common.Ui.await;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import kr.pelvara.common.R;
import kr.pelvara.common.entity.cache.RoomMessageCache;
import kr.pelvara.common.fcm.RanchatFcmListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The room list against the chat-server stand-in, pushes delivered to the app's push service. */
@RunWith(RobolectricTestRunner.class)
public class RoomListTest {
    /**
     * User ids passed to server.addRoom; each user's room shows under that user's nickname.
     */
    static final long MINA = 2001, KENJI = 2003, EMMA = 2004;

    private final ChatServer server = ChatServer.shared();
    private final List<ChatServer.Room> seeded = new ArrayList<>(server.rooms);
    private ActivityController<RoomListActivity> controller;
    private RoomListActivity activity;

    @Before
    public void rooms() {
        server.rooms.clear();
        ShadowDialog.reset();
    }

    @After
    public void restore() {
        // Assumes the test called open; every test here does.
        controller.pause().stop().destroy();
        server.rooms.clear();
        server.rooms.addAll(seeded);
        // Undoes the block that the first test places on EMMA, since the server outlives the test.
        server.blocked.remove(EMMA);
    }


    /**
     * Takes alternating keys and values; push("type", "MESSAGE", "roomId", "7") gives data
     * {type=MESSAGE, roomId=7}. An odd count throws on the last key. A new service instance
     * handles each message, and the main looper is then idled so the UI updates it posts have run
     * before push returns.
     */
    static void push(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app");
        for (int i = 0; i < pairs.length; i += 2) builder.addData(pairs[i], pairs[i + 1]);
        Robolectric.setupService(RanchatFcmListenerService.class).onMessageReceived(builder.build());
        shadowOf(getMainLooper()).idle();
    }

    static void confirm() {
        // Waits for a showing alert, then presses its positive button.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void open(int rooms) {
        controller = Robolectric.buildActivity(RoomListActivity.class).setup();
        activity = controller.get();
        // Done when the row count matches and the latest dialog, shown during loading, has closed.
        await(() -> shown().size() == rooms && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The rows as laid out on a 1080x1920 screen. */
    private List<View> rows() {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        RecyclerView list = activity.findViewById(R.id.listViewRoom);
        List<View> rows = new ArrayList<>();
        // Only attached children are collected, meaning the rows laid out within the 1920 px
        // height.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** "section|nickname|last message|unread" of a row. */
    private static String describe(View row) {
        View sector = row.findViewById(R.id.layoutSector);
        // The section title appears only on a row whose sector header is visible; otherwise the
        // string starts with "|". The "|unread" suffix appears only while the unread mark is
        // visible, for example "Chat rooms|X|hi|unread".
        return (sector.getVisibility() == View.VISIBLE ? text(row, R.id.textViewSector) : "") + "|" + text(row, R.id.textViewNickname)
            + "|" + text(row, R.id.textViewContent) + (row.findViewById(R.id.imageViewUnreadMark).getVisibility() == View.VISIBLE ? "|unread" : "");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (View row : rows()) shown.add(describe(row));
        return shown;
    }

    /**
     * Depth-first search of the view tree for any TextView whose text is exactly `text`.
     */
    private static boolean snackbarSays(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) return true;
            if (child instanceof ViewGroup && snackbarSays((ViewGroup) child, text)) return true;
        }
        return false;
    }

    @Test
    public void roomsLoadRefreshOpenAndAreDeletedOrBlocked() {
        // addRoom(id, master, allow): MINA's room is accepted; EMMA's has this user as master
        // still to accept; KENJI's waits on the other side. The section rows in the test rely on
        // these three states.
        long mina = server.addRoom(MINA, false, true).id, emma = server.addRoom(EMMA, true, false).id;
        long kenji = server.addRoom(KENJI, false, false).id;
        push("type", "MESSAGE", "fromToken", "x", "roomId", String.valueOf(mina), "message", "hi");
        // Room 1 is not on the server, so loading the list reports one deleted room.
        push("type", "MESSAGE", "fromToken", "x", "roomId", "1", "message", "from a room the server no longer has");

        open(3);
        List<String> shown = shown();
        assertEquals("Chat rooms|Mina|hi|unread", shown.get(0));
        assertEquals("Waiting for their acceptance|Kenji|No messages yet.", shown.get(1));
        assertEquals("Waiting for my acceptance|Emma|No messages yet.", shown.get(2));
        assertTrue(snackbarSays((ViewGroup) activity.getWindow().getDecorView(), "1 room(s) were deleted."));

        // A message push, then a typing push within the second: the list still refreshes.
        push("type", "MESSAGE", "fromToken", "x", "roomId", String.valueOf(kenji), "message", "yo");
        push("type", "TYPING", "fromToken", "x", "roomId", String.valueOf(kenji), "message", "y");
        // Polled, because a typing push right after a message push must not cancel the refresh.
        await(() -> shown().get(1).endsWith("|Kenji|yo|unread"));

        // A tap opens the room and marks its last message read.
        rows().get(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mina, ((RoomDto) opened.getParcelableExtra("key.room.dto")).getRoomId());
        // Opening a room from the list marks its last message read.
        assertTrue(RoomMessageCache.INSTANCE.getLastMessage(mina).getRead());

        // A long press selects; select all toggles every room in and out.
        rows().get(2).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        assertEquals("1 Selected", mode.getTitle().toString());
        // With one row selected, select all gives 3; pressed again it clears to 0. Clicking row 2
        // then selects EMMA's room alone.
        mode.getMenu().performIdentifierAction(R.id.menuSelectAll, 0);
        assertEquals("3 Selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menuSelectAll, 0);
        assertEquals("0 Selected", mode.getTitle().toString());
        rows().get(2).performClick();

        // Block Emma's user after the confirm dialog.
        mode.getMenu().performIdentifierAction(R.id.menuBlockUsers, 0);
        confirm();
        await(() -> shown().size() == 2);
        assertEquals(String.valueOf(EMMA), server.last("blockUser").get("otherUserId"));
        // The action mode ends once the block completes.
        assertNull(ReflectionHelpers.getField(activity, "actionMode"));

        // Delete Kenji's room: it is left and its local messages go.
        rows().get(1).performLongClick();
        mode = ReflectionHelpers.getField(activity, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.menuDeleteRooms, 0);
        confirm();
        await(() -> shown().size() == 1);
        assertNull(server.room(kenji));
        assertNull(RoomMessageCache.INSTANCE.getLastMessage(kenji));
        // Only the deleted room's messages go; MINA's room keeps its own.
        assertFalse(RoomMessageCache.INSTANCE.getRecentMessages(mina, 10).isEmpty());
    }

    static AlertDialog alert() {
        // Polls until the latest dialog is an AlertDialog that is showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFailedRefreshOrLeaveChangesNothing() {
        long mina = server.addRoom(MINA, false, true).id;
        push("type", "MESSAGE", "fromToken", "x", "roomId", String.valueOf(mina), "message", "hi");
        open(1);

        // Pull to refresh while the server fails: Cancel on the retry dialog stops the spinner.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayoutRoom);
        // The spinner is set and onRefresh called directly, in place of a swipe gesture.
        swipe.setRefreshing(true);
        server.failOnce("getRooms", 500, "down");
        activity.onRefresh();
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> !swipe.isRefreshing());
        assertEquals("Chat rooms|Mina|hi|unread", shown().get(0));

        // Leaving fails: the room and its messages stay, and so does the selection.
        rows().get(0).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        server.failOnce("leaveRoom", 500, "down");
        mode.getMenu().performIdentifierAction(R.id.menuDeleteRooms, 0);
        confirm();
        // After the confirm, the failed leave raises a second alert; its negative button gives up.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the cancellation's posted work before the state is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals("hi", RoomMessageCache.INSTANCE.getLastMessage(mina).getMessage());
        assertEquals(1, shown().size());
        assertEquals("1 Selected", mode.getTitle().toString());
    }
}
