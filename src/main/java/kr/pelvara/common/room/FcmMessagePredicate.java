package kr.pelvara.common.room;

import io.reactivex.rxjava3.functions.Predicate;

import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto;

/**
 * True only for text, image, image-timeout, video and audio message notifications. Any other
 * AbstractFcmDto subtype, or null, gives false.
 */
final class FcmMessagePredicate implements Predicate<AbstractFcmDto> {
    public static final FcmMessagePredicate INSTANCE = new FcmMessagePredicate();

    @Override
    public final boolean test(AbstractFcmDto dto) {
        return (dto instanceof TextMessageFcmDto)
            || (dto instanceof ImageMessageFcmDto)
            || (dto instanceof ImageTimeoutMessageFcmDto)
            || (dto instanceof VideoMessageFcmDto)
            || (dto instanceof AudioMessageFcmDto);
    }
}
