/*
 * Maps MessageEntity objects to the eight-column room_messages table for greenDAO's AbstractDao.
 * Saving converts each field into a column value: the enum type becomes its name, media becomes
 * JSON through the converters held by each DAO, read becomes 1 or 0, and sendAt becomes epoch
 * milliseconds; readEntity reverses each conversion. The table definition, the Properties
 * ordinals, the bind indexes and the cursor offsets all follow one column order, so a new column
 * means changing all four together with a step in MigrationOpenHelper.
 */
package kr.pelvara.common.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import kr.pelvara.common.room.RoomMessageDto;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "room_messages".
 */
public class RoomMessageDao extends AbstractDao<MessageEntity, Long> {

    public static final String TABLENAME = "room_messages";

    /**
     * Properties of entity MessageEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RoomId = new Property(1, Long.class, "roomId", false, "room_id");
        public final static Property Message = new Property(2, String.class, "message", false, "message");
        /**
         * Type and Media are declared as String because their columns hold the converted text, not
         * the enum or the object.
         */
        public final static Property Type = new Property(3, String.class, "type", false, "type");
        public final static Property Media = new Property(4, String.class, "media", false, "media");
        public final static Property Read = new Property(5, boolean.class, "read", false, "read");
        public final static Property SendAt = new Property(6, Date.class, "sendAt", false, "sent_at");
        public final static Property TwilioRoomName = new Property(7, String.class, "twilioRoomName", false, "twilio_room_name");
    }

    /**
     * These converters keep no per-entity state; the same pair serves saving and both readEntity
     * forms, which is what keeps the stored text round-tripping.
     */
    private final MessageEntity.MessageTypeConverter messageTypeConverter = new MessageEntity.MessageTypeConverter();
    private final MessageEntity.JsonMediaConverter mediaConverter = new MessageEntity.JsonMediaConverter();

    public RoomMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix also goes on the three CREATE INDEX statements, so with ifNotExists set
        // a rerun skips the table and the indexes alike.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"room_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"room_id\" INTEGER NOT NULL ," + // 1: roomId
                "\"message\" TEXT," + // 2: message
                "\"type\" TEXT NOT NULL ," + // 3: type
                "\"media\" TEXT," + // 4: media
                "\"read\" INTEGER NOT NULL ," + // 5: read
                "\"sent_at\" INTEGER," + // 6: sendAt
                "\"twilio_room_name\" TEXT);"); // 7: twilioRoomName
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_room_messages_room_id_sent_at_read ON \"room_messages\"" +
                " (\"room_id\" ASC,\"sent_at\" ASC,\"read\" ASC);");
        // Migration steps 2 and 5 create this index and the room_id_type one under the same names
        // for databases from before them.
        db.execSQL("CREATE INDEX " + constraint + "IDX_room_messages_read ON \"room_messages\"" +
                " (\"read\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_room_messages_room_id_type ON \"room_messages\"" +
                " (\"room_id\" ASC,\"type\" ASC);");
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // No null check here: roomId is unboxed, so a null roomId throws NullPointerException, in
        // line with its NOT NULL column.
        stmt.bindLong(2, entity.getRoomId());
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
        // Type is bound without a check as well; serialize calls name(), so the entity must carry
        // a type before saving.
        stmt.bindString(4, messageTypeConverter.serialize(entity.getType()));
 
        RoomMessageDto.MediaDto media = entity.getMedia();
        if (media != null) {
            // A null media is left unbound, stays NULL, and readEntity turns it back into null
            // rather than parsing it.
            stmt.bindString(5, mediaConverter.serialize(media));
        }
        // Stored as 1 or 0. readEntity reads any non-zero value as true.
        stmt.bindLong(6, entity.getRead() ? 1L: 0L);
 
        Date sendAt = entity.getSendAt();
        if (sendAt != null) {
            // Example: a Date 1000 ms after the epoch is stored as 1000, and readEntity rebuilds
            // it with new Date(1000).
            stmt.bindLong(7, sendAt.getTime());
        }
 
        String twilioRoomName = entity.getTwilioRoomName();
        if (twilioRoomName != null) {
            stmt.bindString(8, twilioRoomName);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Same bind order and null handling as the SQLiteStatement bindValues above; keep both in step.
        stmt.bindLong(2, entity.getRoomId());
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
        stmt.bindString(4, messageTypeConverter.serialize(entity.getType()));
 
        RoomMessageDto.MediaDto media = entity.getMedia();
        if (media != null) {
            stmt.bindString(5, mediaConverter.serialize(media));
        }
        stmt.bindLong(6, entity.getRead() ? 1L: 0L);
 
        Date sendAt = entity.getSendAt();
        if (sendAt != null) {
            stmt.bindLong(7, sendAt.getTime());
        }
 
        String twilioRoomName = entity.getTwilioRoomName();
        if (twilioRoomName != null) {
            stmt.bindString(8, twilioRoomName);
        }
    }

    @Override
    public Long getKey(MessageEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageEntity entity) {
        return entity.getId() != null;
    }

    @Override
    public MessageEntity readEntity(Cursor cursor, int offset) {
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
    public void readEntity(Cursor cursor, MessageEntity entity, int offset) {
        // Overwrites every field of an existing object, id included, at the same offsets as the
        // constructing form above, so keep the two readEntity methods in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRoomId(cursor.getLong(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(messageTypeConverter.deserialize(cursor.getString(offset + 3)));
        entity.setMedia(cursor.isNull(offset + 4) ? null : mediaConverter.deserialize(cursor.getString(offset + 4)));
        entity.setRead(cursor.getShort(offset + 5) != 0);
        entity.setSendAt(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setTwilioRoomName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }
    
    @Override
    protected final Long updateKeyAfterInsert(MessageEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
