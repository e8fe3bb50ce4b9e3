/*
 * Builds 120 outgoing text messages with random send times, about one in four flagged as failed,
 * sorts them by their natural order, and checks two things: every failed message comes after every
 * sent one, and the sent ones run in non-decreasing time.
 */
package kr.pelvara.common.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message list sorts its messages before it shows them (MessageAdapter.notifyDataSetChanged). */
@RunWith(RobolectricTestRunner.class)
public class MessageOrderTest {
    @Test
    public void aLongChatWithSeveralFailedSendsSortsWithTheFailedOnesLast() {
        // A fixed seed keeps the generated chat repeatable, including which messages fail.
        Random random = new Random(3);
        List<Message> chat = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            boolean failed = random.nextInt(4) == 0;
            chat.add(new Message("m" + i, Message.MessageType.ME_TEXT, null, new Date(random.nextInt(100000)), false, false, failed, null, 0L, null));
        }
        Collections.sort(chat);

        int failed = 0;
        for (int i = 0; i < chat.size(); i++) {
            if (chat.get(i).isError()) {
                failed++;
            } else {
                // If a sent message came after any failed one, the counter would already be above
                // zero here.
                assertEquals("sent message after a failed one at " + i, 0, failed);
            }
        }
        // Only the sent prefix is checked for time order; the order of the failed tail is left
        // open.
        for (int i = 1; i < chat.size() - failed; i++) {
            assertFalse(chat.get(i).getSentAt().before(chat.get(i - 1).getSentAt()));
        }
    }
}
