/*
 * Immutable holder for one page of results: the item list plus the last and hasMore flags, with
 * value-based equals, hashCode and toString over all three.
 */
package kr.pelvara.common.http;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Page<T> {
   private final List<T> content;
   private final boolean last;
   private final boolean hasMore;

   public Page(List<? extends T> content, boolean last, boolean hasMore) {
      // The list is stored as passed, so the cast only widens its element type for reading.
      this.content = (List<T>) content;
      this.last = last;
      this.hasMore = hasMore;
   }

   public final List<T> getContent() {
      return this.content;
   }

   public final boolean getHasMore() {
      return this.hasMore;
   }

   @Override
   public String toString() {
      return "Page(content=" + this.content + ", last=" + this.last + ", hasMore=" + this.hasMore + ")";
   }

   @Override
   public int hashCode() {
      // Combines the three fields in order. With content hash h, last true and hasMore false, the
      // result is (h*31+1)*31.
      int result = (this.content != null ? this.content.hashCode() : 0) * 31;
      result = (result + (this.last ? 1 : 0)) * 31;
      return result + (this.hasMore ? 1 : 0);
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof Page) {
            Page<?> page = (Page<?>) other;
            // Intrinsics.areEqual treats two null content lists as equal.
            if (Intrinsics.areEqual(this.content, page.content) && this.last == page.last && this.hasMore == page.hasMore) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }
}
