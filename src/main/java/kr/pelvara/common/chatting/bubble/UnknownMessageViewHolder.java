/*
 * Shows messages of the UNKNOWN type as a fixed layout stamped with their time. The whole bubble
 * becomes a link to this app's store page, through a market URI built from the running package
 * name.
 */
package kr.pelvara.common.chatting.bubble;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

public final class UnknownMessageViewHolder extends MessageViewHolder{

    private final TextView receivedAtView;
    private final View rootView;

    public UnknownMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.include_message_unknown, notifyDataSetChanged);
        // rootView is the same view as getLayout(), the included layout, so the tap area is the
        // whole bubble.
        rootView = getLayout();
        receivedAtView = parentView.findViewById(R.id.textViewUnknownReceivedAt);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.UNKNOWN == messageType;
    }

    @Override
    public void bind(Message message) {
        // Same "a hh:mm" pattern as showSentAt in the base class, applied directly to the message
        // argument.
        SimpleDateFormat format = new SimpleDateFormat("a hh:mm");
        receivedAtView.setText(format.format(message.getSentAt()));
        // opens the app's store page
        rootView.setOnClickListener(v -> {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The package name is read from the view's context at tap time, so the link targets
            // the app that is running.
            intent.setData(Uri.parse("market://details?id=" + rootView.getContext().getPackageName()));
            rootView.getContext().startActivity(intent);
        });
    }
}
