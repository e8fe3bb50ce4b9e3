// Stand-in for Android-Image-Cropper's CropImageActivity: takes the first crop window as the
// user's choice (the whole image at padding ratio 0), writes it as a JPEG to the app's cache dir
// and returns its file uri with RESULT_OK. There is no crop UI; it finishes at once.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        Uri source = intent.getData();
        float ratio = intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f);
        try {
            Uri cropped = crop(source, ratio);
            setResult(RESULT_OK, new Intent().setData(cropped));
        } catch (IOException | RuntimeException e) {
            // An unreadable source gives a cancelled result, with no uri.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri crop(Uri source, float ratio) throws IOException {
        Bitmap image;
        InputStream in = open(source);
        try {
            image = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (image == null) {
            throw new IOException("not an image: " + source);
        }
        int dx = Math.round(image.getWidth() * ratio);
        int dy = Math.round(image.getHeight() * ratio);
        Bitmap window = (dx == 0 && dy == 0) ? image
                : Bitmap.createBitmap(image, dx, dy, image.getWidth() - 2 * dx, image.getHeight() - 2 * dy);

        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            if (!window.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("could not write " + file);
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    private InputStream open(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("no image to crop");
        }
        if ("file".equals(source.getScheme())) {
            return new FileInputStream(source.getPath());
        }
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("cannot open " + source);
        }
        return in;
    }
}
