package kr.pelvara.common.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import l.a.a.g_2;

/**
 * DAO for table "auto_greeting_messages".
 */
public class AutoGreetingMessageDao extends l.a.a.a<AutoGreetingMessage, Long> {

    public static final String TABLENAME = "auto_greeting_messages";

    /**
     * Properties of entity AutoGreetingMessage.
     */
    public static class Properties {
        /**
         * The first argument is the column position, which is the bind index minus one and the
         * cursor offset.
         */
        public final static g_2 Id = new g_2(0, Long.class, "id", true, "_id");
        public final static g_2 Message = new g_2(1, String.class, "message", false, "message");
    }


    public AutoGreetingMessageDao(l.a.a.i.a config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.a db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.d("CREATE TABLE " + constraint + "\"auto_greeting_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"message\" TEXT);"); // 1: message
    }

    @Override
    protected final void d(SQLiteStatement stmt, AutoGreetingMessage entity) {
        // Null fields below are skipped instead of bound, so bindings from any earlier use of the
        // statement are cleared first. Otherwise a null field would keep the previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so the AUTOINCREMENT key assigns one.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }
    }

    @Override
    protected final void e(org.greenrobot.greendao.database.c_2 stmt, AutoGreetingMessage entity) {
        // Uses the same bind indexes and null skipping as d above, so change both together.
        stmt.d();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.b(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.a(2, message);
        }
    }

    @Override
    public Long n(AutoGreetingMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean r(AutoGreetingMessage entity) {
        return entity.getId() != null;
    }

    @Override
    public AutoGreetingMessage F(Cursor cursor, int offset) {
        AutoGreetingMessage entity = new AutoGreetingMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // message
        );
        return entity;
    }
    
    @Override
    protected final Long N(AutoGreetingMessage entity, long rowId) {
        // Writes rowId back so that the entity's id matches its row.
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
