/*
 * Holds one DAO per entity for a session, each built from its own clone of the master's config so
 * the identity scope set here belongs to this session alone. The DAOs are created only after
 * initIdentityScope, since each reads its scope from the config it is given. registerDao links
 * entity classes to their DAOs, with MessageEntity handled by RoomMessageDao.
 */
package kr.pelvara.common.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig autoGreetingMessageDaoConfig;
    private final DaoConfig roomMessageDaoConfig;

    private final AutoGreetingMessageDao autoGreetingMessageDao;
    private final RoomMessageDao roomMessageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the identity caches of different sessions apart; get returns null and this
        // line throws if DaoMaster did not register the class.
        autoGreetingMessageDaoConfig = daoConfigMap.get(AutoGreetingMessageDao.class).clone();
        autoGreetingMessageDaoConfig.initIdentityScope(type);

        roomMessageDaoConfig = daoConfigMap.get(RoomMessageDao.class).clone();
        roomMessageDaoConfig.initIdentityScope(type);

        autoGreetingMessageDao = new AutoGreetingMessageDao(autoGreetingMessageDaoConfig, this);
        roomMessageDao = new RoomMessageDao(roomMessageDaoConfig, this);

        registerDao(AutoGreetingMessage.class, autoGreetingMessageDao);
        registerDao(MessageEntity.class, roomMessageDao);
    }
    
    public AutoGreetingMessageDao getAutoGreetingMessageDao() {
        return autoGreetingMessageDao;
    }

    public RoomMessageDao getRoomMessageDao() {
        return roomMessageDao;
    }

}
