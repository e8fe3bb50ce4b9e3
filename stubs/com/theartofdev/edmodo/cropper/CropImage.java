// Stand-in for Android-Image-Cropper's CropImage: starts CropImageActivity for a result
// (request code 203) and reads the cropped file's uri from that result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_TITLE = "cropper.title";
    static final String EXTRA_PADDING_RATIO = "cropper.padding.ratio";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The crop screen's result, or null when it gave none (e.g. cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private CharSequence title;
        private float paddingRatio = 0.1f; // when not set: a tenth of each side

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** Not used: there is no crop view to draw guidelines on. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** The part of each side the first crop window leaves out: 0 takes the whole image. */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            if (ratio < 0 || ratio >= 0.5f) {
                throw new IllegalArgumentException("padding ratio must be in [0, 0.5)");
            }
            this.paddingRatio = ratio;
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(intent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent intent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.setData(source);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_PADDING_RATIO, paddingRatio);
            return intent;
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        private ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** A file uri of the cropped image in the app's cache dir. */
        public Uri getUri() {
            return uri;
        }
    }
}
