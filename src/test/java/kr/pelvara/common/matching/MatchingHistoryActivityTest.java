/*
 * Robolectric tests of MatchingHistoryActivity against the shared ChatServer: one row per entry in
 * server.histories, an empty note when there are none, and a row menu that either opens
 * SendMessageDialog for that user or asks the server for a room. The room and history lists are
 * copied when the test instance is built and restored after each test.
 */
package kr.pelvara.common.matching;

import static kr.pelvara.common.Ui.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;
import kr.pelvara.common.R;
import kr.pelvara.common.friend.SendMessageDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The matching history and its row menu. */
@RunWith(RobolectricTestRunner.class)
public class MatchingHistoryActivityTest {
    final ChatServer server = ChatServer.shared();
    final List<ChatServer.Room> rooms = new ArrayList<>(server.rooms);
    final List<ChatServer.History> histories = new ArrayList<>(server.histories);

    @After
    public void restore() {
        server.rooms.clear();
        server.rooms.addAll(rooms);
        server.histories.clear();
        server.histories.addAll(histories);
    }

    /**
     * Waits until the adapter is set, then lays the list out so its rows exist as child views.
     */
    static RecyclerView open(MatchingHistoryActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerViewMatchingHistory);
        await(() -> list.getAdapter() != null);
        return laidOut(list);
    }

    @Test
    public void historiesAreListedAndARowSendsAMessageOrRequestsARoom() {
        // Rooms are cleared so the room with 2003 can only come from the request made below.
        server.rooms.clear();
        MatchingHistoryActivity screen = Robolectric.buildActivity(MatchingHistoryActivity.class).setup().get();
        RecyclerView list = open(screen);
        assertEquals(server.histories.size(), list.getChildCount());
        View kenji = list.getChildAt(0), mina = list.getChildAt(1);
        assertEquals("Kenji", text(kenji, R.id.textViewNickname));
        assertEquals("Mina", text(mina, R.id.textViewNickname));
        // Mina's match time is shown relative to now.
        assertEquals("2 h ago", text(mina, R.id.textViewMatchedAt));
        assertEquals(View.GONE, screen.findViewById(R.id.textViewEmpty).getVisibility());

        kenji.performClick();
        pick("Send a message");
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("SendMailDialog") != null);
        SendMessageDialog dialog = (SendMessageDialog) screen.getSupportFragmentManager().findFragmentByTag("SendMailDialog");
        // Kenji's row passes his id, 2003, as the receiver, together with the player's own user
        // info.
        assertEquals(Long.valueOf(2003), dialog.getReceiverId());
        assertEquals(server.me.nickname, dialog.getMyInfo().getNickname());
        // Dismissed so the next menu choice starts without the dialog on screen.
        dialog.dismiss();

        kenji.performClick();
        pick("Request a chat room");
        await(() -> server.rooms.stream().anyMatch(r -> r.other.id == 2003));
        assertEquals("2003", server.last("createRoom").get("otherUserId"));
    }

    @Test
    public void noHistoriesShowsTheEmptyNote() {
        server.histories.clear();
        MatchingHistoryActivity screen = Robolectric.buildActivity(MatchingHistoryActivity.class).setup().get();
        assertEquals(0, open(screen).getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewEmpty).getVisibility());
    }
}
