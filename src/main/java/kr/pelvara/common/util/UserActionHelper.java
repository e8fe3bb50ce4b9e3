/*
 * Creates a chat room with another user after checking the user's room count and premium status on
 * the chatting API, then reports the new point value.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.rxjava3.core.Observable;
import kotlin.Unit;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.room.RoomCountDto;

/**
 * Adds chat rooms, asking for confirmation when the user already has three or more rooms and no premium.
 */
public final class UserActionHelper {

    public static final UserActionHelper INSTANCE = new UserActionHelper();

    private UserActionHelper() {
    }

    /**
     * The callback receives the value returned by createRoom, shows a toast and posts that value
     * on the event bus as a PointChangeEvent.
     */
    private void createRoom(Context context, long otherUserId) {
        SingleExtensionsKt.process(
            ApiClient.getChattingApi().createRoom(otherUserId), context, point -> {
                Toast.makeText(context, StringRes.room_created, Toast.LENGTH_LONG).show();
                EventBus.getInstance().post(new PointChangeEvent(point));
                return Unit.INSTANCE;
            }, null
        );
    }

    /**
     * A null otherUserId stops here with a toast and never reaches the server.
     */
    public void addRoom(Context context, final Long otherUserId) {
        if (otherUserId == null) {
            Toast.makeText(context, StringRes.no_cell_selected, Toast.LENGTH_LONG).show();
            return;
        }

        // Allowed right away below three rooms, otherwise only for premium users.
        Observable<Boolean> addRoomObservable = ApiClient.getChattingApi()
            .getRoomCount()
            .map(RoomCountDto::getRoomCount)
            .map(count -> count < 3)
            .flatMap(allowed -> allowed ? Observable.just(allowed) : ApiClient.getChattingApi()
                .getRanchatUser()
                .map(RanchatUserDto::getPremium));
        // Example: a count of 2 passes straight through as true, while a count of 3 asks
        // getRanchatUser and uses its premium flag. When the result is false, a dialog asks first,
        // and its positive button still creates the room; cancel only closes the dialog.
        SingleExtensionsKt.process(addRoomObservable, context, allowed -> {
            if (allowed) {
                createRoom(context, otherUserId);
            } else {
                new AlertDialog.Builder(context).setTitle(StringRes.confirm)
                    .setMessage(StringRes.room_limit_message)
                    .setPositiveButton(StringRes.confirm, (dialog, which) -> createRoom(context, otherUserId))
                    .setNegativeButton(StringRes.cancel, null)
                    .show();
            }
            // The callback returns Unit because it is a Kotlin function.
            return Unit.INSTANCE;
        }, null);
    }
}
