/*
 * Holds one chat message as stored in the room_messages table, together with the two converters
 * RoomMessageDao uses to turn the enum type and the media object into text columns.
 * getDisplayMessage picks the text to show from the type alone, in both sender directions, falling
 * back to the raw message.
 */
package kr.pelvara.common.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;
import kr.pelvara.common.room.RoomMessageDto;

public class MessageEntity {
    /**
     * A null id means the row is not stored yet; RoomMessageDao fills it with the row id after
     * insert.
     */
    private Long id;

    /**
     * roomId and type must be set before saving: RoomMessageDao binds roomId by unboxing and type
     * through name() with no null check, and both columns are NOT NULL.
     */
    private Long roomId;

    private String message;

    private Message.MessageType type;

    private RoomMessageDto.MediaDto media;

    /**
     * Primitive, so a new entity reads as unread until set; the DAO stores it in an integer
     * column.
     */
    private boolean read;

    /**
     * Saved as milliseconds since the epoch from Date.getTime; a null date stays NULL in the
     * table.
     */
    private Date sendAt;

    private String twilioRoomName;

    public MessageEntity(Long id, Long roomId, String message,
            Message.MessageType type, RoomMessageDto.MediaDto media, boolean read, Date sendAt,
            String twilioRoomName) {
        this.id = id;
        this.roomId = roomId;
        this.message = message;
        this.type = type;
        this.media = media;
        this.read = read;
        this.sendAt = sendAt;
        this.twilioRoomName = twilioRoomName;
    }

    public MessageEntity() {
    }

    // Media and call messages show a localized label instead of their text.
    public String getDisplayMessage() {
        // Both time-out image types get the image label too, and a null type matches no branch and
        // returns the raw message. Example: ME_AUDIO returns the string for
        // StringRes.audioMessage.
        if (this.type == Message.MessageType.OTHER_IMAGE || this.type == Message.MessageType.ME_IMAGE
                || this.type == Message.MessageType.ME_IMAGE_TIME_OUT || this.type == Message.MessageType.OTHER_IMAGE_TIME_OUT) {
            return ContextHolder.getString(StringRes.imageMessage);
        } else if (this.type == Message.MessageType.OTHER_AUDIO || this.type == Message.MessageType.ME_AUDIO) {
            return ContextHolder.getString(StringRes.audioMessage);
        } else if (this.type == Message.MessageType.OTHER_VIDEO || this.type == Message.MessageType.ME_VIDEO) {
            return ContextHolder.getString(StringRes.videoMessage);
        } else if (this.type == Message.MessageType.OTHER_FACE_TALK || this.type == Message.MessageType.ME_FACE_TALK) {
            return ContextHolder.getString(StringRes.faceTalkMessage);
        } else if (this.type == Message.MessageType.OTHER_VOICE_TALK || this.type == Message.MessageType.ME_VOICE_TALK) {
            return ContextHolder.getString(StringRes.voiceTalkMessage);
        } else {
            return this.message;
        }
    }

    public Long getId() {
        return this.id;
    }

    public RoomMessageDto.MediaDto getMedia() {
        return this.media;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean getRead() {
        return this.read;
    }

    public Long getRoomId() {
        return this.roomId;
    }

    public Date getSendAt() {
        return this.sendAt;
    }

    public String getTwilioRoomName() {
        return this.twilioRoomName;
    }

    public Message.MessageType getType() {
        return this.type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMedia(RoomMessageDto.MediaDto media) {
        this.media = media;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public void setSendAt(Date sendAt) {
        this.sendAt = sendAt;
    }

    public void setTwilioRoomName(String twilioRoomName) {
        this.twilioRoomName = twilioRoomName;
    }

    public void setType(Message.MessageType type) {
        this.type = type;
    }

    static class JsonMediaConverter {
        /**
         * One Gson instance with default settings is shared by every converter; media is saved as
         * its JSON text and read back into a MediaDto.
         */
        private static Gson gson = new GsonBuilder().create();

        public String serialize(RoomMessageDto.MediaDto media) {
            return gson.toJson(media);
        }

        public RoomMessageDto.MediaDto deserialize(String data) {
            return gson.fromJson(data, RoomMessageDto.MediaDto.class);
        }
    }

    static class MessageTypeConverter {
        public String serialize(Message.MessageType type) {
            // Stores the enum constant name, so renaming or removing a constant makes valueOf
            // throw IllegalArgumentException for rows saved under the old name; a null type throws
            // here as well.
            return type.name();
        }

        public Message.MessageType deserialize(String name) {
            return Message.MessageType.valueOf(name);
        }
    }
}
