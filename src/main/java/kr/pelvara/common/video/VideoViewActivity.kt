package kr.pelvara.common.video

import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.ViewIds
import kr.pelvara.common.util.DisplayUtil

/**
 * Plays the video at the url extra, sized to the screen width by the width and height extras.
 */
class VideoViewActivity : RxAppCompatActivity() {

    companion object {
        val urlKey = "key.video.url"
        val widthKey = "key.video.width"
        val heightKey = "key.video.height"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_video_view)

        val videoView = findViewById<VideoView>(ViewIds.videoView)
        val width = intent.getIntExtra(widthKey, 0)
        val height = intent.getIntExtra(heightKey, 0)
        // Without a known size the view keeps its own measure.
        if (width > 0 && height > 0) {
            videoView.layoutParams.width = DisplayUtil.getScreenWidth()
            // Full width at the video's aspect ratio: 1920 by 1080 on a 1080 px screen gives 1080
            // * 1080 / 1920 = 607 px, truncated. Multiplying first keeps the ratio, while dividing
            // first would give 0 whenever height is below width.
            videoView.layoutParams.height = DisplayUtil.getScreenWidth() * height / width
        }
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(urlKey)))
        videoView.start()
    }
}
