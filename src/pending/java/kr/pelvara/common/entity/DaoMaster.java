package kr.pelvara.common.entity;

import android.content.Context;
import android.util.Log;

/**
 * Master of DAO (schema version 6): knows all DAOs.
 */
public class DaoMaster extends l.a.a.b {
    /**
     * Must rise with every schema change, together with a matching case in
     * MigrationOpenHelper.applyMigrationStep.
     */
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.a db, boolean ifNotExists) {
        // A new DAO needs a call here, a registration in the constructor and a config lookup in
        // DaoSession.
        AutoGreetingMessageDao.createTable(db, ifNotExists);
        RoomMessageDao.createTable(db, ifNotExists);
    }
    
    public static abstract class OpenHelper extends org.greenrobot.greendao.database.b {
        public OpenHelper(Context context, String name){
            super(context, name, SCHEMA_VERSION);
        }

        /** Creates all tables for a new database. */
        @Override
        public void b(org.greenrobot.greendao.database.a db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false, so a table that already exists makes this fail instead of
            // being kept.
            createAllTables(db, false);
        }
    }
    
    public DaoMaster(org.greenrobot.greendao.database.a db) {
        super(db, SCHEMA_VERSION);
        a(AutoGreetingMessageDao.class);
        a(RoomMessageDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(a, l.a.a.h.d_2.Session, b_3);
    }
    
}
