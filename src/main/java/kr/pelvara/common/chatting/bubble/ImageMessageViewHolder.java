/*
 * Renders the sender's own image messages inside an included bubble layout and wires two taps on
 * it. MessageViewHolder.display shows the layout only for ME_IMAGE and then calls bind. bind sizes
 * the image to a fixed 180dp width with a height that keeps the media's aspect ratio, reloads it
 * through Glide, and fills the time, read-check and error views from base helpers that read the
 * stored message. Tapping the error icon marks the message as in progress, redraws the list and
 * resends it. Tapping the image opens PhotoViewActivity on the media path.
 */
package kr.pelvara.common.chatting.bubble;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.ChattingManager;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.photo.PhotoViewActivity;
import kr.pelvara.common.util.DisplayUtil;

public final class ImageMessageViewHolder extends MessageViewHolder {

    private final ImageView readCheckView;
    private final TextView sentAtView;
    private final ImageView errorView;

    private final ImageView imageView;
    private final TextView gifMarkView;

    public ImageMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.include_message_image_me, notifyDataSetChanged);

        readCheckView = parentView.findViewById(R.id.imageViewImageReadCheck);
        sentAtView = parentView.findViewById(R.id.textViewImageSentAt);
        errorView = parentView.findViewById(R.id.imageViewImageError);

        imageView = parentView.findViewById(R.id.imageViewMessageMe);
        gifMarkView = parentView.findViewById(R.id.textViewGifMark);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_IMAGE == messageType;
    }

    @Override
    public void bind(Message message) {
        bindImage(message);
    }

    public void bindImage(Message message) {
        MediaEntity mediaEntity = message.getMediaEntity();

        float width = DisplayUtil.dpToPx(180.0F);
        // Height keeps the media's aspect ratio against the fixed width. For example, if dpToPx
        // returns 540, a 1000 by 750 image gets height 540 * 750 / 1000 = 405. The int casts below
        // drop any fraction.
        float height = width * mediaEntity.getHeight() / mediaEntity.getWidth();
        imageView.getLayoutParams().width = (int) width;
        imageView.getLayoutParams().height = (int) height;
        gifMarkView.setVisibility(mediaEntity.isGif() ? View.VISIBLE : View.GONE);
        // Clearing first cancels any pending load and drops the image left by the message this
        // holder showed before, so an earlier request cannot land on the new message.
        Glide.with(getLayout().getContext())
                .clear(imageView);
        Glide.with(getLayout().getContext())
                .asDrawable()
                .load(mediaEntity.getPath())
                .into(imageView);

        showSentAt(sentAtView);
        showReadCheck(readCheckView);
        showErrorIcon(errorView);

        // Listeners are replaced on every bind, so each lambda captures the message being shown
        // now. The flags, the new send time and the notify call all come before the resend, so the
        // list shows the progress icon instead of the error icon while the upload runs. The same
        // callback is passed twice to the send call.
        errorView.setOnClickListener(v -> {
            message.setProgress(true);
            message.setError(false);
            message.setSentAt(new Date());

            getNotifyCallback().invoke();

            // mask 4: the third argument takes its default value
            ChattingManager.sendImage$default(ChattingManager.instance, getLayout().getContext(), message, false,
                    getNotifyCallback(), getNotifyCallback(), 4, null);
        });
        imageView.setOnClickListener(v -> {
            Context context = getLayout().getContext();
            Intent intent = new Intent(getLayout().getContext(), PhotoViewActivity.class);
            // Only the path is passed, so the viewer gets no size or timeout, unlike the timed
            // image bubble.
            intent.putExtra(PhotoViewActivity.Companion.getPhotoPathKey(), message.getMediaEntity().getPath());

            context.startActivity(intent);
        });
    }
}
