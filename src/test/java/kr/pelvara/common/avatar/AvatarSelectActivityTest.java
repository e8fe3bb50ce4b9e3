/*
 * Opens the avatar screen against the shared ChatServer. Tapping a grid cell must save that
 * avatar, publish an AvatarUpdatedEvent and close the screen. A refused save must leave the screen
 * open and publish nothing.
 */
package kr.pelvara.common.avatar;

import static kr.pelvara.common.Ui.*;
import static org.junit.Assert.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;
import io.reactivex.rxjava3.disposables.Disposable;
import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.AvatarUpdatedEvent;
import kr.pelvara.common.util.SrPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing an avatar. */
@RunWith(RobolectricTestRunner.class)
public class AvatarSelectActivityTest {
    final ChatServer server = ChatServer.shared();
    final List<Object> events = new ArrayList<>();
    Disposable bus;
    AvatarSelectActivity screen;
    RecyclerView grid;

    @Before
    public void open() {
        // Subscribed before the screen starts so no event is missed, and disposed after each test
        // because the bus instance is shared.
        bus = EventBus.getInstance().toObservable(AvatarUpdatedEvent.class).subscribe(events::add);
        screen = Robolectric.buildActivity(AvatarSelectActivity.class).setup().get();
        grid = screen.findViewById(R.id.recyclerViewAvatar);
        // Waits until the laid-out grid has one child per avatar the server offers, so the child
        // indices used below exist.
        await(() -> grid.getAdapter() != null && laidOut(grid).getChildCount() == server.avatars.size());
    }

    @After
    public void stop() {
        bus.dispose();
    }

    @Test
    public void theGridLoadsAndATapSelectsTheAvatarAndCloses() {
        // Passing null means any showing alert counts; the first one is the explanation.
        AlertDialog explanation = alertAfter(null);
        assertEquals(screen.getString(R.string.select_avatar_description), message(explanation));
        press(explanation, AlertDialog.BUTTON_POSITIVE);

        grid.getChildAt(4).performClick();
        await(screen::isFinishing);
        // Child 4, the fifth cell, sends avatarId 5.
        assertEquals("5", server.last("updateAvatar").get("avatarId"));
        assertEquals(Long.valueOf(5), server.me.avatarId);
        assertEquals(List.of(new AvatarUpdatedEvent(server.avatarLink(5L))), events);
        assertEquals("FEMALE", SrPreference.getString("last.gender2", null));
    }

    @Test
    public void aRefusedChoiceKeepsTheScreen() {
        AlertDialog explanation = alertAfter(null);
        // Only the next updateAvatar call fails, with status 500.
        server.failOnce("updateAvatar", 500, "busy");
        grid.getChildAt(0).performClick();
        // The error alert is the one that appears after the explanation.
        press(alertAfter(explanation), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        assertTrue(events.isEmpty());
    }
}
