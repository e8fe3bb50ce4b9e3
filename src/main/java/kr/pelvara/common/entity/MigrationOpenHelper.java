/*
 * Upgrades an existing database one version at a time: onUpgrade walks every version from
 * oldVersion + 1 up to newVersion, and applyMigrationStep runs the single SQL statement for that
 * step. For example, going from 1 to 6 runs steps 2, 3, 5 and 6 in that order, with 4 skipped
 * because it has no case.
 */
package kr.pelvara.common.entity;

import android.content.Context;

public class MigrationOpenHelper extends DaoMaster.OpenHelper {

    public MigrationOpenHelper(Context context, String name) {
        super(context, name);
    }

    // Applies the schema change that leads to the given version; versions without a change are skipped.
    private void applyMigrationStep(org.greenrobot.greendao.database.Database db, int targetVersion) {
        String sql;
        switch (targetVersion) {
            case 2:
                sql = "CREATE INDEX IDX_room_messages_read ON \"room_messages\" (\"read\" ASC);";
                break;
            case 3:
                sql = "ALTER TABLE \"room_messages\" ADD COLUMN \"twilio_room_name\" TEXT NULL";
                break;
            case 5:
                sql = "CREATE INDEX IDX_room_messages_room_id_type ON \"room_messages\" (\"room_id\" ASC,\"type\" ASC);";
                break;
            case 6:
                // IF NOT EXISTS matches createTable with ifNotExists set, so this step does not
                // fail if the table is already there.
                sql = "CREATE TABLE IF NOT EXISTS \"auto_greeting_messages\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"message\" TEXT);";
                break;
            default:
                return;
        }
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        int targetVersion = oldVersion + 1;
        while (targetVersion <= newVersion){
            applyMigrationStep(db, targetVersion);
            targetVersion++;
        }
    }
}
