/*
 * Binds an image received from the other user. render sizes the ImageView to a fixed width that
 * keeps the media's aspect ratio, loads a blurred preview with Glide, and shows the received time
 * and, for GIFs, a GIF mark. Tapping the preview opens PhotoViewActivity with the media path and
 * no timeout, so it can be opened any number of times. The report button opens a
 * ReportDialogFragment aimed at the other user id from SessionInfo. accepts claims only
 * OTHER_IMAGE.
 */
package kr.pelvara.common.chatting.bubble

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import jp.wasabeef.glide.transformations.BlurTransformation
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.widget.ReportDialogFragment
import java.text.SimpleDateFormat

class OtherImageViewHolder(parentView: View, notifyDataSetChanged: () -> Unit)
  : MessageViewHolder(parentView, ViewIds.layoutOtherImage, notifyDataSetChanged) {
  private val messageImage: ImageView = parentView.findViewById(ViewIds.imageViewMessageOther)
  private val receivedAtText: TextView = parentView.findViewById(ViewIds.textViewOtherImageReceivedAt)
  private val gifMarkText: TextView = parentView.findViewById(ViewIds.textViewOtherImageGifMark)
  private val reportButton: ImageView = parentView.findViewById(ViewIds.imageViewReportOtherImage)

  override fun bind(message: Message) {
    render(message)
  }

  override fun accepts(messageType: MessageType): Boolean {
    return MessageType.OTHER_IMAGE == messageType
  }

  fun render(message: Message) {
    val mediaEntity = message.mediaEntity!!
    val imageWidth = DisplayUtil.dpToPx(180f)
    // Keep the original aspect ratio at a fixed width
    val imageHeight = mediaEntity.height * imageWidth / mediaEntity.width
    gifMarkText.visibility = if (mediaEntity.isGif) View.VISIBLE else View.GONE

    messageImage.layoutParams.width = imageWidth.toInt()
    messageImage.layoutParams.height = imageHeight.toInt()
    // Clears whatever this recycled view held for an earlier message before the new load starts.
    Glide.with(layout.context).clear(messageImage)
    // BlurTransformation(25, 5) blurs with radius 25 after downsampling by 5, so the bubble shows
    // only a blurred preview.
    Glide.with(layout.context)
        .asDrawable()
        .load(mediaEntity.path)
        .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5)))
        .into(messageImage)

    receivedAtText.text = SimpleDateFormat("a hh:mm").format(message.sentAt!!)
    // Unlike the timeout bubble, this tap passes only the path and records nothing on the message.
    messageImage.setOnClickListener {
      layout.context.startActivity(
          Intent(layout.context, PhotoViewActivity::class.java).apply {
            putExtra(PhotoViewActivity.getPhotoPathKey(), message.mediaEntity!!.path)
          }
      )
    }
    reportButton.setOnClickListener {
      val dialog = ReportDialogFragment().apply { targetId = SessionInfo.getOtherUserId() }
      (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().apply {
        add(dialog, "reportDialog")
        commitAllowingStateLoss()
      }
    }
  }
}
