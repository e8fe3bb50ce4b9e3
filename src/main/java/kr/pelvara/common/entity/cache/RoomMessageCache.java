package kr.pelvara.common.entity.cache;

import static kr.pelvara.common.chatting.Message.MessageType.ME_AUDIO;
import static kr.pelvara.common.chatting.Message.MessageType.ME_IMAGE;
import static kr.pelvara.common.chatting.Message.MessageType.ME_IMAGE_TIME_OUT;
import static kr.pelvara.common.chatting.Message.MessageType.ME_TEXT;
import static kr.pelvara.common.chatting.Message.MessageType.ME_VIDEO;
import static kr.pelvara.common.chatting.Message.MessageType.SYSTEM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kotlin.collections.CollectionsKt;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.entity.DaoSession;
import kr.pelvara.common.entity.MessageEntity;
import kr.pelvara.common.entity.RoomMessageDao;
import kr.pelvara.common.entity.RoomMessageDao.Properties;
import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto;
import kr.pelvara.common.fcm.dto.FaceTalkMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto;
import kr.pelvara.common.fcm.dto.ReadMessageFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto;
import kr.pelvara.common.fcm.dto.VoiceTalkMessageFcmDto;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.room.RoomMessageDto;

/**
 * <pre>
 * 채팅 메시지 Cache
 * </pre>
 */
public final class RoomMessageCache {

    public static final RoomMessageCache INSTANCE = new RoomMessageCache();

    private static RoomMessageDao roomMessageDao;

    private RoomMessageCache() {
    }

    /**
     * 채팅 메시지를 로컬에 저장
     * 
     * @param chatMessage   채팅 메시지
     */
    public void saveMessage(Message chatMessage) {
        // Messages sent by this user are stored under the push ID from SessionInfo, which serves
        // as the room key.
        insertMessage(SessionInfo.getPushId(), chatMessage);
    }

    public void handleFcmMessage(final AbstractFcmDto fcmMessageDto) {
        // Pushes without a room cannot be stored or matched to a room, so they are dropped.
        if (fcmMessageDto == null || fcmMessageDto.getRoomId() == null) {
            return;
        }

        // A read receipt marks earlier messages as read and stores nothing new; any type not
        // listed here is ignored.
        if (fcmMessageDto instanceof ReadMessageFcmDto) {
            markAsRead(fcmMessageDto.getRoomId(), new Date());
        } else if (fcmMessageDto instanceof TextMessageFcmDto //
            || fcmMessageDto instanceof VideoMessageFcmDto //
            || fcmMessageDto instanceof AudioMessageFcmDto //
            || fcmMessageDto instanceof ImageTimeoutMessageFcmDto //
            || fcmMessageDto instanceof FaceTalkMessageFcmDto //
            || fcmMessageDto instanceof VoiceTalkMessageFcmDto //
            || fcmMessageDto instanceof ImageMessageFcmDto) {
            insertMessage(fcmMessageDto.getRoomId(), fcmMessageDto.getChatMessage());
        }
    }

    /**
     * 읽음 처리
     * 
     * @param roomId        방 번호
     * @param pushDate      푸시 발송 시간
     */
    private void markAsRead(Long roomId, Date pushDate) {
        if (roomId == null) {
            return;
        }

        // Only this user's own unread messages (audio, image, image timeout, video, text) sent
        // before pushDate are picked; system and received messages stay as they are.
        final List<MessageEntity> messages = roomMessageDao.queryBuilder() //
            .where(Properties.RoomId.eq(roomId), //
                Properties.SendAt.le(pushDate), //
                Properties.Read.eq(false), //
                Properties.Type.in(ME_AUDIO, ME_IMAGE, ME_IMAGE_TIME_OUT, ME_VIDEO, ME_TEXT)) //
            .list();

        for (MessageEntity message : messages) {
            message.setRead(true);
        }
        // All marked rows are written back in one batch call.
        roomMessageDao.updateInTx(messages);
    }

    /**
     * 메시지 저장
     * 
     * @param roomId        방 ID
     * @param chatMessage   채팅 메시지
     */
    public void insertMessage(Long roomId, Message chatMessage) {
        // A null roomId means nothing is saved; chatMessage itself must not be null.
        if (roomId == null) {
            return;
        }

        final MessageEntity entity = new MessageEntity();
        entity.setRoomId(roomId);
        entity.setMessage(chatMessage.getContent());
        entity.setType(chatMessage.getType());
        entity.setTwilioRoomName(chatMessage.getTwilioRoomName());
        final MediaEntity media = chatMessage.getMediaEntity();
        if (media != null) {
            // A thumbnail path is kept only for video; images store just the path and size.
            entity.setMedia(new RoomMessageDto.MediaDto( //
                media.getPath(), //
                media.isVideo() ? media.getThumbPath() : null, //
                media.getWidth(), //
                media.getHeight()));
        }
        // New rows always start unread; only markAsRead sets them to read.
        entity.setRead(false);
        entity.setSendAt(chatMessage.getSentAt());

        roomMessageDao.save(entity);
    }

    /**
     * 방의 메시지 삭제
     * 
     * @param roomId        방 번호
     */
    public void deleteRoomMessages(Long roomId) {
        // Loads the matching rows first, then deletes them as a list.
        final List<MessageEntity> messages = roomMessageDao.queryBuilder() //
            .where(Properties.RoomId.eq(roomId)) //
            .list();
        roomMessageDao.deleteInTx(messages);
    }

    /**
     * 주어진 방들에 없는 방의 메시지를 백그라운드에서 삭제
     * 
     * @param roomIds       남아 있는 방 목록
     * @return 메시지가 있던, 목록에 없는 방의 수
     */
    public int deleteMessagesOfOtherRooms(List<Long> roomIds) {
        // An empty list returns early, so the reduce below always has at least one group.
        if (roomIds.isEmpty()) {
            return 0;
        }

        // 방 ID를 150개씩 나눠 조회
        List<List<MessageEntity>> messageGroups = new ArrayList<>();
        // Queries at most 150 room IDs at a time. For example, 320 IDs run as 3 queries of 150,
        // 150 and 20.
        for (List<Long> roomIdRange : CollectionsKt.chunked(roomIds, 150)) {
            messageGroups.add(roomMessageDao.queryBuilder() //
                .where(Properties.RoomId.notIn(roomIdRange)) //
                .list());
        }

        // 메시지 그룹 병합
        List<MessageEntity> messages = messageGroups.stream().reduce((messageGroup, otherGroup) -> {
            messageGroup.addAll(otherGroup);
            return messageGroup;
        }).orElseThrow(() -> new UnsupportedOperationException("Empty collection can't be reduced."));
        // Each query leaves out only its own range of IDs, so rows of rooms listed in another range
        // are dropped here.
        messages.removeIf(message -> roomIds.contains(message.getRoomId()));

        // 방 그룹
        Map<Long, List<MessageEntity>> messageRoomGroups = messages //
            .stream() //
            .collect(Collectors.groupingBy(message -> message.getRoomId()));

        // 별도 스레드에서 삭제
        if (!messages.isEmpty()) {
            // The rows are deleted on a new thread, so they may still exist when this method
            // returns.
            new Thread(() -> roomMessageDao.deleteInTx(messages)).start();
        }

        // Counts only rooms outside roomIds that had at least one message. For example, IDs {1,2,3}
        // with messages in rooms 2 and 4 give 1.
        return messageRoomGroups.keySet().size();
    }

    /**
     * 방의 최근 메시지
     * 
     * @param roomId        방 번호
     * @return 메시지
     */
    public MessageEntity getLastMessage(Long roomId) {
        // Sorted by SendAt descending, limited to 1, and returns null when the room has no
        // messages.
        return roomMessageDao.queryBuilder() //
            .where(Properties.RoomId.eq(roomId)) //
            .orderDesc(Properties.SendAt) //
            .limit(1) //
            .unique();
    }

    /**
     * 방의 시스템 메시지
     * 
     * @param roomId    방 번호
     * @return 시스템 메시지
     */
    public MessageEntity getLastSystemMessage(Long roomId) {
        // No ordering is applied, so when a room has several system messages, which one is
        // returned is not fixed.
        return roomMessageDao.queryBuilder() //
            .where(Properties.RoomId.eq(roomId), //
                Properties.Type.eq(SYSTEM)) //
            .limit(1) //
            .unique();
    }

    /**
     * Application Cache에 daoSession 할당
     */
    public void attachSession(DaoSession daoSession) {
        roomMessageDao = daoSession.getRoomMessageDao();
    }

    /**
     * 현재 방에 최신 메시지 로드
     * 
     * @param roomId    방 번호
     * @param limit     로드할 갯수
     * @return 채팅 메시지
     */
    public List<MessageEntity> getRecentMessages(Long roomId, int limit) {
        // A null roomId returns an immutable empty list.
        return roomId == null 
            ? Collections.<MessageEntity>emptyList() 
            : roomMessageDao.queryBuilder() //
                .where(Properties.RoomId.eq(roomId)) //
                .orderDesc(Properties.SendAt) //
                .limit(limit) //
                .list();
    }

    /**
     * 기준 메시지 ID 조건으로 메시지 로드
     * 
     * @param roomId    방 ID
     * @param messageId 기준 메시지 ID
     * @param limit     로드할 메시지 갯수
     * @return 메시지 목록
     */
    public List<MessageEntity> getMessagesAfter(Long roomId, Long messageId, int limit) {
        return roomId != null && messageId != null 
            ? roomMessageDao.queryBuilder() //
            .where(Properties.RoomId.eq(roomId), RoomMessageDao.Properties.Id.lt(messageId)) //
            .orderDesc(Properties.SendAt) //
            .limit(limit) //
            .list()
            : Collections.<MessageEntity>emptyList();
    }

    /**
     * 메시지 업데이트
     * 
     * @param messageEntity 메시지
     */
    public void updateMessage(MessageEntity messageEntity) {
        roomMessageDao.save(messageEntity);
    }
}
