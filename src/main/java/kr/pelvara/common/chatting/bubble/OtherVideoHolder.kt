/*
 * Shows a video message from the other user as a blurred thumbnail sized to the video's aspect
 * ratio, along with its send time. Tapping the thumbnail starts VideoViewActivity with the video's
 * path, width and height as extras. The report button adds a ReportDialogFragment to the hosting
 * activity. The holder answers only for MessageType.OTHER_VIDEO, and mediaEntity and sentAt must
 * both be non-null, since both are read with !!.
 */
package kr.pelvara.common.chatting.bubble

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import java.text.SimpleDateFormat
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.video.VideoViewActivity
import kr.pelvara.common.widget.ReportDialogFragment

class OtherVideoHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, ViewIds.layoutOtherVideo, notifyDataSetChanged) {

    override fun accepts(messageType: MessageType): Boolean =
        MessageType.OTHER_VIDEO == messageType

    override fun bind(message: Message) = bindMessage(message)

    private val videoThumb: ImageView = parentView.findViewById(ViewIds.imageViewVideoMessageOther)
    private val timeText: TextView = parentView.findViewById(ViewIds.textViewOtherVideoReceivedAt)
    private val reportButton: ImageView = parentView.findViewById(ViewIds.imageViewReportOtherVideo)

    fun bindMessage(message: Message) {
        val mediaEntity = message.mediaEntity!!
        // thumbnail keeps the video's aspect ratio at a fixed 180dp width
        val width = DisplayUtil.dpToPx(180F)
        // Example: if dpToPx gives 360 for 180dp, a 1920 by 1080 video gets a height of 1080 * 360
        // / 1920, which becomes 202 after toInt below.
        val height = mediaEntity.height * width / mediaEntity.width
        videoThumb.layoutParams.width = width.toInt()
        videoThumb.layoutParams.height = height.toInt()
        // Clearing first cancels any load still pending for this recycled view, so an earlier
        // message's thumbnail cannot land on top of this one.
        Glide.with(layout.context).clear(videoThumb)
        Glide.with(layout.context)
            .asDrawable()
            .load(mediaEntity.thumbPath)
            .apply(
                bitmapTransform(
                    jp.wasabeef.glide.transformations.BlurTransformation(
                        25,
                        5
                    )
                )
            )
            .into(videoThumb)
        val simpleDateFormat = SimpleDateFormat("a hh:mm")
        timeText.text = simpleDateFormat.format(message.sentAt!!)

        videoThumb.setOnClickListener {
            val video = message.mediaEntity
            val context = layout.context
            context.startActivity(
                Intent(context, VideoViewActivity::class.java).apply {
                    putExtra(VideoViewActivity.urlKey, video!!.path)
                    putExtra(VideoViewActivity.widthKey, video.width)
                    putExtra(VideoViewActivity.heightKey, video.height)
                }
            )
        }

        reportButton.setOnClickListener {
            val dialog = ReportDialogFragment()
            // The report target is SessionInfo.getOtherUserId(), not an id taken from the message.
            dialog.targetId = SessionInfo.getOtherUserId()
            (layout.context as RxAppCompatActivity).also {
                val fragmentTransaction = it.supportFragmentManager.beginTransaction()
                fragmentTransaction.add(dialog, "reportDialog")
                fragmentTransaction.commit()
            }
        }
    }
}
