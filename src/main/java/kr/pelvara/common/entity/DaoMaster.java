/*
 * Ties both DAOs to one schema version: the constructor registers the two DAO classes so
 * newSession can pass their configs on to DaoSession, and OpenHelper builds every table when the
 * database file is new. OpenHelper defines only onCreate; MigrationOpenHelper adds the upgrade
 * steps.
 */
package kr.pelvara.common.entity;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 6): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * An existing database stored under a lower number goes through onUpgrade, so a schema change
     * that raises this needs a matching step in MigrationOpenHelper.
     */
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AutoGreetingMessageDao.createTable(db, ifNotExists);
        RoomMessageDao.createTable(db, ifNotExists);
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name){
            super(context, name, SCHEMA_VERSION);
        }

        /** Creates all tables for a new database. */
        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false means a table that already exists makes the CREATE fail instead of
            // being skipped.
            createAllTables(db, false);
        }
    }
    
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AutoGreetingMessageDao.class);
        registerDaoClass(RoomMessageDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
