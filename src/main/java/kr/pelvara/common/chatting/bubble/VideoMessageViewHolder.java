/*
 * Renders the sender's own video messages, ME_VIDEO, as a thumbnail sized like the image bubbles:
 * 180dp wide, with height scaled by the media's aspect ratio. The thumbnail loads from the thumb
 * path. The playable path is used only on tap, when VideoViewActivity starts with the path, width
 * and height as extras. The error icon resends through sendVideo after first marking the message
 * in progress and redrawing the list.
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
import kr.pelvara.common.util.DisplayUtil;
import kr.pelvara.common.video.VideoViewActivity;

public final class VideoMessageViewHolder extends MessageViewHolder {

    private final ImageView readCheckView;
    private final TextView sentAtView;
    private final ImageView errorView;

    private final ImageView thumbnailView;

    public VideoMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.include_message_video_me, notifyDataSetChanged);

        readCheckView = parentView.findViewById(R.id.imageViewVideoReadCheck);
        sentAtView = parentView.findViewById(R.id.textViewVideoSentAt);
        errorView = parentView.findViewById(R.id.imageViewVideoError);

        thumbnailView = parentView.findViewById(R.id.imageViewThumbnailMessageMe);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_VIDEO == messageType;
    }

    @Override
    public void bind(Message message) {
        bindVideo(message);
    }

    public void bindVideo(Message message) {
        MediaEntity mediaEntity = message.getMediaEntity();

        float width = DisplayUtil.dpToPx(180.0F);
        // For a portrait video of 720 by 1280 with a 540-pixel width, height is 540 * 1280 / 720 =
        // 960.
        float height = width * mediaEntity.getHeight() / mediaEntity.getWidth();

        thumbnailView.getLayoutParams().width = (int) width;
        thumbnailView.getLayoutParams().height = (int) height;

        // Clearing first stops a reused holder from showing the previous message's thumbnail while
        // the new one loads.
        Glide.with(getLayout().getContext())
                .clear(thumbnailView);
        Glide.with(getLayout().getContext())
                .asDrawable()
                .load(mediaEntity.getThumbPath())
                .into(thumbnailView);

        showSentAt(sentAtView);
        showReadCheck(readCheckView);
        showErrorIcon(errorView);

        // Same retry order as the image bubbles: progress on, error off, a fresh send time, then a
        // redraw before sendVideo runs, so the status icon switches to progress at once. sendVideo
        // takes no boolean flag, unlike sendImage.
        errorView.setOnClickListener(v -> {
            message.setProgress(true);
            message.setError(false);
            message.setSentAt(new Date());

            getNotifyCallback().invoke();

            ChattingManager.instance.sendVideo(getLayout().getContext(), message,
                    getNotifyCallback(), getNotifyCallback());
        });
        thumbnailView.setOnClickListener(v -> {
            // The media entity is read again at tap time from the captured message rather than
            // from the local variable set at bind.
            MediaEntity video = message.getMediaEntity();
            Context context = getLayout().getContext();
            Intent intent = new Intent(getLayout().getContext(), VideoViewActivity.class);
            intent.putExtra(VideoViewActivity.Companion.getUrlKey(), video.getPath());
            // The media's own width and height go along unchanged, not the scaled sizes used for
            // the thumbnail.
            intent.putExtra(VideoViewActivity.Companion.getWidthKey(), video.getWidth());
            intent.putExtra(VideoViewActivity.Companion.getHeightKey(), video.getHeight());

            context.startActivity(intent);
        });
    }
}
