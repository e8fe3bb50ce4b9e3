/*
 * Immutable event carrying an int point value, compared and hashed by that value alone.
 */
package kr.pelvara.common.bus.event;

public final class PointChangeEvent {
    private final int point;

    public PointChangeEvent(int point) {
        this.point = point;
    }

    public final int getPoint() {
        return point;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof PointChangeEvent) {
                PointChangeEvent other = (PointChangeEvent) o;
                if (point == other.point) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The int itself is the hash, so equal points always hash alike; for example, a point of 5
        // hashes to 5.
        return point;
    }

    @Override
    public String toString() {
        return "PointChangeEvent(point=" + point + ")";
    }
}
