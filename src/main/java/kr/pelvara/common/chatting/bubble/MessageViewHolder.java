/*
 * Base for chat bubble holders, each owning one included layout inside a row view. display decides
 * visibility through the subclass's accepts, stores the message in a field, and then calls bind.
 * For messages whose type is marked as from the other side, it then sets up the other party's name
 * and avatar. The status helpers read that stored field, so subclasses may call them only from
 * bind or later. The notify callback is kept so subclasses can ask the list to redraw after
 * changing a message.
 */
package kr.pelvara.common.chatting.bubble;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.util.ContextExtensionsKt;

public abstract class MessageViewHolder {
    /**
     * Set by display just before bind; null until the first accepted message.
     */
    protected Message message;
    private Function0<Unit> notifyDataSetChanged;

    private ViewGroup layout;

    private TextView nameView;
    private CircleImageView profileImage;

    public MessageViewHolder(View parentView, int layoutRes, Function0<Unit> notifyDataSetChanged) {
        this.notifyDataSetChanged = notifyDataSetChanged;
        layout = parentView.findViewById(layoutRes);
        nameView = parentView.findViewById(R.id.textViewStrangerName);
        profileImage = parentView.findViewById(R.id.imageViewProfile);
    }

    protected final ViewGroup getLayout() {
        return layout;
    }

    protected final Function0<Unit> getNotifyCallback() {
        return notifyDataSetChanged;
    }

    public abstract boolean accepts(Message.MessageType type);

    public abstract void bind(Message message);

    public final void display(Message message) {
        boolean isAccept = accepts(message.getType());
        // Nothing else runs for a rejected type, so the field keeps the last accepted message.
        layout.setVisibility(isAccept ? View.VISIBLE : View.GONE);
        if (!isAccept) return;

        // Must come before bind, because showSentAt, showErrorIcon and showReadCheck read this
        // field rather than a parameter.
        this.message = message;
        bind(message);

        boolean isOther = message.getType().getOtherMessage();

        if (isOther) {
            // Name and profile are hidden when the linked message comes from the same side
            if (message.getQuoted() != null && message.getType().getOtherMessage() == message.getQuoted().getType().getOtherMessage()) {
                // INVISIBLE keeps the avatar's space in the layout while GONE removes the name.
                // The return skips the visibility lines below.
                nameView.setVisibility(View.GONE);
                profileImage.setVisibility(View.INVISIBLE);
                return;
            } else {
                nameView.setText(SessionInfo.getOtherNickname());
                // The female colors are used only when the stored gender equals the enum name
                // FEMALE. Any other value, including null, gets the male colors.
                profileImage.setBorderColor(ContextExtensionsKt.color(ContextHolder.getContext(),
                        Gender.FEMALE.name().equals(SessionInfo.getOtherGender()) ? R.color.bubbleBorderOtherFemale : R.color.bubbleBorderOtherMale));
                profileImage.setCircleBackgroundColor(ContextExtensionsKt.color(ContextHolder.getContext(),
                        Gender.FEMALE.name().equals(SessionInfo.getOtherGender()) ? R.color.bubbleBackgroundOtherFemale : R.color.bubbleBackgroundOtherMale));
                Glide.with(profileImage).load(SessionInfo.getOtherAvatarLink()).into(profileImage);
            }
        }
        // Reached for own messages, which hide both views, and for other-side messages that skip
        // the early return, which show both.
        profileImage.setVisibility(isOther ? View.VISIBLE : View.GONE);
        nameView.setVisibility(isOther ? View.VISIBLE : View.GONE);
    }

    protected final void showSentAt(TextView textViewSentAt) {
        // The pattern gives the AM/PM marker and then 12-hour time, so 15:07 prints as "PM 03:07"
        // in an English locale. The marker text follows the default locale.
        SimpleDateFormat format = new SimpleDateFormat("a hh:mm");
        textViewSentAt.setText(format.format(message.getSentAt()));
    }

    protected final void showErrorIcon(ImageView imageViewError) {
        imageViewError.setVisibility(message.isError() ? View.VISIBLE : View.GONE);
    }

    protected final void showReadCheck(ImageView imageViewReadCheck) {
        if (message.isError()) {
            imageViewReadCheck.setVisibility(View.GONE);
        } else {
            imageViewReadCheck.setVisibility(View.VISIBLE);

            // Progress wins over read, and read over pending. If none is set, the icon keeps
            // whatever image it had, which may come from an earlier bind.
            if (message.isProgress())
                imageViewReadCheck.setImageResource(R.drawable.ic_read_check_progress);
            else if (message.isRead())
                imageViewReadCheck.setImageResource(R.drawable.ic_read_check_read);
            else if (message.isPending())
                imageViewReadCheck.setImageResource(R.drawable.ic_read_check_pending);
        }
    }
}
