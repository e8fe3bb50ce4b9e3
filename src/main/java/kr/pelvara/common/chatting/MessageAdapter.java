package kr.pelvara.common.chatting;

import android.content.Context;
import android.view.View;

import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.chatting.bubble.DisconnectHolder;
import kr.pelvara.common.chatting.bubble.ImageMessageViewHolder;
import kr.pelvara.common.chatting.bubble.ImageTimeoutViewHolder;
import kr.pelvara.common.chatting.bubble.MeAudioHolder;
import kr.pelvara.common.chatting.bubble.MeFaceTalkHolder;
import kr.pelvara.common.chatting.bubble.MeTextViewHolder;
import kr.pelvara.common.chatting.bubble.MeVoiceTalkViewHolder;
import kr.pelvara.common.chatting.bubble.MessageViewHolder;
import kr.pelvara.common.chatting.bubble.OtherAudioViewHolder;
import kr.pelvara.common.chatting.bubble.OtherFaceTalkViewHolder;
import kr.pelvara.common.chatting.bubble.OtherImageTimeoutViewHolder;
import kr.pelvara.common.chatting.bubble.OtherImageViewHolder;
import kr.pelvara.common.chatting.bubble.OtherTextHolder;
import kr.pelvara.common.chatting.bubble.OtherVideoHolder;
import kr.pelvara.common.chatting.bubble.OtherVoiceTalkHolder;
import kr.pelvara.common.chatting.bubble.SystemMessageViewHolder;
import kr.pelvara.common.chatting.bubble.UnknownMessageViewHolder;
import kr.pelvara.common.chatting.bubble.VideoMessageViewHolder;
import kr.pelvara.common.common.ViewHolderAdapter;

/**
 * Each row gets every message part. Each part decides for itself whether to show for a given
 * message.
 */
public final class MessageAdapter extends ViewHolderAdapter<Message, MessageAdapter.ViewHolder> {
  @Override
  public int getLayoutId() {
    return LayoutIds.message_item;
  }

  @Override
  public ViewHolder createViewHolder(View parentView, int viewType) {
    return new ViewHolder(parentView);
  }

  @Override
  public void bindViewHolder(ViewHolder holder, Message data, int position) {
    holder.getImagePart().display(data);
    holder.getTextPart().display(data);
    holder.getAudioPart().display(data);
    holder.getVideoPart().display(data);
    holder.getTimeoutPart().display(data);
    holder.getVoicePart().display(data);
    holder.getBubblePart().display(data);
    holder.getFaceTalkPart().display(data);
    holder.getAvatarPart().display(data);
    holder.getSystemPart().display(data);
    holder.getStatusPart().display(data);
    holder.getTypingPart().display(data);
    holder.getHeaderPart().display(data);
    holder.getDisconnectPart().display(data);
    holder.getReadPart().display(data);
    holder.getTimePart().display(data);
    holder.getFooterPart().display(data);
  }

  /**
   * The item list is sorted before every redraw, so callers can append in any order. The list is
   * sorted in place with Message.compareTo, which puts failed and undated messages at the end.
   */
  @Override
  public void notifyDataSetChanged() {
    Collections.sort(getItems());
    super.notifyDataSetChanged();
  }

  public MessageAdapter(Context context) {
    super(context);
  }

  /**
   * Holds one part per message kind. All parts share one refresh callback that goes back into this
   * adapter.
   */
  public final class ViewHolder {
    private MessageViewHolder imagePart;
    private MessageViewHolder textPart;
    private MessageViewHolder audioPart;
    private MessageViewHolder videoPart;
    private MessageViewHolder timeoutPart;
    private MessageViewHolder voicePart;
    private MessageViewHolder bubblePart;
    private MessageViewHolder faceTalkPart;
    private MessageViewHolder avatarPart;
    private MessageViewHolder systemPart;
    private MessageViewHolder statusPart;
    private MessageViewHolder typingPart;
    private MessageViewHolder headerPart;
    private MessageViewHolder disconnectPart;
    private MessageViewHolder readPart;
    private MessageViewHolder timePart;
    private MessageViewHolder footerPart;

    public final MessageViewHolder getReadPart() {
      return readPart;
    }

    public final MessageViewHolder getBubblePart() {
      return bubblePart;
    }

    public final MessageViewHolder getStatusPart() {
      return statusPart;
    }

    public final MessageViewHolder getAudioPart() {
      return audioPart;
    }

    public final MessageViewHolder getImagePart() {
      return imagePart;
    }

    public final MessageViewHolder getTimeoutPart() {
      return timeoutPart;
    }

    public final MessageViewHolder getAvatarPart() {
      return avatarPart;
    }

    public final MessageViewHolder getHeaderPart() {
      return headerPart;
    }

    public final MessageViewHolder getFaceTalkPart() {
      return faceTalkPart;
    }

    public final MessageViewHolder getTypingPart() {
      return typingPart;
    }

    public final MessageViewHolder getVideoPart() {
      return videoPart;
    }

    public final MessageViewHolder getTextPart() {
      return textPart;
    }

    public final MessageViewHolder getVoicePart() {
      return voicePart;
    }

    public final MessageViewHolder getSystemPart() {
      return systemPart;
    }

    public final MessageViewHolder getDisconnectPart() {
      return disconnectPart;
    }

    public final MessageViewHolder getTimePart() {
      return timePart;
    }

    public final MessageViewHolder getFooterPart() {
      return footerPart;
    }

    /**
     * A part that changes a message, for example after a timeout or once playback finishes, calls
     * back into the adapter. That call re-sorts the items and refreshes the whole list.
     */
    public ViewHolder(final View parentView) {
      // Lets every part ask the adapter to re-sort and redraw.
      final class RefreshCallback extends Lambda<Unit> implements Function0<Unit> {
        RefreshCallback() {
          super(0);
        }

        public final void refresh() {
          MessageAdapter.this.notifyDataSetChanged();
        }

        @Override
        public Unit invoke() {
          refresh();
          return Unit.INSTANCE;
        }
      }

      // One callback instance is shared by all parts of the row.
      final RefreshCallback callback = new RefreshCallback();
      imagePart = new MeTextViewHolder(parentView, callback);
      textPart = new OtherTextHolder(parentView, callback);
      audioPart = new ImageMessageViewHolder(parentView, callback);
      videoPart = new OtherImageViewHolder(parentView, callback);
      timeoutPart = new ImageTimeoutViewHolder(parentView, callback);
      voicePart = new OtherImageTimeoutViewHolder(parentView, callback);
      bubblePart = new MeAudioHolder(parentView, callback);
      faceTalkPart = new OtherAudioViewHolder(parentView, callback);
      avatarPart = new VideoMessageViewHolder(parentView, callback);
      systemPart = new OtherVideoHolder(parentView, callback);
      statusPart = new MeFaceTalkHolder(parentView, callback);
      typingPart = new OtherFaceTalkViewHolder(parentView, callback);
      headerPart = new MeVoiceTalkViewHolder(parentView, callback);
      disconnectPart = new OtherVoiceTalkHolder(parentView, callback);
      readPart = new DisconnectHolder(parentView, callback);
      timePart = new SystemMessageViewHolder(parentView, callback);
      footerPart = new UnknownMessageViewHolder(parentView, callback);
    }
  }
}
