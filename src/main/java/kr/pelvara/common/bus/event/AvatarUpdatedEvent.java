/*
 * Immutable event carrying an avatar link, compared by value: two events with equal links, or with
 * both links null, are equal and hash alike.
 */
package kr.pelvara.common.bus.event;

import java.util.Objects;

public final class AvatarUpdatedEvent {
    private final String link;

    public AvatarUpdatedEvent(String link) {
        this.link = link;
    }

    public final String getLink() {
        return link;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof AvatarUpdatedEvent) {
                AvatarUpdatedEvent other = (AvatarUpdatedEvent) o;
                if (Objects.equals(link, other.link)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null link hashes to 0, matching equals, which treats two null links as equal.
        return link != null ? link.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AvatarUpdatedEvent(link=" + link + ")";
    }
}
