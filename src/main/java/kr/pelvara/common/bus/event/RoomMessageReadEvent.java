/*
 * Immutable event carrying one flag for unread messages, compared and hashed by that flag.
 */
package kr.pelvara.common.bus.event;

public final class RoomMessageReadEvent {
    private final boolean hasUnReadMessage;

    public RoomMessageReadEvent(boolean hasUnReadMessage) {
        this.hasUnReadMessage = hasUnReadMessage;
    }

    public final boolean getHasUnReadMessage() {
        return hasUnReadMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof RoomMessageReadEvent) {
                RoomMessageReadEvent other = (RoomMessageReadEvent) o;
                if (hasUnReadMessage == other.hasUnReadMessage) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // true hashes to 1 and false to 0, so there are two hash values, and equal events always
        // share one.
        return hasUnReadMessage ? 1 : 0;
    }

    @Override
    public String toString() {
        return "RoomMessageReadEvent(hasUnReadMessage=" + hasUnReadMessage + ")";
    }
}
