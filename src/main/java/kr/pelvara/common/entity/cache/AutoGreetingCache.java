package kr.pelvara.common.entity.cache;

import java.util.List;

import kr.pelvara.common.entity.AutoGreetingMessageDao;
import kr.pelvara.common.entity.AutoGreetingMessage;
import kr.pelvara.common.entity.DaoSession;

/**
 * <pre>
 * 자동 인사 메시지 cache
 * </pre>
 */
public final class AutoGreetingCache {

    /**
     * Singleton holder, but the DAO field is static, so every caller shares whichever session was
     * attached last.
     */
    public static final AutoGreetingCache INSTANCE = new AutoGreetingCache();

    private static AutoGreetingMessageDao autoGreetingMessageDao;

    private AutoGreetingCache() {
    }

    /**
     * 자동 인삿말 삭제
     * 
     * @param messageId     메시지 ID
     */
    public void deleteMessage(long messageId) {
        // Fails with a NullPointerException if attachSession has not run yet, as do all other
        // methods here.
        autoGreetingMessageDao.deleteByKey(messageId);
    }

    /**
     * 자동 인삿말 추가
     * 
     * @param text          인삿말
     */
    public void addMessage(String text) {
        AutoGreetingMessage greetingMessage = new AutoGreetingMessage();
        greetingMessage.setMessage(text);
        autoGreetingMessageDao.insert(greetingMessage);
    }

    /**
     * 모든 인삿말
     * 
     * @return 인삿말 목록
     */
    public List<AutoGreetingMessage> getMessages() {
        // Messages come back ordered by Id, which is their insertion order.
        return autoGreetingMessageDao.queryBuilder() //
            .orderAsc(AutoGreetingMessageDao.Properties.Id) //
            .list();
    }

    /**
     * Application Cache에 daoSession 할당
     */
    public void attachSession(DaoSession daoSession) {
        // Must be called before any other method; DatabaseInitializer.initialize does this at
        // startup.
        autoGreetingMessageDao = daoSession.getAutoGreetingMessageDao();

    }
}
