/*
 * Immutable event carrying a boxed room id, compared by value and not by Long identity.
 */
package kr.pelvara.common.bus.event;

import java.util.Objects;

public final class RoomAllowEvent {
    private final Long roomId;

    public RoomAllowEvent(Long roomId) {
        this.roomId = roomId;
    }

    public final Long getRoomId() {
        return roomId;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof RoomAllowEvent) {
                RoomAllowEvent other = (RoomAllowEvent) o;
                // Objects.equals compares the Long values, so two separately boxed 200 ids are
                // equal, and two null ids are equal too.
                if (Objects.equals(roomId, other.roomId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return roomId != null ? roomId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "RoomAllowEvent(roomId=" + roomId + ")";
    }
}
