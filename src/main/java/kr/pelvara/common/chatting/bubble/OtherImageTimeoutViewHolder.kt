/*
 * Binds a received image that may be viewed once, for a limited time. render sizes the ImageView
 * from the media's dimensions, loads a blurred preview with Glide, and shows the timeout in
 * seconds and a GIF mark. Tapping the preview opens PhotoViewActivity with the path and timeout
 * and then stamps viewAt, so later taps only show a toast. The report button opens a
 * ReportDialogFragment aimed at the other user id from SessionInfo. accepts claims only
 * OTHER_IMAGE_TIME_OUT.
 */
package kr.pelvara.common.chatting.bubble

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import jp.wasabeef.glide.transformations.BlurTransformation
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.widget.ReportDialogFragment
import java.text.SimpleDateFormat

class OtherImageTimeoutViewHolder(parentView: View, notifyDataSetChanged: () -> Unit)
  : MessageViewHolder(parentView, ViewIds.layoutOtherImageTimeout, notifyDataSetChanged) {
  private val messageImage: ImageView = parentView.findViewById(ViewIds.imageViewMessageOtherTimeout)
  private val receivedAtText: TextView = parentView.findViewById(ViewIds.textViewOtherImageTimeoutReceivedAt)
  private val timeoutDescriptionText: TextView = parentView.findViewById(ViewIds.textViewOtherTimeoutImageDescription)
  private val gifMarkText: TextView = parentView.findViewById(ViewIds.textViewOtherImageTimeoutGifMark)
  private val reportButton: ImageView = parentView.findViewById(ViewIds.imageViewReportOtherImageTimeout)

  override fun bind(message: Message) {
    render(message)
  }

  override fun accepts(messageType: MessageType): Boolean {
    return MessageType.OTHER_IMAGE_TIME_OUT == messageType
  }

  fun render(message: Message) {
    val mediaEntity = message.mediaEntity!!
    val imageWidth = DisplayUtil.dpToPx(180f)
    // Keep the original aspect ratio at a fixed width
    val imageHeight = mediaEntity.height * imageWidth / mediaEntity.width
    timeoutDescriptionText.text =
        String.format(ContextHolder.getString(StringRes.n_seconds_timeout_message), (message.timeout!! / 1000).toInt())
    gifMarkText.visibility = if (mediaEntity.isGif) View.VISIBLE else View.GONE

    messageImage.layoutParams.width = imageWidth.toInt()
    messageImage.layoutParams.height = imageHeight.toInt()
    // Clearing first drops any image or pending load that this recycled view kept from an earlier
    // message, before the new blurred load starts.
    Glide.with(layout.context).clear(messageImage)
    Glide.with(layout.context)
        .asDrawable()
        .load(mediaEntity.path)
        .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5)))
        .into(messageImage)

    receivedAtText.text = SimpleDateFormat("a hh:mm").format(message.sentAt!!)
    messageImage.setOnClickListener {
      // A timeout image can be opened only once
      if (message.viewAt != 0L) {
        Toast.makeText(layout.context, StringRes.already_viewed_image, Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      layout.context.startActivity(
          Intent(layout.context, PhotoViewActivity::class.java).apply {
            putExtra(PhotoViewActivity.getPhotoPathKey(), message.mediaEntity!!.path)
            putExtra(PhotoViewActivity.getTimeoutKey(), message.timeout!!)
          }
      )
      // viewAt is stamped only after the activity is launched, and only on this Message object,
      // where 0 means not yet viewed.
      message.viewAt = System.currentTimeMillis()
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
