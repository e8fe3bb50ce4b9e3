/*
 * Shows SYSTEM messages as a single text taken from the message content, with no time, status
 * icons or listeners; the base class's display handles visibility.
 */
package kr.pelvara.common.chatting.bubble;

import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

public final class SystemMessageViewHolder extends MessageViewHolder{

    private final TextView textView;

    public SystemMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.include_message_system, notifyDataSetChanged);

        textView = parentView.findViewById(R.id.textViewMessageSystem);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.SYSTEM == messageType;
    }

    @Override
    public void bind(Message message) {
        bindText(message);
    }

    public void bindText(Message message) {
        // Content is set as is, with no formatting.
        textView.setText(message.getContent());
    }
}
