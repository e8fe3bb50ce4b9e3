/*
 * Holds one chat message: its text, its kind, optional media, send time, status flags, timeout,
 * view time and room name, plus a quoted message kept outside the value fields. A message crosses
 * process boundaries through writeToParcel and MessageCreator, which read and write the same
 * fields in the same order. Sorting uses compareTo, which orders by send time and puts failed or
 * undated messages last. Companion.fromRoomMessage turns a RoomMessageDto into a Message and
 * attaches a MediaEntity for every kind other than text, call, typing, system and unknown.
 */
package kr.pelvara.common.chatting;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.room.RoomMessageDto;

public final class Message implements Comparable<Message>, Parcelable {
  /**
   * Single shared instance; callers reach fromRoomMessage through it.
   */
  public static final Companion companion = new Companion(null);

  private final String content;
  private final MessageType type;
  private MediaEntity mediaEntity;
  private Date sentAt;
  private boolean progress;
  private boolean read;
  private boolean error;
  private Long timeout;
  /**
   * Defaults to 0 through the masked constructor, while fromRoomMessage passes -1.
   */
  private long viewAt;
  private final String twilioRoomName;
  public static final Creator<Message> CREATOR = new MessageCreator();

  /**
   * Left out of equals, hashCode, toString and the parcel, so it is lost after a parcel round trip
   * and does not affect equality.
   */
  private Message quoted;

  public Message(final String content,
                 final MessageType type,
                 final MediaEntity media,
                 final Date sentAt,
                 final boolean progress,
                 final boolean read,
                 final boolean error,
                 final Long timeout,
                 final long viewAt,
                 final String twilioRoomName) {
    this.content = content;
    this.type = type;
    mediaEntity = media;
    this.sentAt = sentAt;
    this.progress = progress;
    this.read = read;
    this.error = error;
    this.timeout = timeout;
    this.viewAt = viewAt;
    this.twilioRoomName = twilioRoomName;
  }

  // Each set bit of the mask makes the matching argument take its default value.
  public /* synthetic */ Message(
      final String content,
      final MessageType type,
      final MediaEntity mediaEntity,
      final Date sentAt,
      final boolean progress,
      final boolean read,
      final boolean error,
      final Long timeout,
      final long viewAt,
      final String twilioRoomName,
      int mask,
      final DefaultConstructorMarker marker) {
    // Bit 2 is never tested, so type is always passed through as given. Example: fromRoomMessage
    // passes mask 68 = 4 | 64, so media becomes null and error becomes false whatever was passed
    // for them, and every other argument is kept.
    this(
        (mask & 1) != 0 ? null : content,
        type,
        (mask & 4) != 0 ? null : mediaEntity,
        (mask & 8) != 0 ? null : sentAt,
        (mask & 16) != 0 ? true : progress,
        (mask & 32) != 0 ? false : read,
        (mask & 64) != 0 ? false : error,
        (mask & 128) != 0 ? null : timeout,
        (mask & 256) != 0 ? 0L : viewAt,
        (mask & 512) != 0 ? null : twilioRoomName
    );
  }

  public final String getContent() {
    return content;
  }

  public final MessageType getType() {
    return type;
  }

  public final MediaEntity getMediaEntity() {
    return mediaEntity;
  }

  public final void setMediaEntity(final MediaEntity mediaEntity) {
    this.mediaEntity = mediaEntity;
  }

  public final Date getSentAt() {
    return sentAt;
  }

  public final void setSentAt(final Date sentAt) {
    this.sentAt = sentAt;
  }

  public final boolean isProgress() {
    return progress;
  }

  public final void setProgress(final boolean progress) {
    this.progress = progress;
  }

  public final boolean isRead() {
    return read;
  }

  public final void setRead(final boolean read) {
    this.read = read;
  }

  public final boolean isError() {
    return error;
  }

  public final void setError(final boolean error) {
    this.error = error;
  }

  public final Long getTimeout() {
    return timeout;
  }

  public final void setTimeout(final Long timeout) {
    this.timeout = timeout;
  }

  public final long getViewAt() {
    return viewAt;
  }

  public final void setViewAt(final long viewAt) {
    this.viewAt = viewAt;
  }

  public final String getTwilioRoomName() {
    return twilioRoomName;
  }

  /**
   * True only when progress and error are both false, so a message loaded through fromRoomMessage
   * (progress false, error false) counts as pending.
   */
  public final boolean isPending() {
    boolean pending;
    if (!progress && !error) {
      pending = true;
    } else {
      pending = false;
    }

    return pending;
  }

  public final Message getQuoted() {
    return quoted;
  }

  public final void setQuoted(final Message quoted) {
    this.quoted = quoted;
  }

  /**
   * Failed messages and messages without a send time rank after everything else, so they sink to
   * the end of a sorted list. Two such messages compare equal, so a stable sort keeps their order.
   * Only when both have a send time and neither failed are the dates compared.
   */
  @Override
  public int compareTo(final Message other) {
    int result;
    // Both sides are tested the same way, so a.compareTo(b) and b.compareTo(a) always have
    // opposite signs or are both 0.
    if ((error || sentAt == null) && (other.error || other.sentAt == null)) {
      result = 0;
    } else if (error) {
      result = 1;
    } else if (sentAt == null) {
      result = 1;
    } else if (other.error) {
      result = -1;
    } else if (other.sentAt == null) {
      result = -1;
    } else {
      // Reached only when both dates are non-null, so Date.compareTo cannot be handed null here.
      result = sentAt.compareTo(other.sentAt);
    }

    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof Message) {
      final Message message = (Message) o;
      // Compares the same ten fields that hashCode mixes, which keeps equal messages at equal hash
      // codes; quoted is not compared.
      return Objects.equals(content, message.content)
          && Objects.equals(type, message.type)
          && Objects.equals(mediaEntity, message.mediaEntity)
          && Objects.equals(sentAt, message.sentAt)
          && progress == message.progress
          && read == message.read
          && error == message.error
          && Objects.equals(timeout, message.timeout)
          && viewAt == message.viewAt
          && Objects.equals(twilioRoomName, message.twilioRoomName);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each field into the result with the multiplier 31, counting a null field as 0 and a
    // boolean as 1 or 0.
    int result = content != null ? content.hashCode() : 0;
    result = result * 31 + (type != null ? type.hashCode() : 0);
    result = result * 31 + (mediaEntity != null ? mediaEntity.hashCode() : 0);
    result = result * 31 + (sentAt != null ? sentAt.hashCode() : 0);
    result = result * 31 + (progress ? 1 : 0);
    result = result * 31 + (read ? 1 : 0);
    result = result * 31 + (error ? 1 : 0);
    result = result * 31 + (timeout != null ? timeout.hashCode() : 0);
    result = result * 31 + Long.hashCode(viewAt);
    result = result * 31 + (twilioRoomName != null ? twilioRoomName.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "Message(content=" + content + ", type=" + type + ", mediaEntity=" + mediaEntity + ", sentAt=" + sentAt
        + ", progress=" + progress + ", read=" + read + ", error=" + error + ", timeout=" + timeout
        + ", viewAt=" + viewAt + ", twilioRoomName=" + twilioRoomName + ")";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    // The write order here must match the read order in createFromParcel exactly. type.name()
    // throws NullPointerException when type is null.
    parcel.writeString(content);
    parcel.writeString(type.name());
    if (mediaEntity != null) {
      // A 1 or 0 presence flag comes before each nullable value (media, timeout), so the reader
      // knows whether the value follows.
      parcel.writeInt(1);
      mediaEntity.writeToParcel(parcel, 0);
    } else {
      parcel.writeInt(0);
    }

    // Date is written as a Serializable, so a null sentAt is written and read back as null.
    parcel.writeSerializable(sentAt);
    parcel.writeInt(progress ? 1 : 0);
    parcel.writeInt(read ? 1 : 0);
    parcel.writeInt(error ? 1 : 0);
    if (timeout != null) {
      parcel.writeInt(1);
      parcel.writeLong(timeout.longValue());
    } else {
      parcel.writeInt(0);
    }

    parcel.writeLong(viewAt);
    parcel.writeString(twilioRoomName);
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(final DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Room messages start with progress and error false, timeout 0 and viewAt -1. Mask 68 forces
     * media to null and error to false; the media is attached below when the kind calls for it.
     */
    public final Message fromRoomMessage(final RoomMessageDto roomMessage) {
      final Message message = new Message(
          roomMessage.getMessage(),
          roomMessage.getType(),
          null,
          roomMessage.getSendAt(),
          false,
          roomMessage.getRead(),
          false,
          0L,
          -1L,
          roomMessage.getTwilioRoomName(),
          68,
          null
      );
      // Nine of the eighteen kinds are excluded, so only the image, audio, video, image-timeout
      // and DISCONNECT kinds get a MediaEntity. For these kinds a null getMedia() or getSendAt()
      // throws NullPointerException.
      if ((roomMessage.getType() != MessageType.ME_TEXT)
          && (roomMessage.getType() != MessageType.OTHER_TEXT)
          && (roomMessage.getType() != MessageType.ME_FACE_TALK)
          && (roomMessage.getType() != MessageType.OTHER_FACE_TALK)
          && (roomMessage.getType() != MessageType.ME_VOICE_TALK)
          && (roomMessage.getType() != MessageType.OTHER_VOICE_TALK)
          && (roomMessage.getType() != MessageType.UNKNOWN)
          && (roomMessage.getType() != MessageType.TYPING)
          && (roomMessage.getType() != MessageType.SYSTEM)) {
        final RoomMessageDto.MediaDto media = roomMessage.getMedia();
        // Only the kind's name decides the media type. Example: ME_IMAGE_TIME_OUT contains "IMAGE"
        // and maps to IMAGE, while ME_AUDIO and DISCONNECT do not and map to VIDEO.
        final MediaEntity.MediaType mediaType = roomMessage.getType().name().contains("IMAGE")
            ? MediaEntity.MediaType.IMAGE
            : MediaEntity.MediaType.VIDEO;
        message.setMediaEntity(
            new MediaEntity(
                null,
                media.getPath(),
                media.getThumbPath(),
                null,
                roomMessage.getSendAt().getTime(),
                null,
                null,
                mediaType,
                media.getWidth(),
                media.getHeight(),
                105,
                null
            )
        );
      }

      return message;
    }
  }

  public static final class MessageCreator implements Creator<Message> {
    @Override
    public Message createFromParcel(final Parcel in) {
      // Arguments are evaluated left to right, so they consume the parcel in the order
      // writeToParcel wrote it. valueOf throws IllegalArgumentException for a name that no longer
      // exists in MessageType.
      return new Message(
          in.readString(),
          MessageType.valueOf(in.readString()),
          in.readInt() != 0 ? MediaEntity.CREATOR.createFromParcel(in) : null,
          (Date) in.readSerializable(),
          in.readInt() != 0,
          in.readInt() != 0,
          in.readInt() != 0,
          in.readInt() != 0 ? Long.valueOf(in.readLong()) : null,
          in.readLong(),
          in.readString()
      );
    }

    @Override
    public Message[] newArray(final int size) {
      return new Message[size];
    }
  }

  @Keep
  public static enum MessageType {
    ME_TEXT(true, false),
    ME_IMAGE(true, false),
    ME_AUDIO(true, false),
    ME_VIDEO(true, false),
    ME_IMAGE_TIME_OUT(true, false),
    ME_FACE_TALK(true, false),
    ME_VOICE_TALK(true, false),
    OTHER_TEXT(false, true),
    OTHER_IMAGE(false, true),
    OTHER_AUDIO(false, true),
    OTHER_VIDEO(false, true),
    OTHER_IMAGE_TIME_OUT(false, true),
    OTHER_FACE_TALK(false, true),
    OTHER_VOICE_TALK(false, true),
    /**
     * These last four kinds have both flags false, so they count neither as the user's messages
     * nor as the other party's.
     */
    SYSTEM(false, false),
    DISCONNECT(false, false),
    UNKNOWN(false, false),
    TYPING(false, false);

    private final boolean otherMessage;
    private final boolean myMessage;

    /**
     * Parameters are in (my, other) order, the reverse of the field declarations, and the
     * constants above follow the parameter order.
     */
    private MessageType(final boolean myMessage, final boolean otherMessage) {
      this.myMessage = myMessage;
      this.otherMessage = otherMessage;
    }

    public final boolean getMyMessage() {
      return myMessage;
    }

    public final boolean getOtherMessage() {
      return otherMessage;
    }
  }
}
