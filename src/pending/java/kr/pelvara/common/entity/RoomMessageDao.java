package kr.pelvara.common.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import kr.pelvara.common.room.RoomMessageDto;

import l.a.a.g_2;

/**
 * DAO for table "room_messages".
 */
public class RoomMessageDao extends l.a.a.a<MessageEntity, Long> {

    public static final String TABLENAME = "room_messages";

    /**
     * Properties of entity MessageEntity.
     */
    public static class Properties {
        public final static g_2 Id = new g_2(0, Long.class, "id", true, "_id");
        public final static g_2 RoomId = new g_2(1, Long.class, "roomId", false, "room_id");
        public final static g_2 Message = new g_2(2, String.class, "message", false, "message");
        public final static g_2 Type = new g_2(3, String.class, "type", false, "type");
        public final static g_2 Media = new g_2(4, String.class, "media", false, "media");
        public final static g_2 Read = new g_2(5, boolean.class, "read", false, "read");
        /**
         * Stored in an INTEGER column as milliseconds since the epoch.
         */
        public final static g_2 SendAt = new g_2(6, Date.class, "sendAt", false, "sent_at");
        public final static g_2 TwilioRoomName = new g_2(7, String.class, "twilioRoomName", false, "twilio_room_name");
    }

    /**
     * These converters define the stored text of type and media. Rows already on disk must still
     * parse after either one changes.
     */
    private final MessageEntity.MessageTypeConverter messageTypeConverter = new MessageEntity.MessageTypeConverter();
    private final MessageEntity.JsonMediaConverter mediaConverter = new MessageEntity.JsonMediaConverter();

    public RoomMessageDao(l.a.a.i.a config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.a db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.d("CREATE TABLE " + constraint + "\"room_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"room_id\" INTEGER NOT NULL ," + // 1: roomId
                "\"message\" TEXT," + // 2: message
                "\"type\" TEXT NOT NULL ," + // 3: type
                "\"media\" TEXT," + // 4: media
                "\"read\" INTEGER NOT NULL ," + // 5: read
                "\"sent_at\" INTEGER," + // 6: sendAt
                "\"twilio_room_name\" TEXT);"); // 7: twilioRoomName
        // Add Indexes
        db.d("CREATE INDEX " + constraint + "IDX_room_messages_room_id_sent_at_read ON \"room_messages\"" +
                " (\"room_id\" ASC,\"sent_at\" ASC,\"read\" ASC);");
        // This index and the next are also created by migration steps 2 and 5 under the same
        // names. Keep the names equal, or fresh and upgraded databases will differ.
        db.d("CREATE INDEX " + constraint + "IDX_room_messages_read ON \"room_messages\"" +
                " (\"read\" ASC);");
        db.d("CREATE INDEX " + constraint + "IDX_room_messages_room_id_type ON \"room_messages\"" +
                " (\"room_id\" ASC,\"type\" ASC);");
    }

    @Override
    protected final void d(SQLiteStatement stmt, MessageEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // roomId is unboxed here, so a null roomId throws NullPointerException. This matches the
        // NOT NULL column.
        stmt.bindLong(2, entity.getRoomId());
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
        // type is not null-checked; name() on a null type throws, which matches the NOT NULL
        // column.
        stmt.bindString(4, messageTypeConverter.serialize(entity.getType()));
 
        RoomMessageDto.MediaDto media = entity.getMedia();
        if (media != null) {
            stmt.bindString(5, mediaConverter.serialize(media));
        }
        // Stored as 1 or 0. F reads any non-zero value as true.
        stmt.bindLong(6, entity.getRead() ? 1L: 0L);
 
        Date sendAt = entity.getSendAt();
        if (sendAt != null) {
            // For example, a Date one second after the epoch is stored as 1000.
            stmt.bindLong(7, sendAt.getTime());
        }
 
        String twilioRoomName = entity.getTwilioRoomName();
        if (twilioRoomName != null) {
            stmt.bindString(8, twilioRoomName);
        }
    }

    @Override
    protected final void e(org.greenrobot.greendao.database.c_2 stmt, MessageEntity entity) {
        stmt.d();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.b(1, id);
        }
        // Same bind order and null handling as d above; keep both in step.
        stmt.b(2, entity.getRoomId());
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.a(3, message);
        }
        stmt.a(4, messageTypeConverter.serialize(entity.getType()));
 
        RoomMessageDto.MediaDto media = entity.getMedia();
        if (media != null) {
            stmt.a(5, mediaConverter.serialize(media));
        }
        stmt.b(6, entity.getRead() ? 1L: 0L);
 
        Date sendAt = entity.getSendAt();
        if (sendAt != null) {
            stmt.b(7, sendAt.getTime());
        }
 
        String twilioRoomName = entity.getTwilioRoomName();
        if (twilioRoomName != null) {
            stmt.a(8, twilioRoomName);
        }
    }

    @Override
    public Long n(MessageEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean r(MessageEntity entity) {
        return entity.getId() != null;
    }

    @Override
    public MessageEntity F(Cursor cursor, int offset) {
        MessageEntity entity = new MessageEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // roomId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // message
            messageTypeConverter.deserialize(cursor.getString(offset + 3)), // type
            cursor.isNull(offset + 4) ? null : mediaConverter.deserialize(cursor.getString(offset + 4)), // media
            cursor.getShort(offset + 5) != 0, // read
            cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)), // sendAt
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // twilioRoomName
        );
        return entity;
    }
    
    @Override
    protected final Long N(MessageEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long G(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
    @Override
    protected final boolean w() {
        return true;
    }

}
