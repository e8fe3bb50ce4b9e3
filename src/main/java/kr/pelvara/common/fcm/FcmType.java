/*
 * Maps each push type name to the DTO class its JSON payload parses into, plus a flag for
 * chat-content types. handle parses the payload with Gson into that class, lets the resulting DTO
 * run its own handle with an Intent whose action is the constant's name, and returns the DTO.
 */
package kr.pelvara.common.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.google.gson.Gson;

import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto;
import kr.pelvara.common.fcm.dto.ChatRoomAllowFcmDto;
import kr.pelvara.common.fcm.dto.ConnectFcmDto;
import kr.pelvara.common.fcm.dto.DisconnectFcmDto;
import kr.pelvara.common.fcm.dto.FaceTalkMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto;
import kr.pelvara.common.fcm.dto.NoticeFcmDto;
import kr.pelvara.common.fcm.dto.PointUpdateFcmDto;
import kr.pelvara.common.fcm.dto.PremiumFcmDto;
import kr.pelvara.common.fcm.dto.ReadMessageFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;
import kr.pelvara.common.fcm.dto.TypingFcmDto;
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto;
import kr.pelvara.common.fcm.dto.VoiceTalkMessageFcmDto;

/**
 * Constant names double as Intent actions, so renaming one changes the action string the DTOs
 * receive.
 */
@Keep
public enum FcmType {

    CONNECT(ConnectFcmDto.class, false),
    DISCONNECT(DisconnectFcmDto.class, false),
    /**
     * Seven constants pass true: the text, image, audio, video, face-talk, voice-talk and
     * image-timeout messages; the other eight are control or status events.
     */
    MESSAGE(TextMessageFcmDto.class, true),
    IMAGE_MESSAGE(ImageMessageFcmDto.class, true),
    AUDIO_MESSAGE(AudioMessageFcmDto.class, true),
    VIDEO_MESSAGE(VideoMessageFcmDto.class, true),
    FACETALK_MESSAGE(FaceTalkMessageFcmDto.class, true),
    VOICETALK_MESSAGE(VoiceTalkMessageFcmDto.class, true),
    TYPING(TypingFcmDto.class, false),
    IMAGE_TIMEOUT_MESSAGE(ImageTimeoutMessageFcmDto.class, true),
    READ_MESSAGE(ReadMessageFcmDto.class, false),
    NOTICE(NoticeFcmDto.class, false),
    ROOM_ALLOW(ChatRoomAllowFcmDto.class, false),
    PREMIUM(PremiumFcmDto.class, false),
    POINT_CHANGE(PointUpdateFcmDto.class, false);

    private final Class<? extends AbstractFcmDto> typeClass;
    private final boolean isTalkType;

    FcmType(Class<? extends AbstractFcmDto> typeClass, boolean isTalkType) {
        this.typeClass = typeClass;
        this.isTalkType = isTalkType;
    }

    public final Class<? extends AbstractFcmDto> getTypeClass() {
        return typeClass;
    }

    public final AbstractFcmDto handle(Context context, String json) {

        // An empty json returns null without parsing; a null json throws NullPointerException from
        // isEmpty.
        if (typeClass == null || json.isEmpty()) return null;

        // fromJson can return null, for example for a JSON null literal, so in that case the DTO's
        // handle is skipped and null is returned.
        AbstractFcmDto fcmDto = new Gson().fromJson(json, typeClass);
        if (fcmDto != null) fcmDto.handle(context, new Intent(name()));
        return fcmDto;
    }

    public final boolean isTalkType() {
        return isTalkType;
    }
}
