package kr.pelvara.common.util

import android.graphics.BitmapFactory

/**
 * Image file facts.
 */
object ImageUtil {
    /**
     * Width and height of the image file at path, read from its bounds without decoding it.
     */
    fun getImageSize(path: String?): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // No bitmap is returned here, and on a read failure the sizes in options are -1.
        BitmapFactory.decodeFile(path, options)
        return Pair(options.outWidth, options.outHeight)
    }
}
