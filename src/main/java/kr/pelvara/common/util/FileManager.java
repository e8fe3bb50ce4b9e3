/*
 * Manages the app's files under one named folder in the context's cache directory, with a video
 * subfolder. Files get names from the current time in milliseconds, and createFile replaces any
 * file already at that path with an empty one. compressImage re-decodes large images at lower
 * resolution through createImageFile and saveBitmap until the file is under 1 MiB. The paths are
 * computed once in the static block, so the context must be available on first use.
 */
package kr.pelvara.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.common.ContextHolder;

public class FileManager {
    private static final String cacheDir;
    private static final String videoDir;

    static {
        // The folder is named after the app_name_ko string resource, so it follows that resource's
        // value.
        String absolutePath = ContextHolder.getContext().getCacheDir().getAbsolutePath();
        String separator = File.separator;
        cacheDir = absolutePath + separator + ContextHolder.getString(StringRes.app_name_ko);
        videoDir = cacheDir + separator + "/video";
    }

    private static void createFile(File file) {
        // An existing file is removed first so callers always get a new empty file.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            // A failed create is only printed; callers return the File object whether or not it
            // exists.
            e.printStackTrace();
        }
    }

    public static void clearCache() {
        deleteRecursively(new File(cacheDir));
        // Runs after the recursive delete, because deleteTempFiles recreates the video folder
        // before creating its files.
        deleteTempFiles();
    }

    public static void clearVideoCache() {
        deleteRecursively(new File(videoDir));
    }

    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                // listFiles returns null when the folder cannot be read, which ends the walk here.
                if (file.listFiles() == null) {
                    return;
                }

                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            } else {
                // Only regular files are deleted; the folders themselves, the starting one
                // included, stay in place.
                file.delete();
            }
        }
    }

    public static String getFileExtension(String fileName) {
        // Takes the text after the last dot: "a.b.jpg" gives "jpg", while a name without a dot
        // gives back the whole name, because lastIndexOf returns -1.
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    public static File getTempImageFile() {
        return new File(cacheDir + "/temp.jpg");
    }

    public static File getFirstVideoFile() {
        // listFiles returns files in no guaranteed order, so "first" means first as listed; null
        // is returned when the folder is missing or empty.
        File[] videoFiles = new File(videoDir).listFiles();
        if (videoFiles != null && videoFiles.length != 0) {
            return videoFiles[0];
        }
        return null;
    }

    public static void deleteTempFiles() {
        // The video folder must exist before createVideoFileInVideoDir can create a file in it.
        new File(videoDir).mkdirs();
        try {
            // createTempImageFile replaces any existing temp.jpg, which is then deleted; the two
            // video calls create and then remove new time-named files.
            createTempImageFile().delete();
            createVideoFile().delete();
            createVideoFileInVideoDir().delete();
        } catch (Exception ignore) {
        }
    }

    public static File createVideoFile() {
        // Named "<millis>.mp4"; two calls in the same millisecond share a name, and the second
        // replaces the first.
        File videoFile = new File(cacheDir + "/" + System.currentTimeMillis() + ".mp4");
        createFile(videoFile);
        return videoFile;
    }

    public static File createImageFile(String extension) {
        // The extension is given without its dot, as getFileExtension returns it, for example
        // "png" gives "<millis>.png".
        File imageFile = new File(cacheDir + "/" + System.currentTimeMillis() + "." + extension);
        createFile(imageFile);
        return imageFile;
    }

    public static File createTempImageFile() {
        File imageFile = new File(cacheDir + "/temp.jpg");
        createFile(imageFile);
        return imageFile;
    }

    public static File createVideoFileInVideoDir() {
        File videoFile = new File(videoDir, System.currentTimeMillis() + ".mp4");
        createFile(videoFile);
        return videoFile;
    }

    public static String generateFileName(File file) {
        // Keeps only the source file's extension and replaces the rest with the current millis.
        return System.currentTimeMillis() + "." + getFileExtension(file.getName());
    }

    // Halves the image resolution until the file is smaller than 1 MiB.
    public static File compressImage(File file) {
        // Recursion ends once a file is under 1,048,576 bytes; smaller inputs come back unchanged.
        if (file.length() < 1024 * 1024) {
            return file;
        }
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // A sample size of 2 halves both dimensions, so 4000x3000 decodes to 2000x1500, about a
        // quarter of the pixels.
        bitmapOptions.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), bitmapOptions);
        // Each pass writes a new file named with the original extension; the input and earlier
        // passes are left on disk.
        File bitmapFile = createImageFile(getFileExtension(file.getName()));
        saveBitmap(bitmap, bitmapFile, 100);
        return compressImage(bitmapFile);
    }

    public static File saveBitmap(Bitmap bmp, File file, int quality) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The output is always JPEG, whatever the file's extension; try-with-resources closes
            // the stream even when compress fails.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }
}
