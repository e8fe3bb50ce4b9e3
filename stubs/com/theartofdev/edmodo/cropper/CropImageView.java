// Stand-in for Android-Image-Cropper's CropImageView: only its Guidelines choice is used (the
// crop screen here has no view to draw them on).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
