package kr.pelvara.common.photo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.util.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera app is handed uris of the
 * app's capture files, which the app's FileProvider resolves to those files. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void thePhotoAndVideoFilesReachTheCameraThroughTheFileProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Five bytes, so the size column must read 5.
        byte[] taken = {1, 2, 3, 4, 5};
        for (File file : new File[]{FileManager.createTempImageFile(), FileManager.createVideoFileInVideoDir()}) {
            Uri uri = FileProvider.getUriForFile(context, context.getString(StringRes.file_provider_authority), file);
            assertEquals("content", uri.getScheme());
            // The bytes are written after the uri is made, so the query reports the size at the
            // time it is read.
            Files.write(file.toPath(), taken);
            try (Cursor shared = context.getContentResolver().query(uri, null, null, null, null)) {
                shared.moveToFirst();
                assertEquals(file.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(taken.length, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }
}
