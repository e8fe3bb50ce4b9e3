/*
 * Maps AutoGreetingMessage objects to rows of a two-column SQLite table for greenDAO's
 * AbstractDao, which calls these hooks when it saves or loads. Saving binds the id and message at
 * statement indexes 1 and 2, leaving nulls unbound so they stay SQL NULL. Loading reads the same
 * two columns from a cursor offset. The table definition, the Properties ordinals, the bind
 * indexes and the cursor offsets all share one column order.
 */
package kr.pelvara.common.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "auto_greeting_messages".
 */
public class AutoGreetingMessageDao extends AbstractDao<AutoGreetingMessage, Long> {

    public static final String TABLENAME = "auto_greeting_messages";

    /**
     * Properties of entity AutoGreetingMessage.
     */
    public static class Properties {
        /**
         * Ordinals 0 and 1 match the positions readEntity reads at offset + 0 and offset + 1, and
         * the last argument is the column name used in SQL.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Message = new Property(1, String.class, "message", false, "message");
    }


    public AutoGreetingMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals and bind indexes; an unbound id
        // stays NULL on insert, so SQLite assigns the row id that updateKeyAfterInsert later
        // receives.
        db.execSQL("CREATE TABLE " + constraint + "\"auto_greeting_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"message\" TEXT);"); // 1: message
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AutoGreetingMessage entity) {
        // Clearing first matters because a statement can be reused: a null field is skipped rather
        // than bound, so without the clear it would keep the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AutoGreetingMessage entity) {
        // Uses the same bind indexes and null skipping as the SQLiteStatement bindValues above, so change both together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }
    }

    @Override
    public Long getKey(AutoGreetingMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AutoGreetingMessage entity) {
        return entity.getId() != null;
    }

    @Override
    public AutoGreetingMessage readEntity(Cursor cursor, int offset) {
        AutoGreetingMessage entity = new AutoGreetingMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // message
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AutoGreetingMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }
    
    @Override
    protected final Long updateKeyAfterInsert(AutoGreetingMessage entity, long rowId) {
        // The row id SQLite assigned is copied back into the entity, so getKey and hasKey now see
        // it and a later save of the same object can address that row.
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
