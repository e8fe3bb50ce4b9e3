/*
 * Immutable generic pair with value equality over both sides, created directly or through
 * Companion.of.
 */
package kr.pelvara.common.util;

import java.util.Objects;

public final class LeftRightPair<L, R> {
    public static final Companion Companion = new Companion();
    private final L left;
    private final R right;

    public LeftRightPair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public final L getLeft() {
        return left;
    }

    public final R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LeftRightPair) {
                LeftRightPair other = (LeftRightPair) o;
                // Type arguments are erased at run time, so any two pairs holding equal values are
                // equal whatever their declared types.
                if (Objects.equals(left, other.left) && Objects.equals(right, other.right)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the sides as left*31 + right with null as 0; for example, hashes 2 and 3 give
        // 2*31+3 = 65, so swapping the sides usually changes the hash.
        int result = (left != null ? left.hashCode() : 0) * 31;
        return result + (right != null ? right.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Pair(left=" + left + ", right=" + right + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Lets the compiler infer both type arguments from the values given.
         */
        public final <L, R> LeftRightPair<L, R> of(L left, R right) {
            return new LeftRightPair<>(left, right);
        }
    }
}
