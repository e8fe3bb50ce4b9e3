/*
 * Drives the face-talk confirmation sheet: onViewCreated fills the sheet from fields set
 * beforehand, and the confirm button then takes one of three paths. In free mode it asks ChatApi
 * for a token for the stored room name. Otherwise, with too few points it only shows a toast; with
 * enough, it creates a FACETALK room, chains RoomTokenFlatMapper to fetch that room's token, and
 * sends a face-talk chat message through the presenter. Both success paths dismiss the sheet and
 * start TwilioVideoActivity with the token, the room name and the video and audio switch states as
 * extras.
 */
package kr.pelvara.common.twilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import io.reactivex.rxjava3.core.Observable;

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
 * Bottom sheet that either joins an existing call room (freeMode true) or pays points to create
 * one; the setters must be called before it is shown.
 */
public final class TwilioConfirmDialog extends BottomSheetLayoutFragment {
    /**
     * Used only on the paid path; the success handler checks it for null and throws if it was
     * never set.
     */
    private ChattingController chattingPresenter;
    /**
     * Cost of creating a room, compared with userDto.getPoint() both when the view is built and
     * again on click. For example, needing 50 while holding 30 shows the warning and disables
     * confirm.
     */
    private int requiredPoint;
    /**
     * True joins the room named in roomName; false creates a new room and charges points.
     */
    private boolean freeMode;
    /**
     * Read only in free mode, where the click handler requires it to be non-null.
     */
    private String roomName;
    /**
     * Dereferenced without a check in paid mode, so it must be set before the view is created when
     * freeMode is false.
     */
    private RanchatUserDto userDto;

    public TwilioConfirmDialog() {
        // The layout is set in the constructor, so it is in place before any view is created.
        setLayoutRes(LayoutIds.dialog_twilio_confirm);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // The warning is hidden and confirm enabled first, so each view creation starts from the
        // same state before the mode checks below may change it.
        TextView pointInsufficientView = (TextView) this.getChildView(ViewIds.textViewPointInsufficient);
        Intrinsics.checkExpressionValueIsNotNull(pointInsufficientView, "textViewPointInsufficient");
        pointInsufficientView.setVisibility(View.GONE);
        Button confirmButton = (Button) this.getChildView(ViewIds.buttonConfirm);
        Intrinsics.checkExpressionValueIsNotNull(confirmButton, "buttonConfirm");
        confirmButton.setEnabled(true);
        // A join costs nothing, so the point row is hidden and the join text replaces the pricing
        // text.
        if (this.freeMode) {
            LinearLayout currentPointLayout = (LinearLayout) this.getChildView(ViewIds.layoutCurrentPoint);
            Intrinsics.checkExpressionValueIsNotNull(currentPointLayout, "layoutCurrentPoint");
            currentPointLayout.setVisibility(View.GONE);
            TextView dialogDescriptionView = (TextView) this.getChildView(ViewIds.textViewFaceTalkDialogDescription);
            Intrinsics.checkExpressionValueIsNotNull(dialogDescriptionView, "textViewFaceTalkDialogDescription");
            dialogDescriptionView.setText(this.getString(StringRes.facetalk_join_description));
        } else {
            TextView currentPointView = (TextView) this.getChildView(ViewIds.textViewCurrentPoint);
            Intrinsics.checkExpressionValueIsNotNull(currentPointView, "textViewCurrentPoint");
            currentPointView.setText(String.valueOf(userDto.getPoint()));
            TextView descriptionView = (TextView) this.getChildView(ViewIds.textViewFaceTalkDialogDescription);
            String format = this.getString(StringRes.facetalk_description);
            Intrinsics.checkExpressionValueIsNotNull(format, "getString(R.string.facetalk_description)");
            // The format's placeholder is filled with requiredPoint, boxed for String.format.
            String description = String.format(format, Integer.valueOf(this.requiredPoint));
            Intrinsics.checkExpressionValueIsNotNull(description, "java.lang.String.format(format, *args)");
            descriptionView.setText(description);
            // The check is strictly less-than, so a balance equal to the cost, for example 50 of
            // 50, keeps confirm enabled.
            if (userDto.getPoint() < this.requiredPoint) {
                TextView insufficientView = (TextView) this.getChildView(ViewIds.textViewPointInsufficient);
                Intrinsics.checkExpressionValueIsNotNull(insufficientView, "textViewPointInsufficient");
                insufficientView.setVisibility(View.VISIBLE);
                Button insufficientConfirmButton = (Button) this.getChildView(ViewIds.buttonConfirm);
                Intrinsics.checkExpressionValueIsNotNull(insufficientConfirmButton, "buttonConfirm");
                insufficientConfirmButton.setEnabled(false);
            }
        }

        ((Button) this.getChildView(ViewIds.buttonConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (TwilioConfirmDialog.this.freeMode) {
                    // Joining an existing room: fetch a token for it and open the call.
                    RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
                    ChatApi chatApi = retrofitManager.getChattingApi();
                    Context context = TwilioConfirmDialog.this.getContext();
                    // A null context or a null roomName throws here, before any request is issued.
                    Intrinsics.checkNotNull(context);
                    Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                    String currentRoomName = TwilioConfirmDialog.this.roomName;
                    Intrinsics.checkNotNull(currentRoomName);
                    Function1<TwilioAccessTokenDto, Unit> onTokenReceived = new Function1<TwilioAccessTokenDto, Unit>() {
                        @Override
                        public Unit invoke(TwilioAccessTokenDto tokenDto) {
                            Intrinsics.checkParameterIsNotNull(tokenDto, "<name for destructuring parameter 0>");
                            String token = tokenDto.getToken();
                            // dismissAllowingStateLoss does not fail if state was saved while the
                            // token request was pending; the paid path below uses plain dismiss.
                            TwilioConfirmDialog.this.dismissAllowingStateLoss();
                            Context startContext = TwilioConfirmDialog.this.getContext();
                            Intrinsics.checkNotNull(startContext);
                            // The token and room name go under the twilio.* keys, and the two
                            // switch states are added as booleans, so the call opens with the
                            // camera and microphone choices made in the sheet.
                            Intent intent = (new Intent(TwilioConfirmDialog.this.getContext(), TwilioVideoActivity.class)).putExtra("twilio.access.token", token).putExtra("twilio.room.name", TwilioConfirmDialog.this.roomName);
                            Switch videoSwitch = (Switch) TwilioConfirmDialog.this.getChildView(ViewIds.switchVideo);
                            Intrinsics.checkExpressionValueIsNotNull(videoSwitch, "switchVideo");
                            Intent videoIntent = intent.putExtra("twilio.video.enabled", videoSwitch.isChecked());
                            Switch audioSwitch = (Switch) TwilioConfirmDialog.this.getChildView(ViewIds.switchAudio);
                            Intrinsics.checkExpressionValueIsNotNull(audioSwitch, "switchAudio");
                            startContext.startActivity(videoIntent.putExtra("twilio.audio.enabled", audioSwitch.isChecked()));
                            return Unit.INSTANCE;
                        }
                    };

                    // onTokenReceived runs only when the request emits a token; no error callback
                    // is supplied from this dialog.
                    retrofitManager.process(context, chatApi.getTwilioToken(currentRoomName), onTokenReceived, null, false, false, false);

                } else if (TwilioConfirmDialog.this.userDto.getPoint() < TwilioConfirmDialog.this.requiredPoint) {
                    Toast.makeText(TwilioConfirmDialog.this.getContext(), StringRes.point_insufficient, Toast.LENGTH_SHORT).show();
                } else {
                    // Creating a new room: create it, fetch its token, then notify the chat and open the call.
                    ChatApi chatApi = RetrofitManager.INSTANCE.getChattingApi();
                    // concatMap starts the token request only after the room arrives, and keeps
                    // the results in room order.
                    Observable<LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto>> observable = chatApi.createTwilioRoom(TwilioRoomType.FACETALK).concatMap(new RoomTokenFlatMapper(chatApi));
                    Intrinsics.checkExpressionValueIsNotNull(observable, "observable");
                    Context context = TwilioConfirmDialog.this.getContext();
                    Intrinsics.checkNotNull(context);
                    Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                    Function1<LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto>, Unit> onRoomCreated = new Function1<LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto>, Unit>() {
                        @Override
                        public Unit invoke(LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto> pair) {
                            TwilioRoomDto roomDto = pair.getLeft();
                            TwilioAccessTokenDto tokenDto = pair.getRight();
                            ChattingController presenter = TwilioConfirmDialog.this.chattingPresenter;
                            Intrinsics.checkNotNull(presenter);
                            // The new room's name is posted to the chat before the call screen
                            // opens.
                            presenter.sendFaceTalkMessage(roomDto.getName());
                            TwilioConfirmDialog.this.dismiss();
                            Context startContext = TwilioConfirmDialog.this.getContext();
                            Intrinsics.checkNotNull(startContext);
                            Intent intent = (new Intent(TwilioConfirmDialog.this.getContext(), TwilioVideoActivity.class)).putExtra("twilio.access.token", tokenDto.getToken()).putExtra("twilio.room.name", roomDto.getName());
                            Switch videoSwitch = (Switch) TwilioConfirmDialog.this.getChildView(ViewIds.switchVideo);
                            Intrinsics.checkExpressionValueIsNotNull(videoSwitch, "switchVideo");
                            Intent videoIntent = intent.putExtra("twilio.video.enabled", videoSwitch.isChecked());
                            Switch audioSwitch = (Switch) TwilioConfirmDialog.this.getChildView(ViewIds.switchAudio);
                            Intrinsics.checkExpressionValueIsNotNull(audioSwitch, "switchAudio");
                            startContext.startActivity(videoIntent.putExtra("twilio.audio.enabled", audioSwitch.isChecked()));
                            return Unit.INSTANCE;
                        }
                    };

                    // onRoomCreated receives the room-and-token pair; null is passed for the error
                    // handler.
                    SingleExtensionsKt.processWithProgress(observable, context, onRoomCreated, null);
                }
            }
        });
        ((Button) this.getChildView(ViewIds.buttonCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // Cancel only dismisses; no request is made and no points are involved.
                TwilioConfirmDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared so views from the destroyed hierarchy are not returned once a new
        // view exists.
        this.clearViewCache();
    }

    // Child views looked up by id, cached until the view is destroyed.
    private HashMap viewCache;

    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    /**
     * Returns the cached view or looks it up in the current view and caches the result. With no
     * view it returns null and caches nothing. A null from findViewById is cached as null, so the
     * next call looks it up again.
     */
    public View getChildView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View childView = (View) this.viewCache.get(id);
        if (childView == null) {
            View view = this.getView();
            if (view == null) {
                return null;
            } else {
                childView = view.findViewById(id);
                this.viewCache.put(id, childView);
                return childView;
            }
        } else {
            return childView;
        }
    }

    public final ChattingController getChattingPresenter() {
        return this.chattingPresenter;
    }

    public final int getRequiredPoint() {
        return this.requiredPoint;
    }

    public final boolean isFreeMode() {
        return this.freeMode;
    }

    public final String getRoomName() {
        return this.roomName;
    }

    public final RanchatUserDto getUserDto() {
        return this.userDto;
    }

    public final void setChattingPresenter(ChattingController chattingPresenter) {
        Intrinsics.checkParameterIsNotNull(chattingPresenter, "chattingPresenter");
        this.chattingPresenter = chattingPresenter;
    }

    public final void setRequiredPoint(int requiredPoint) {
        // There is no range check; with 0, any non-negative balance passes the point check.
        this.requiredPoint = requiredPoint;
    }

    public final void setFreeMode(boolean freeMode) {
        this.freeMode = freeMode;
    }

    public final void setRoomName(String roomName) {
        // Unlike requiredPoint and freeMode, this setter and setUserDto reject null.
        Intrinsics.checkParameterIsNotNull(roomName, "roomName");
        this.roomName = roomName;
    }

    public final void setUserDto(RanchatUserDto userDto) {
        Intrinsics.checkParameterIsNotNull(userDto, "userDto");
        this.userDto = userDto;
    }
}
