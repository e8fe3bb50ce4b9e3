/*
 * Holds one image or video, identified by its file path, and carries it between screens as a
 * Parcelable. Width, height and a video's thumbnail are filled in lazily: the getters read the
 * file the first time they are asked and keep the result in mutable fields. compress stores a
 * second file, which getFile and getUri then return in place of the original. writeToParcel and
 * MediaEntityCreator use one shared field order, and the compressed file is not part of that
 * order.
 */
package kr.pelvara.common.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kr.pelvara.common.util.FileManager;

/**
 * An image or video of a message or of the device gallery. Width, height and, for a video, the
 * thumbnail are read from the file when they were not given. Sorts newest first.
 */
public final class MediaEntity implements Comparable<MediaEntity>, Parcelable {
  /**
   * Android reads this field by its name to rebuild entities from a Parcel.
   */
  public static final Creator<MediaEntity> CREATOR = new MediaEntityCreator();

  private final Long id;
  private final String path;
  /**
   * thumbPath, width and height are not final because the getters fill them in when they are null.
   */
  private String thumbPath;
  private final Long duration;
  private final Long date;
  private final String folderId;
  private final String folderName;
  private final MediaType type;
  private Integer width;
  private Integer height;
  /**
   * Set only by compress; while it is null, the original path is the file in use.
   */
  private File compressedFile;

  /**
   * A null thumbPath, width or height is allowed; the getters later try to read these from the
   * file.
   */
  public MediaEntity(final Long id,
                     final String path,
                     final String thumbPath,
                     final Long duration,
                     final Long date,
                     final String folderId,
                     final String folderName,
                     final MediaType type,
                     final Integer width,
                     final Integer height) {
    this.id = id;
    this.path = path;
    this.thumbPath = thumbPath;
    this.duration = duration;
    this.date = date;
    this.folderId = folderId;
    this.folderName = folderName;
    this.type = type;
    this.width = width;
    this.height = height;
  }

  // Each set bit of the mask makes the matching argument take its default value.
  public /* synthetic */ MediaEntity(
      final Long id,
      final String path,
      final String thumbPath,
      final Long duration,
      final Long date,
      final String folderId,
      final String folderName,
      final MediaType type,
      final Integer width,
      final Integer height,
      int mask,
      final DefaultConstructorMarker marker) {
    // Bit 2 is never tested, so path is always the one given. Example: mask 896 (128 + 256 + 512)
    // keeps the given id, dates and folders but makes the type VIDEO and the width and height
    // null.
    this(
        (mask & 1) != 0 ? null : id,
        path,
        (mask & 4) != 0 ? null : thumbPath,
        (mask & 8) != 0 ? null : duration,
        (mask & 16) != 0 ? null : date,
        (mask & 32) != 0 ? null : folderId,
        (mask & 64) != 0 ? null : folderName,
        (mask & 128) != 0 ? MediaType.VIDEO : type,
        (mask & 256) != 0 ? null : width,
        (mask & 512) != 0 ? null : height
    );
  }

  public final Long getId() {
    return id;
  }

  public final String getPath() {
    return path;
  }

  public final Long getDuration() {
    return duration;
  }

  public final Long getDate() {
    return date;
  }

  public final String getFolderId() {
    return folderId;
  }

  public final String getFolderName() {
    return folderName;
  }

  public final MediaType getType() {
    return type;
  }

  public final boolean isImage() {
    return type == MediaType.IMAGE;
  }

  public final boolean isVideo() {
    return type == MediaType.VIDEO;
  }

  public final boolean isGif() {
    // Decided by file extension only, ignoring case: "A.GIF" counts, but a GIF file without that
    // extension does not.
    return path != null && path.toLowerCase().endsWith(".gif");
  }

  /**
   * The compressed file once compress has run, the original before.
   */
  public final File getFile() {
    return compressedFile != null ? compressedFile : new File(path);
  }

  public final Uri getUri() {
    return Uri.fromFile(getFile());
  }

  public final boolean isCompressed() {
    return compressedFile != null;
  }

  /**
   * GIFs keep their file, since re-encoding would drop the animation.
   */
  public final void compress() {
    // Each call compresses again from the original path, never from an earlier compressed file,
    // and replaces any earlier result.
    compressedFile = isGif() ? new File(path) : FileManager.compressImage(new File(path));
  }

  /**
   * A video without a thumbnail gets one from its first frame, written to the cache once.
   */
  public final String getThumbPath() {
    // Runs only for a video whose file exists. Images and paths with no local file return the
    // thumbPath they were given, which may be null.
    if (thumbPath == null && isVideo() && new File(path).exists()) {
      Bitmap frame = null;
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(path);
        frame = retriever.getFrameAtTime(0);
      } catch (RuntimeException e) {
        // Not a readable video: it stays without a thumbnail.
      } finally {
        release(retriever);
      }
      // If no frame could be read, thumbPath stays null, so the next call tries to extract one
      // again.
      if (frame != null) {
        thumbPath = FileManager.saveBitmap(frame, FileManager.createImageFile("jpg"), 80).getPath();
      }
    }
    return thumbPath;
  }

  public final File getThumbFile() {
    final String thumb = getThumbPath();
    // Null when no thumbnail was given and none could be made.
    return thumb != null ? new File(thumb) : null;
  }

  public final Integer getWidth() {
    readSize();
    return width;
  }

  public final Integer getHeight() {
    readSize();
    return height;
  }

  // Reads the size of a local file when either side is missing; remote media keeps what it got.
  private void readSize() {
    // Example: width 640 with a null height on an existing file rereads both sides, so the 640 is
    // overwritten.
    if ((width != null && height != null) || path == null || !new File(path).exists()) {
      return;
    }
    if (isImage()) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      // inJustDecodeBounds makes decodeFile read only the header and allocate no bitmap; the sizes
      // come back in outWidth and outHeight.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      // A failed decode reports -1, which is stored as 0 so the size is never negative.
      width = Math.max(options.outWidth, 0);
      height = Math.max(options.outHeight, 0);
      return;
    }
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      // Absent metadata gives 0 through parse. A file that cannot be read, or a value that is not
      // a number, ends in the catch below, which sets both sides to 0.
      width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    } catch (RuntimeException e) {
      width = 0;
      height = 0;
    } finally {
      release(retriever);
    }
  }

  private static int parse(final String value) {
    // A value that is not a number throws NumberFormatException, which readSize's catch turns into
    // a 0 x 0 size.
    return value == null ? 0 : Integer.parseInt(value);
  }

  private static void release(final MediaMetadataRetriever retriever) {
    try {
      // Any exception from release is dropped, so it cannot replace the size or the frame already
      // read.
      retriever.release();
    } catch (Exception ignore) {
    }
  }

  /**
   * Newer media first; media without a date sorts last.
   */
  @Override
  public int compareTo(final MediaEntity other) {
    // Example: dates 200 and 100 give Long.compare(100, 200) < 0, so the entity dated 200 sorts
    // first. An undated entity counts as Long.MIN_VALUE.
    final long mine = date != null ? date : Long.MIN_VALUE;
    final long theirs = other.date != null ? other.date : Long.MIN_VALUE;
    return Long.compare(theirs, mine);
  }

  @Override
  public String toString() {
    // Leaves out duration, date, the folder fields and the compressed file.
    return "MediaEntity(id=" + id + ", path=" + path + ", thumbPath=" + thumbPath + ", type=" + type
        + ", width=" + width + ", height=" + height + ")";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    // The write order here must match MediaEntityCreator.createFromParcel.
    parcel.writeValue(id);
    parcel.writeString(path);
    parcel.writeString(thumbPath);
    // writeValue records null as well, so the Long and Integer fields come back as null when they
    // were null; writeString does the same for strings.
    parcel.writeValue(duration);
    parcel.writeValue(date);
    parcel.writeString(folderId);
    parcel.writeString(folderName);
    // The type is written by its name, so it has to be non-null here; valueOf restores the
    // constant from that name.
    parcel.writeString(type.name());
    parcel.writeValue(width);
    parcel.writeValue(height);
  }

  public static final class MediaEntityCreator implements Creator<MediaEntity> {
    @Override
    public MediaEntity createFromParcel(final Parcel in) {
      final ClassLoader loader = MediaEntity.class.getClassLoader();
      // Reads the fields in writeToParcel's order. A size already read from the file travels with
      // the entity, but the compressed file does not, so the copy starts uncompressed.
      return new MediaEntity(
          (Long) in.readValue(loader),
          in.readString(),
          in.readString(),
          (Long) in.readValue(loader),
          (Long) in.readValue(loader),
          in.readString(),
          in.readString(),
          MediaType.valueOf(in.readString()),
          (Integer) in.readValue(loader),
          (Integer) in.readValue(loader)
      );
    }

    @Override
    public MediaEntity[] newArray(final int size) {
      return new MediaEntity[size];
    }
  }

  /**
   * readSize treats every entity that is not IMAGE as a video.
   */
  public enum MediaType {
    IMAGE,
    VIDEO
  }
}
