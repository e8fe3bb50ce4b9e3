/*
 * Handles a partner-matched event: handle stores the partner's id, nickname, token, client type,
 * gender and avatar link in SessionInfo, shows the gender-preference toast, posts remaining points
 * on success, acknowledges the matching record when one is given, and then passes to the base
 * handle. getChatMessage builds a system line naming the partner's country.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import java.util.Date;

import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.DisplayUtil;

@Keep
public final class ConnectFcmDto extends AbstractFcmDto {

    private final long userId;
    private final String clientType;
    private final String countryCode;
    private final String nickname;
    private final Gender gender;
    private final int remainPoint;
    private final PreferGenderResult preferGenderResult;
    private final String avatarLink;
    private final long matchingHistoryId;

    /**
     * Gson does not call this constructor when parsing, so payload values reach the final fields
     * by reflection.
     */
    public ConnectFcmDto(long userId,
                         String clientType,
                         String countryCode,
                         String nickname,
                         Gender gender,
                         int remainPoint,
                         PreferGenderResult preferGenderResult,
                         String avatarLink,
                         long matchingHistoryId) {

        this.userId = userId;
        this.clientType = clientType;
        this.countryCode = countryCode;
        this.nickname = nickname;
        this.gender = gender;
        this.remainPoint = remainPoint;
        this.preferGenderResult = preferGenderResult;
        this.avatarLink = avatarLink;
        this.matchingHistoryId = matchingHistoryId;
    }

    public final String getClientType() {
        return clientType;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final Gender getGender() {
        return gender;
    }

    public final String getNickname() {
        return nickname;
    }

    public final long getUserId() {
        return userId;
    }

    @Override
    public Message getChatMessage() {

        // String.format fills the template's placeholder with the country name that DisplayUtil
        // derives from countryCode.
        String message = String.format(ContextHolder.getString(R.string.stranger_in), DisplayUtil.getCountryName(countryCode));
        return new Message(message, Message.MessageType.SYSTEM, null, new Date(), false, false, false, null, 0, null, 1012, null);
    }

    @Override
    public void handle(Context context, Intent intent) {

        SessionInfo.setDefaultOtherUserId(userId);
        SessionInfo.setDefaultOtherNickname(nickname);
        // The partner's token comes from getFromToken(), not from the countryCode field.
        SessionInfo.setDefaultOtherToken(this.getFromToken());
        SessionInfo.setDefaultOtherClientType(clientType);
        // A payload without gender throws NullPointerException here, so neither the toast, the
        // point event, the acknowledgement nor super.handle runs.
        SessionInfo.setDefaultOtherGender(gender.name());
        SessionInfo.setDefaultOtherAvatarLink(avatarLink);

        // SUCCESS and FAILURE post a toast and NONE does nothing; only SUCCESS also posts
        // remainPoint as a PointChangeEvent.
        preferGenderResult.showToast();
        if (preferGenderResult == PreferGenderResult.SUCCESS) {
            EventBus.getInstance().post(new PointChangeEvent(remainPoint));
        }

        // Zero means there is no record to acknowledge; exceptions thrown while starting the
        // request are printed and swallowed so super.handle still runs.
        if (matchingHistoryId != 0L) {
            try {
                CompletableExtensionsKt.processNoAlert(ApiClient.getChattingApi().ackMatchingHistory(matchingHistoryId), context, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.handle(context, intent);
    }

    /**
     * Each constant supplies its own showToast; toasts are posted to a main-looper Handler so they
     * appear on the main thread whichever thread calls handle.
     */
    @Keep
    public enum PreferGenderResult {
        SUCCESS {
            @Override
            public void showToast() {
                new Handler(Looper.getMainLooper()).post(SuccessToastRunnable.INSTANCE);
            }
        },
        FAILURE {
            @Override
            public void showToast() {
                new Handler(Looper.getMainLooper()).post(FailureToastRunnable.INSTANCE);
            }
        },
        NONE {
            @Override
            public void showToast() {
            }
        };

        public abstract void showToast();
    }
}
