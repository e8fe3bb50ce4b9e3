package kr.pelvara.common.entity;

import java.util.Map;

public class DaoSession extends l.a.a.c_2 {

    private final l.a.a.i.a autoGreetingMessageDaoConfig;
    private final l.a.a.i.a roomMessageDaoConfig;

    private final AutoGreetingMessageDao autoGreetingMessageDao;
    private final RoomMessageDao roomMessageDao;

    public DaoSession(org.greenrobot.greendao.database.a db, l.a.a.h.d_2 type, Map<Class<? extends l.a.a.a<?, ?>>,
            l.a.a.i.a> daoConfigMap) {
        super(db);

        // get returns null for a DAO class not registered in DaoMaster, and clone then throws
        // NullPointerException. The type is applied to this session's clone, not to the shared map
        // entry.
        autoGreetingMessageDaoConfig = daoConfigMap.get(AutoGreetingMessageDao.class).clone();
        autoGreetingMessageDaoConfig.d(type);

        roomMessageDaoConfig = daoConfigMap.get(RoomMessageDao.class).clone();
        roomMessageDaoConfig.d(type);

        autoGreetingMessageDao = new AutoGreetingMessageDao(autoGreetingMessageDaoConfig, this);
        roomMessageDao = new RoomMessageDao(roomMessageDaoConfig, this);

        a(AutoGreetingMessage.class, autoGreetingMessageDao);
        a(MessageEntity.class, roomMessageDao);
    }
    
    public AutoGreetingMessageDao getAutoGreetingMessageDao() {
        return autoGreetingMessageDao;
    }

    public RoomMessageDao getRoomMessageDao() {
        return roomMessageDao;
    }

}
