/*
 * Exercises RoomMessageCache and AutoGreetingCache on the database the application opened, and
 * upgrades a hand-made version 1 database through MigrationOpenHelper. saveMessage files a message
 * under the push id in SessionInfo, while insertMessage takes the room id directly, so tests that
 * set the push id clear it afterwards. Some checks read the database file or SQLite's catalog
 * directly instead of going through the caches.
 */
package kr.pelvara.common.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.entity.cache.AutoGreetingCache;
import kr.pelvara.common.entity.cache.RoomMessageCache;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.room.RoomMessageDto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local message store, on the database the application opened. */
@RunWith(RobolectricTestRunner.class)
public class LocalMessageStoreTest {
    private final RoomMessageCache cache = RoomMessageCache.INSTANCE;

    @After
    public void leaveRoom() {
        SessionInfo.setPushId(null);
    }

    /**
     * An outgoing text sent at the given millisecond.
     */
    static Message sent(String text, long at) {
        return new Message(text, Message.MessageType.ME_TEXT, null, new Date(at), false, false, false, null, 0L, null);
    }

    static List<String> texts(List<MessageEntity> rows) {
        List<String> texts = new ArrayList<>();
        for (MessageEntity row : rows) {
            texts.add(row.getMessage());
        }
        return texts;
    }

    @Test
    public void roomMessagesAreSavedPagedUpdatedAndDeleted() {
        SessionInfo.setPushId(7L);
        for (int i = 1; i <= 5; i++) {
            // Sent at 1000 to 5000 ms, so m5 is the newest.
            cache.saveMessage(sent("m" + i, i * 1000L));
        }
        MediaEntity image = new MediaEntity(null, "/x/a.jpg", null, null, null, null, null, MediaEntity.MediaType.IMAGE, 30, 20);
        // A second room, 8, holds one image whose height is 20; it is used for the rebuild check
        // and to show that deleting room 7 spares it.
        cache.insertMessage(8L, new Message(null, Message.MessageType.OTHER_IMAGE, image, new Date(9000L), false, false, false, null, 0L, null));

        assertEquals("m5", cache.getLastMessage(7L).getMessage());
        // Newest first, limited to two.
        List<MessageEntity> recent = cache.getRecentMessages(7L, 2);
        assertEquals(Arrays.asList("m5", "m4"), texts(recent));
        // Paging continues past the oldest row of the first page, m4, to the older rows; the limit
        // of 10 exceeds the three that remain.
        assertEquals(Arrays.asList("m3", "m2", "m1"), texts(cache.getMessagesAfter(7L, recent.get(1).getId(), 10)));

        // The room screen rebuilds a bubble from a stored row, media included.
        Message shown = Message.companion.fromRoomMessage(RoomMessageDto.Companion.fromEntity(cache.getLastMessage(8L)));
        assertEquals(MediaEntity.MediaType.IMAGE, shown.getMediaEntity().getType());
        assertEquals("/x/a.jpg", shown.getMediaEntity().getPath());
        assertEquals(Integer.valueOf(20), shown.getMediaEntity().getHeight());

        MessageEntity last = cache.getLastMessage(7L);
        last.setRead(true);
        cache.updateMessage(last);
        // The flag must be in the file, stored by SQLite as 1, and not just in the cached entity.
        assertEquals("1", stored("SELECT read FROM room_messages WHERE message = 'm5'"));

        cache.deleteRoomMessages(7L);
        assertNull(cache.getLastMessage(7L));
        // Room 8's row survives.
        assertEquals(1, cache.getRecentMessages(8L, 10).size());
    }

    @Test
    public void greetingsAreAddedListedAndDeleted() {
        AutoGreetingCache greetings = AutoGreetingCache.INSTANCE;
        greetings.addMessage("hello");
        greetings.addMessage("hi there");
        List<AutoGreetingMessage> all = greetings.getMessages();
        // Greetings are listed in the order they were added.
        assertEquals("hello", all.get(0).getMessage());
        assertEquals(2, all.size());

        // Deletes by row id.
        greetings.deleteMessage(all.get(0).getId());
        assertEquals("hi there", greetings.getMessages().get(0).getMessage());
        assertEquals(1, greetings.getMessages().size());
    }

    @Test
    public void theHistoryOfRoomsNoLongerListedIsDeleted() throws Exception {
        cache.insertMessage(1L, sent("kept", 1000L));
        cache.insertMessage(2L, sent("gone", 1000L));
        cache.insertMessage(3L, sent("gone too", 1000L));

        // Keeping rooms 1 and 4 drops rooms 2 and 3, one row each, so the expected count is 2;
        // room 4 has no rows.
        assertEquals(2, cache.deleteMessagesOfOtherRooms(Arrays.asList(1L, 4L)));
        // The rows disappear a little later, so the test polls for up to about two seconds, with
        // 100 checks 20 ms apart.
        for (int i = 0; i < 100 && cache.getLastMessage(3L) != null; i++) {
            Thread.sleep(20);
        }
        assertEquals("kept", cache.getLastMessage(1L).getMessage());
        assertNull(cache.getLastMessage(2L));
        assertNull(cache.getLastMessage(3L));
    }

    @Test
    public void roomsBeyondTheFirst150AreKept() throws Exception {
        List<Long> listed = new ArrayList<>();
        for (long id = 1; id <= 151; id++) {
            listed.add(id);
        }
        cache.insertMessage(151L, sent("room 151", 1000L));
        cache.insertMessage(200L, sent("gone", 1000L));

        // With 151 rooms listed, only room 200 is dropped; room 151 being kept shows that no entry
        // of the list is ignored.
        assertEquals(1, cache.deleteMessagesOfOtherRooms(listed));
        for (int i = 0; i < 100 && cache.getLastMessage(200L) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(cache.getLastMessage(200L));
        assertEquals("room 151", cache.getLastMessage(151L).getMessage());
    }

    @Test
    public void aMessageSavedOutsideARoomIsNotStored() {
        cache.saveMessage(sent("nowhere", 1000L));
        // A zero count means no row exists outside room 0, so the message saved with no push id
        // was not stored.
        assertEquals(0, cache.deleteMessagesOfOtherRooms(Arrays.asList(0L)));
    }

    @Test
    public void aVersionOneDatabaseUpgradesToTheCurrentSchema() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = context.openOrCreateDatabase("old.db", 0, null);
        // The version 1 schema: room_messages without any call-room column, and no greeting table.
        old.execSQL("CREATE TABLE \"room_messages\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"room_id\" INTEGER NOT NULL ,"
                + "\"message\" TEXT,\"type\" TEXT NOT NULL ,\"media\" TEXT,\"read\" INTEGER NOT NULL ,\"sent_at\" INTEGER)");
        old.execSQL("INSERT INTO room_messages (room_id, message, type, read, sent_at) VALUES (5, 'from v1', 'OTHER_TEXT', 0, 1000)");
        // Sets SQLite's user_version, which the helper reads as the schema version to upgrade
        // from.
        old.setVersion(1);
        old.close();

        // Opening through the helper runs the upgrade before the session is built.
        DaoSession session = new DaoMaster(new MigrationOpenHelper(context, "old.db").getWritableDb()).newSession();
        RoomMessageDao dao = session.getRoomMessageDao();
        assertEquals("from v1", dao.loadAll().get(0).getMessage());
        dao.insert(new MessageEntity(null, 5L, null, Message.MessageType.ME_FACE_TALK, null, false, new Date(2000L), "room-a"));
        // Detaching the cached entities makes the query below read the row back from the table.
        dao.detachAll();
        // A non-null TwilioRoomName read back from storage shows that the new column exists.
        assertEquals("room-a", dao.queryBuilder().where(RoomMessageDao.Properties.TwilioRoomName.isNotNull()).unique().getTwilioRoomName());
        session.getAutoGreetingMessageDao().insert(new AutoGreetingMessage(null, "hey"));
        assertEquals(1, session.getAutoGreetingMessageDao().count());
        // The upgrade ends at version 6.
        assertEquals(6, version(session));
        assertTrue(indexes(session).containsAll(Arrays.asList("IDX_room_messages_read", "IDX_room_messages_room_id_type")));
    }

    // Reads the application's database file directly, past greenDAO's identity scope.
    private static String stored(String query) {
        // Opens the app's ranchat.db read-only on a separate connection and returns the first
        // column of the first row, or null when there is no row.
        Context context = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("ranchat.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(query, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static int version(DaoSession session) {
        // user_version is the schema version stored in the file header.
        try (Cursor cursor = session.getDatabase().rawQuery("PRAGMA user_version", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private static List<String> indexes(DaoSession session) {
        List<String> names = new ArrayList<>();
        // Lists every index in the file by name, taken from SQLite's catalog table.
        try (Cursor cursor = session.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'index'", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
