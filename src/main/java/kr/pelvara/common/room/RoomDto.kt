/*
 * Describes one chat room from this user's side and gives the display order of rooms. Rooms with
 * allow set come first, then the rest with master cleared, then those with master set; each group
 * is sorted newest message first. Equality uses roomId alone. writeToParcel and ParcelCreator must
 * write and read the same fields in the same order.
 */
package kr.pelvara.common.room

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kr.pelvara.common.Gender
import kr.pelvara.common.chatting.Message
import java.util.Date

@Keep
data class RoomDto(
  val roomId: Long,
  val userId: Long,
  val gender: Gender,
  val nickname: String,
  val otherFcmToken: String?,
  val otherClientType: String,
  val master: Boolean,
  var allow: Boolean,
  val created: Date,
  var lastMessage: String? = null,
  var lastMessageRead: Boolean = false,
  var lastMessageReceivedAt: Date? = null,
  var type: Message.MessageType? = null,
  val avatarLink: String? = null
) : Comparable<RoomDto>, Parcelable {

  /**
   * Each branch compares the other room's time to this one's, which sorts newest first: a room at
   * 10:00 comes before one at 9:00.
   */
  override fun compareTo(other: RoomDto) =
    when {
      // A room with no message yet (a null time) counts as older than any with one.
      allow && other.allow   -> compareValues(other.lastMessageReceivedAt, lastMessageReceivedAt)
      allow && !other.allow  -> -1
      !allow && other.allow  -> 1
      master && other.master -> compareValues(other.lastMessageReceivedAt, lastMessageReceivedAt)
      // Among rooms without allow, a master room sorts after a non-master one.
      master                 -> 1
      other.master           -> -1
      else                   ->
        compareValues(other.lastMessageReceivedAt, this.lastMessageReceivedAt)
    }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Checks for the exact class, so null or any other type is unequal.
    if (other?.javaClass != RoomDto::class.java) return false
    other as RoomDto

    // Two copies with different lastMessage values are still equal; hashCode uses the same key.
    return roomId == other.roomId
  }

  override fun hashCode(): Int {
    return roomId.hashCode()
  }

  fun isAvailable(): Boolean {
    return this.allow
  }

  fun isWaitingMyAcceptance(): Boolean {
    return if (this.allow) false else this.master
  }

  fun isAcceptanceRequesting(): Boolean {
    // For any room, exactly one of isAvailable, isWaitingMyAcceptance and isAcceptanceRequesting
    // is true.
    return !this.allow && !this.master
  }

  override fun describeContents() = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeLong(roomId)
    parcel.writeLong(userId)
    // Gender is stored by its name and read back with valueOf, which throws for a name Gender
    // doesn't have.
    parcel.writeString(gender.name)
    parcel.writeString(nickname)
    parcel.writeString(otherFcmToken)
    parcel.writeString(otherClientType)
    // Booleans are written as 1 or 0 and read back as a test for nonzero.
    parcel.writeInt(if (master) 1 else 0)
    parcel.writeInt(if (allow) 1 else 0)
    parcel.writeSerializable(created)
    parcel.writeString(lastMessage)
    parcel.writeInt(if (lastMessageRead) 1 else 0)
    parcel.writeSerializable(lastMessageReceivedAt)
    // A marker int comes before the name, so a null type uses only that one int and the reader
    // reads no name.
    if (type == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      parcel.writeString(type!!.name)
    }
    parcel.writeString(avatarLink)
  }

  class ParcelCreator : Parcelable.Creator<RoomDto> {
    override fun createFromParcel(parcel: Parcel): RoomDto {
      // The arguments are read in the order writeToParcel wrote them. A mismatch on either side
      // misreads every later field.
      return RoomDto(
        parcel.readLong(),
        parcel.readLong(),
        Gender.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readSerializable() as Date,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readSerializable() as Date?,
        if (parcel.readInt() != 0) Message.MessageType.valueOf(parcel.readString()!!) else null,
        parcel.readString()
      )
    }

    override fun newArray(size: Int): Array<RoomDto?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<RoomDto> = ParcelCreator()
  }
}
