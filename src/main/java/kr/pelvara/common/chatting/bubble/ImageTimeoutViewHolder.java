/*
 * Renders the sender's own timed images, the ME_IMAGE_TIME_OUT type, with the same sizing, Glide
 * loading, status helpers and error-icon resend as the plain image bubble, plus a caption giving
 * the timeout in seconds. Opening is gated on the message's viewAt value. The first tap launches
 * PhotoViewActivity with the path and the timeout and stamps viewAt with the current time; later
 * taps only show a toast. The stamp lives on the Message object, so it lasts only as long as that
 * object does.
 */
package kr.pelvara.common.chatting.bubble;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.ChattingManager;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.photo.PhotoViewActivity;
import kr.pelvara.common.util.ContextExtensionsKt;
import kr.pelvara.common.util.DisplayUtil;

public final class ImageTimeoutViewHolder extends MessageViewHolder {

    private final ImageView readCheckView;
    private final TextView sentAtView;
    private final ImageView errorView;

    private final ImageView imageView;
    private final TextView descriptionView;
    private final TextView gifMarkView;

    public ImageTimeoutViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.include_message_image_timeout_me, notifyDataSetChanged);

        readCheckView = parentView.findViewById(R.id.imageViewImageTimeoutReadCheck);
        sentAtView = parentView.findViewById(R.id.textViewImageTimeoutSentAt);
        errorView = parentView.findViewById(R.id.imageViewImageTimeoutError);

        imageView = parentView.findViewById(R.id.imageViewMessageTimeoutMe);
        descriptionView = parentView.findViewById(R.id.textViewTimeoutImageDescription);
        gifMarkView = parentView.findViewById(R.id.textViewMeTimeoutGifMark);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_IMAGE_TIME_OUT == messageType;
    }

    @Override
    public void bind(Message message) {
        bindImage(message);
    }

    public void bindImage(Message message) {
        MediaEntity mediaEntity = message.getMediaEntity();

        float width = DisplayUtil.dpToPx(180.0F);
        // Same aspect-ratio sizing as the plain image bubble. With a 540-pixel width, a 1080 by
        // 1920 image gets height 540 * 1920 / 1080 = 960.
        float height = width * mediaEntity.getHeight() / mediaEntity.getWidth();
        gifMarkView.setVisibility(mediaEntity.isGif() ? View.VISIBLE : View.GONE);
        // The timeout is divided by 1000 into whole seconds and integer division truncates, so
        // 15000 gives 15 and 1500 gives 1.
        descriptionView.setText(String.format(ContextHolder.getString(R.string.n_seconds_timeout_message), message.getTimeout() / 1000));
        imageView.getLayoutParams().width = (int) width;
        imageView.getLayoutParams().height = (int) height;

        // Clearing before loading keeps a reused holder from showing the previous message's image.
        Glide.with(getLayout().getContext())
                .clear(imageView);
        Glide.with(getLayout().getContext())
                .asDrawable()
                .load(mediaEntity.getPath())
                .into(imageView);

        showSentAt(sentAtView);
        showReadCheck(readCheckView);
        showErrorIcon(errorView);

        errorView.setOnClickListener(v -> {
            message.setProgress(true);
            message.setError(false);
            message.setSentAt(new Date());

            getNotifyCallback().invoke();

            // Unlike the plain image bubble, this call passes true explicitly as the third
            // argument of sendImage.
            ChattingManager.instance.sendImage(getLayout().getContext(), message, true,
                    getNotifyCallback(), getNotifyCallback());
        });

        imageView.setOnClickListener(v -> {
            // a timeout image can only be opened once
            if (message.getViewAt() == 0) {
                // The timeout goes in as a primitive long extra, unboxed from the Long that
                // getTimeout returns.
                Intent intent = new Intent(getLayout().getContext(), PhotoViewActivity.class);
                intent.putExtra(PhotoViewActivity.Companion.getPhotoPathKey(), message.getMediaEntity().getPath());
                intent.putExtra(PhotoViewActivity.Companion.getTimeoutKey(), message.getTimeout().longValue());

                getLayout().getContext().startActivity(intent);
                // viewAt is set only after startActivity returns. No notify callback runs here, so
                // the tap does not redraw the bubble itself.
                message.setViewAt(System.currentTimeMillis());
            } else {
                Context context = getLayout().getContext();
                // The null check guards only the toast path; the open path above uses the context
                // without one.
                if (context != null) {
                    ContextExtensionsKt.showToast(context, R.string.timeout_viewed_message, Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
