/*
 * Opens the database through MigrationOpenHelper, builds one DaoSession and hands it to
 * RoomMessageCache and AutoGreetingCache, whose DAO fields stay unset until then. initialize must
 * run before either cache is used; calling it again swaps in a new session.
 */
package kr.pelvara.common.entity.cache;

import android.content.Context;

import kr.pelvara.common.common.ContextHolder;
import kr.pelvara.common.entity.DaoMaster;
import kr.pelvara.common.entity.DaoSession;
import kr.pelvara.common.entity.MigrationOpenHelper;
import kr.pelvara.common.StringRes;

/**
 * DB를 열고 각 cache에 daoSession 할당
 */
public final class DatabaseInitializer {

    public static final DatabaseInitializer INSTANCE = new DatabaseInitializer();

    /**
     * Resolved once, when this class is first loaded.
     */
    private static final String databaseName = ContextHolder.getString(StringRes.database_name);

    private static DaoSession daoSession;

    private DatabaseInitializer() {
    }

    public void initialize(Context context) {
        final MigrationOpenHelper dbHelper = new MigrationOpenHelper(context, databaseName);
        final DaoMaster daoMaster = new DaoMaster(dbHelper.getWritableDb());
        daoSession = daoMaster.newSession();

        RoomMessageCache.INSTANCE.attachSession(daoSession);
        AutoGreetingCache.INSTANCE.attachSession(daoSession);
    }

}
