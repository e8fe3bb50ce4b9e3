/*
 * Gathers every image and video that the device media store lists on external storage into one
 * list of MediaEntity objects. loadMedia queries both tables up front and turns each row into an
 * entity, keeping only rows that have a folder id and name. It then sorts the list and drops
 * entries whose file is gone. All of this runs on the calling thread before the Single is built,
 * so the returned Single only hands over the finished list.
 */
package kr.pelvara.common.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import io.reactivex.rxjava3.core.Single;
import kotlin.collections.CollectionsKt;
import kr.pelvara.common.common.ContextHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles images and videos from cursor.
 */
public final class MediaRepository {

    public static final MediaRepository INSTANCE = new MediaRepository();
    private MediaRepository() { }

    /**
     * Columns read for images; loadMedia looks each one up by name, so their order here does not
     * matter.
     */
    private static final String[] IMAGE_PROJECTION = new String[]{
        Images.Media._ID,
        Images.Media.DATA,
        Images.Media.DATE_ADDED,
        Images.Media.BUCKET_ID,
        Images.Media.BUCKET_DISPLAY_NAME,
        Images.Media.WIDTH,
        Images.Media.HEIGHT
    };

    private static final String[] VIDEO_PROJECTION = new String[]{
        Video.Media.BUCKET_DISPLAY_NAME,
        Video.Media._ID,
        Video.Media.DATA,
        Video.Media.DATE_ADDED,
        Video.Media.BUCKET_ID,
        Video.Media.BUCKET_DISPLAY_NAME,
        Video.Media.DURATION,
        Video.Media.WIDTH,
        Video.Media.HEIGHT
    };

    public final Single<List<MediaEntity>> loadMedia() {
        Context context = ContextHolder.getContext();
        ContentResolver resolver = context.getContentResolver();

        // No sort order is asked for images because the merged list is sorted afterwards; a null
        // cursor means no image rows are read.
        Cursor imageCursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, null);

        Cursor videoCursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, null, null, "_id DESC");

        List<MediaEntity> result = new ArrayList<>();
        MediaEntity media;
        if (imageCursor != null && imageCursor.moveToFirst()) {
            do {
                try {
                    // DATE_ADDED is stored in seconds and multiplied by 1000 to get milliseconds,
                    // e.g. 1,700,000,000 becomes 1,700,000,000,000; images carry width and height
                    // but no duration.
                    media = new MediaEntity(
                        Long.valueOf(imageCursor.getInt(imageCursor.getColumnIndex(Images.ImageColumns._ID))),
                        imageCursor.getString(imageCursor.getColumnIndex(Images.Media.DATA)),
                        null,
                        null,
                        Long.valueOf(imageCursor.getLong(imageCursor.getColumnIndex(Images.ImageColumns.DATE_ADDED)) * 1000),
                        imageCursor.getString(imageCursor.getColumnIndex(Images.ImageColumns.BUCKET_ID)),
                        imageCursor.getString(imageCursor.getColumnIndex(Images.ImageColumns.BUCKET_DISPLAY_NAME)),
                        MediaEntity.MediaType.IMAGE,
                        Integer.valueOf(imageCursor.getInt(imageCursor.getColumnIndex(Images.ImageColumns.WIDTH))),
                        Integer.valueOf(imageCursor.getInt(imageCursor.getColumnIndex(Images.ImageColumns.HEIGHT)))
                    );
                    // Rows without a bucket id or bucket name are left out; a row whose column
                    // reads throw is skipped by the catch below, and the loop goes on to the next
                    // row.
                    if (media.getFolderId() != null && media.getFolderName() != null) {
                        result.add(media);
                    }
                } catch (Exception e) {
                    // Ignored
                }
            } while (imageCursor.moveToNext());
        }
        // Closed once all rows are read, so the cursor's resources are released before the video
        // pass.
        if (imageCursor != null) {
            imageCursor.close();
        }

        if (videoCursor != null && videoCursor.moveToFirst()) {
            do {
                try {
                    // Videos carry a duration instead of width and height, which stay null.
                    media = new MediaEntity(
                        Long.valueOf(videoCursor.getInt(videoCursor.getColumnIndex(Video.VideoColumns._ID))),
                        videoCursor.getString(videoCursor.getColumnIndex(Video.VideoColumns.DATA)),
                        null,
                        Long.valueOf(videoCursor.getLong(videoCursor.getColumnIndex(Video.Media.DURATION))),
                        Long.valueOf(videoCursor.getLong(videoCursor.getColumnIndex(Video.VideoColumns.DATE_ADDED)) * 1000),
                        videoCursor.getString(videoCursor.getColumnIndex(Video.VideoColumns.BUCKET_ID)),
                        videoCursor.getString(videoCursor.getColumnIndex(Video.VideoColumns.BUCKET_DISPLAY_NAME)),
                        MediaEntity.MediaType.VIDEO,
                        null,
                        null
                    );
                    if (media.getFolderId() != null && media.getFolderName() != null) {
                        result.add(media);
                    }
                } catch (Exception e) {
                    // Ignored
                }
            } while (videoCursor.moveToNext());
        }
        if (videoCursor != null) {
            videoCursor.close();
        }

        Single<List<MediaEntity>> singleMedia;
        try {
            // Sorts in place by MediaEntity's own ordering, then keeps only entries whose
            // getFile() exists on disk.
            CollectionsKt.sort(result);
            List<MediaEntity> existing = new ArrayList<>();
            Iterator<MediaEntity> iterator = result.iterator();

            while(iterator.hasNext()) {
                MediaEntity element = iterator.next();
                if (element.getFile().exists()) {
                    existing.add(element);
                }
            }

            singleMedia = Single.just(existing);
        } catch (Exception e) {
            // If sorting or the file check throws, the full unfiltered list is returned instead.
            singleMedia = Single.just(result);
        }

        return singleMedia;
    }

}
