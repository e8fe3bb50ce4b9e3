/*
 * Shows a list of Message items in which every row uses one layout that holds seventeen part
 * holders, one for each bubble kind. Binding hands the row's message to every part in a fixed
 * order and does no dispatch on the message type. Each part receives one shared callback that
 * calls notifyDataSetChanged. That method first sorts the items with Message.compareTo, so any
 * refresh a part asks for also reorders the list.
 */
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

public final class MessageAdapter extends ViewHolderAdapter<Message, MessageAdapter.ViewHolder> {
  @Override
  public int getLayoutId() {
    // Every row inflates the same layout, so each row view contains all the parts, and viewType is
    // ignored when holders are created.
    return LayoutIds.message_item;
  }

  @Override
  public ViewHolder createViewHolder(View parentView, int viewType) {
    return new ViewHolder(parentView);
  }

  @Override
  public void bindViewHolder(ViewHolder holder, Message data, int position) {
    // All seventeen parts get display(data) for every message, whatever its type; there is no part
    // for TYPING.
    holder.getMeTextPart().display(data);
    holder.getOtherTextPart().display(data);
    holder.getMeImagePart().display(data);
    holder.getOtherImagePart().display(data);
    holder.getMeImageTimeoutPart().display(data);
    holder.getOtherImageTimeoutPart().display(data);
    holder.getMeAudioPart().display(data);
    holder.getOtherAudioPart().display(data);
    holder.getMeVideoPart().display(data);
    holder.getOtherVideoPart().display(data);
    holder.getMeFaceTalkPart().display(data);
    holder.getOtherFaceTalkPart().display(data);
    holder.getMeVoiceTalkPart().display(data);
    holder.getOtherVoiceTalkPart().display(data);
    holder.getDisconnectPart().display(data);
    holder.getSystemPart().display(data);
    holder.getUnknownPart().display(data);
  }

  @Override
  public void notifyDataSetChanged() {
    // Collections.sort sorts in place and is stable, so failed and undated messages move to the
    // end while keeping their relative order. The sort runs before super so the redraw sees the
    // new order. getItems() must return a modifiable list or the sort throws.
    Collections.sort(getItems());
    super.notifyDataSetChanged();
  }

  /**
   * Layout and item storage come from ViewHolderAdapter; this class only adds binding and sorting.
   */
  public MessageAdapter(Context context) {
    super(context);
  }

  /**
   * Inner (non-static) class, so each row holder keeps a reference to its adapter; the refresh
   * callback depends on it.
   */
  public final class ViewHolder {
    private MessageViewHolder meTextPart;
    private MessageViewHolder otherTextPart;
    private MessageViewHolder meImagePart;
    private MessageViewHolder otherImagePart;
    private MessageViewHolder meImageTimeoutPart;
    private MessageViewHolder otherImageTimeoutPart;
    private MessageViewHolder meAudioPart;
    private MessageViewHolder otherAudioPart;
    private MessageViewHolder meVideoPart;
    private MessageViewHolder otherVideoPart;
    private MessageViewHolder meFaceTalkPart;
    private MessageViewHolder otherFaceTalkPart;
    private MessageViewHolder meVoiceTalkPart;
    private MessageViewHolder otherVoiceTalkPart;
    private MessageViewHolder disconnectPart;
    private MessageViewHolder systemPart;
    private MessageViewHolder unknownPart;

    public final MessageViewHolder getDisconnectPart() {
      return disconnectPart;
    }

    public final MessageViewHolder getMeAudioPart() {
      return meAudioPart;
    }

    public final MessageViewHolder getMeFaceTalkPart() {
      return meFaceTalkPart;
    }

    public final MessageViewHolder getMeImagePart() {
      return meImagePart;
    }

    public final MessageViewHolder getMeTextPart() {
      return meTextPart;
    }

    public final MessageViewHolder getMeImageTimeoutPart() {
      return meImageTimeoutPart;
    }

    public final MessageViewHolder getMeVideoPart() {
      return meVideoPart;
    }

    public final MessageViewHolder getMeVoiceTalkPart() {
      return meVoiceTalkPart;
    }

    public final MessageViewHolder getOtherAudioPart() {
      return otherAudioPart;
    }

    public final MessageViewHolder getOtherFaceTalkPart() {
      return otherFaceTalkPart;
    }

    public final MessageViewHolder getOtherImagePart() {
      return otherImagePart;
    }

    public final MessageViewHolder getOtherTextPart() {
      return otherTextPart;
    }

    public final MessageViewHolder getOtherImageTimeoutPart() {
      return otherImageTimeoutPart;
    }

    public final MessageViewHolder getOtherVideoPart() {
      return otherVideoPart;
    }

    public final MessageViewHolder getOtherVoiceTalkPart() {
      return otherVoiceTalkPart;
    }

    public final MessageViewHolder getSystemPart() {
      return systemPart;
    }

    public final MessageViewHolder getUnknownPart() {
      return unknownPart;
    }

    /**
     * One callback instance is created per row and shared by all seventeen parts.
     */
    public ViewHolder(final View parentView) {
      // Lets every part ask the adapter to re-sort and redraw.
      final class RefreshCallback extends Lambda<Unit> implements Function0<Unit> {
        RefreshCallback() {
          super(0);
        }

        public final void refresh() {
          // Calls the overridden notifyDataSetChanged, so a refresh from any part re-sorts the
          // items before redrawing.
          MessageAdapter.this.notifyDataSetChanged();
        }

        @Override
        public Unit invoke() {
          refresh();
          return Unit.INSTANCE;
        }
      }

      final RefreshCallback callback = new RefreshCallback();
      // Every part is built over the same parentView, so all seventeen share one row view.
      meTextPart = new MeTextViewHolder(parentView, callback);
      otherTextPart = new OtherTextHolder(parentView, callback);
      meImagePart = new ImageMessageViewHolder(parentView, callback);
      otherImagePart = new OtherImageViewHolder(parentView, callback);
      meImageTimeoutPart = new ImageTimeoutViewHolder(parentView, callback);
      otherImageTimeoutPart = new OtherImageTimeoutViewHolder(parentView, callback);
      meAudioPart = new MeAudioHolder(parentView, callback);
      otherAudioPart = new OtherAudioViewHolder(parentView, callback);
      meVideoPart = new VideoMessageViewHolder(parentView, callback);
      otherVideoPart = new OtherVideoHolder(parentView, callback);
      meFaceTalkPart = new MeFaceTalkHolder(parentView, callback);
      otherFaceTalkPart = new OtherFaceTalkViewHolder(parentView, callback);
      meVoiceTalkPart = new MeVoiceTalkViewHolder(parentView, callback);
      otherVoiceTalkPart = new OtherVoiceTalkHolder(parentView, callback);
      disconnectPart = new DisconnectHolder(parentView, callback);
      systemPart = new SystemMessageViewHolder(parentView, callback);
      unknownPart = new UnknownMessageViewHolder(parentView, callback);
    }
  }
}
