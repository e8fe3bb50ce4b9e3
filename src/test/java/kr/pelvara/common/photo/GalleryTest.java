/*
 * Robolectric tests of the media picker: MediaPickActivity lists albums, MediaListActivity shows
 * one album as a grid, and the medium picked there goes back to the picker's caller as a
 * MediaEntity. MediaIndex is a fake media provider registered under the "media" authority; setUp
 * fills it with three image rows and two video rows and writes a file of the given size for each,
 * except the row given a negative size, which has no file. A second test denies storage permission
 * and checks that the album screen closes.
 */
package kr.pelvara.common.photo;

import static kr.pelvara.common.Ui.await;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import kr.pelvara.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Picking a photo or video from the device's albums. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** The device's media index: rows as the media scanner inserts them; reading needs storage permission. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Each inserted row, tagged with the uri it was inserted under.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The uri is stored in the row so that a query returns only rows inserted for the same
            // uri, keeping images and videos apart.
            values.put("uri", uri.toString());
            rows.add(values);
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Reading needs READ_EXTERNAL_STORAGE, which the first test grants and the second does
            // not.
            if (getContext().checkCallingOrSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: reading MediaProvider " + uri);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues values : rows) {
                if (!uri.toString().equals(values.get("uri"))) continue;
                Object[] row = new Object[projection.length];
                // Columns a row does not have come back as null.
                for (int c = 0; c < projection.length; c++) row[c] = values.get(projection[c]);
                cursor.addRow(row);
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // "media" is the authority of the MediaStore uris, so the app's queries reach MediaIndex.
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1, new File(dir, "beach.jpg"), 100, "cam", "Camera", 0);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2, new File(dir, "cat.gif"), 300, "dl", "Download", 0);
        // A negative size writes no file, so deleted.jpg has a row but no file on disk and is left
        // out of every count.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3, new File(dir, "deleted.jpg"), 400, "cam", "Camera", -1);
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 4, new File(dir, "clip.mp4"), 200, "cam", "Camera", 1024);
        // 31 MB, just over the 30 MB limit on videos.
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 5, new File(dir, "long.mp4"), 50, "cam", "Camera", 31L << 20);
    }

    void media(Uri uri, long id, File file, long date, String bucket, String album, long size) throws Exception {
        // The files are created at the given length without writing content, so size checks see
        // the right size.
        if (size >= 0) {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(size);
            }
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DATE_ADDED, date);
        row.put(MediaStore.MediaColumns.BUCKET_ID, bucket);
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, album);
        // 125,000 ms is shown as [02:05] on video cells.
        row.put(MediaStore.MediaColumns.DURATION, 125_000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, row);
    }


    /**
     * Measures and lays out the list at a fixed 1080 by 1920 so the RecyclerView creates its
     * cells.
     */
    static RecyclerView shown(Activity activity, int id) throws InterruptedException {
        RecyclerView list = activity.findViewById(id);
        await(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String text(View cell, int id) {
        TextView view = cell.findViewById(id);
        // "-" stands for a label that is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void albumsThenGridThenThePickedMediumGoesBackToTheChat() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MediaPickActivity pick = Robolectric.buildActivity(MediaPickActivity.class).setup().get();
        RecyclerView albums = shown(pick, R.id.listViewAlbum);
        assertEquals(3, albums.getChildCount());
        // Counting only rows with files: 4 in all, 1 in Download (cat.gif) and 3 in Camera (beach,
        // clip, long).
        String[] expected = {"All 4", "Download 1", "Camera 3"};
        for (int i = 0; i < 3; i++) {
            View album = albums.getChildAt(i);
            assertEquals(expected[i], text(album, R.id.textViewAlbumName) + " " + text(album, R.id.textViewAlbumPhotoCount));
        }

        albums.getChildAt(1).performClick();
        // The album click starts MediaListActivity for a result, and its intent is reused to build
        // that screen here.
        Intent open = shadowOf(pick).getNextStartedActivityForResult().intent;
        RecyclerView grid = shown(Robolectric.buildActivity(MediaListActivity.class, open).setup().get(), R.id.gridViewPhoto);
        assertEquals(1, grid.getChildCount());

        albums.getChildAt(0).performClick();
        open = shadowOf(pick).getNextStartedActivityForResult().intent;
        MediaListActivity list = Robolectric.buildActivity(MediaListActivity.class, open).setup().get();
        assertEquals("All", list.getTitle().toString());
        grid = shown(list, R.id.gridViewPhoto);
        String[] cells = {"- GIF", "Video [02:05] -", "- -", "Video [02:05] -"}; // newest first: gif, clip, beach, long
        assertEquals(cells.length, grid.getChildCount());
        for (int i = 0; i < cells.length; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(cells[i], text(cell, R.id.textViewVideoDescription) + " " + text(cell, R.id.textViewGifMark));
        }

        // long.mp4 is 31 MB, so it is refused with a toast and the grid stays open.
        grid.getChildAt(3).performClick();
        assertEquals("Videos over 30 MB cannot be sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        // clip.mp4 is 1024 bytes, so picking it closes the grid with RESULT_OK.
        grid.getChildAt(1).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // The grid's result is fed back to the picker, which finishes with the MediaEntity stored
        // under the selected media key.
        shadowOf(pick).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(pick.isFinishing());
        MediaEntity picked = shadowOf(pick).getResultIntent().getParcelableExtra(MediaPickActivity.Companion.getSelectedMediaKey());
        assertTrue(picked.getPath().endsWith("clip.mp4"));
        assertTrue(picked.isVideo());
        assertEquals(Long.valueOf(125_000L), picked.getDuration());
    }

    @Test
    public void refusingStorageClosesTheAlbumScreen() {
        MediaPickActivity pick = Robolectric.buildActivity(MediaPickActivity.class).setup().get();
        // Idling lets the picker ask for permission, which yields the request code used below.
        shadowOf(Looper.getMainLooper()).idle();
        int code = shadowOf(pick).getLastRequestedPermission().requestCode;
        // Both storage permissions are denied, so the picker finishes and shows a toast.
        pick.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pick.isFinishing());
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
    }
}
