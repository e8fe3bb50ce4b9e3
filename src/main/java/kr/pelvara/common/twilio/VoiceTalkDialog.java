/*
 * Bottom sheet that offers a voice call, either by joining the room in roomName or by paying
 * pointCost to open a new one. onViewCreated lays out the sheet for the mode that freeMode picks
 * and wires the buttons, and the confirm click makes the same choice again. Joining fetches a
 * Twilio token for roomName. Creating makes a VOICETALK room, chains its token fetch and sends the
 * room name through the presenter. Both paths close the sheet and pass token and room name to
 * TwilioVoiceActivity through startVoiceTalk.
 */
package kr.pelvara.common.twilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.rxjava3.core.Observable;
import kotlin.Unit;

import kr.pelvara.common.ChattingController;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.LeftRightPair;
import kr.pelvara.common.util.SingleExtensionsKt;
import kr.pelvara.common.widget.BottomSheetLayoutFragment;

/**
 * Bottom sheet that either joins an existing voice call room (freeMode true) or pays points to
 * create one; the voice twin of TwilioConfirmDialog. The setters must be called before it is shown.
 */
public final class VoiceTalkDialog extends BottomSheetLayoutFragment {
    /**
     * Used only on the paid path, to send the new room's name to the chat partner, so it must be
     * set before a paid confirm.
     */
    private ChattingController presenter;
    private boolean freeMode;
    private String roomName;
    /**
     * Read only when freeMode is false, both to show the balance and to check it against
     * pointCost.
     */
    private RanchatUserDto currentUser;
    /**
     * Price of a new room; a balance equal to it is enough, since only a smaller balance blocks.
     */
    private int pointCost;

    public VoiceTalkDialog() {
        setLayoutRes(LayoutIds.dialog_voice_talk);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts from the affordable state, with the warning hidden and confirm enabled; the paid
        // branch below reverses both when the balance is short.
        TextView pointInsufficientView = view.findViewById(ViewIds.textViewPointInsufficient);
        pointInsufficientView.setVisibility(View.GONE);
        Button confirmButton = view.findViewById(ViewIds.buttonConfirm);
        confirmButton.setEnabled(true);
        TextView descriptionView = view.findViewById(ViewIds.textViewVoiceTalkDialogDescription);
        // Joining costs nothing, so the point balance is hidden and no point check is done.
        if (this.freeMode) {
            view.findViewById(ViewIds.layoutCurrentPoint).setVisibility(View.GONE);
            descriptionView.setText(this.getString(StringRes.voicetalk_join_description));
        } else {
            ((TextView) view.findViewById(ViewIds.textViewCurrentPoint)).setText(String.valueOf(currentUser.getPoint()));
            descriptionView.setText(String.format(this.getString(StringRes.voicetalk_description), this.pointCost));
            // E.g. a balance of 30 against a cost of 50 shows the warning and disables confirm,
            // while 50 against 50 leaves confirm usable.
            if (currentUser.getPoint() < this.pointCost) {
                pointInsufficientView.setVisibility(View.VISIBLE);
                confirmButton.setEnabled(false);
            }
        }

        confirmButton.setOnClickListener(clicked -> {
            Context context = VoiceTalkDialog.this.requireContext();
            ChatApi chatApi = RetrofitManager.INSTANCE.getChattingApi();
            // All three flags are false, the same call Observable.processNoAlert makes; roomName
            // is read when the click happens, not when the view was made.
            if (VoiceTalkDialog.this.freeMode) {
                // Joining an existing room: fetch a token for it and open the call.
                RetrofitManager.INSTANCE.process(context, chatApi.getTwilioToken(VoiceTalkDialog.this.roomName), tokenDto -> {
                    // dismissAllowingStateLoss lets the sheet close even if the host saved its
                    // state while the token request was running.
                    VoiceTalkDialog.this.dismissAllowingStateLoss();
                    startVoiceTalk(context, tokenDto.getToken(), VoiceTalkDialog.this.roomName);
                    return Unit.INSTANCE;
                }, null, false, false, false);
            } else if (VoiceTalkDialog.this.currentUser.getPoint() < VoiceTalkDialog.this.pointCost) {
                Toast.makeText(context, StringRes.point_insufficient, Toast.LENGTH_SHORT).show();
            } else {
                // Creating a new room: create it, fetch its token, then invite the partner and open the call.
                Observable<LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto>> observable = chatApi.createTwilioRoom(TwilioRoomType.VOICETALK).concatMap(new RoomTokenFlatMapper(chatApi));
                // processWithProgress shows progress and offers Retry; the pair's left is the
                // created room and its right is that room's token.
                SingleExtensionsKt.processWithProgress(observable, context, pair -> {
                    String name = pair.getLeft().getName();
                    VoiceTalkDialog.this.presenter.sendVoiceTalkMessage(name);
                    VoiceTalkDialog.this.dismiss();
                    startVoiceTalk(context, pair.getRight().getToken(), name);
                    return Unit.INSTANCE;
                }, null);
            }
        });
        view.findViewById(ViewIds.buttonCancel).setOnClickListener(clicked -> VoiceTalkDialog.this.dismiss());
    }

    // The extras keys must match what TwilioVoiceActivity reads.
    private static void startVoiceTalk(Context context, String token, String roomName) {
        context.startActivity(new Intent(context, TwilioVoiceActivity.class).putExtra("twilio.access.token", token).putExtra("twilio.room.name", roomName));
    }

    public final ChattingController getPresenter() {
        return this.presenter;
    }

    public final boolean isFreeMode() {
        return this.freeMode;
    }

    public final String getRoomName() {
        return this.roomName;
    }

    public final RanchatUserDto getCurrentUser() {
        return this.currentUser;
    }

    /**
     * The chat test reads this to check the price the sheet was given.
     */
    public final int getPointCost() {
        return this.pointCost;
    }

    public final void setPresenter(ChattingController presenter) {
        this.presenter = presenter;
    }

    public final void setFreeMode(boolean freeMode) {
        this.freeMode = freeMode;
    }

    public final void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public final void setCurrentUser(RanchatUserDto currentUser) {
        this.currentUser = currentUser;
    }

    public final void setPointCost(int pointCost) {
        this.pointCost = pointCost;
    }
}
