/*
 * Holds the room given at construction. For each token emitted, it builds a LeftRightPair with the
 * room on the left and the token on the right, which is the order the dialog's success handler
 * reads them back in.
 */
package kr.pelvara.common.twilio;

import io.reactivex.rxjava3.functions.Function;

import kr.pelvara.common.util.LeftRightPair;

// Pairs the created room with the access token fetched for it.
final class RoomTokenPairMapper implements Function<TwilioAccessTokenDto, LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto>> {
    @Override
    public final LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto> apply(TwilioAccessTokenDto tokenDto) {
        return LeftRightPair.Companion.of(this.roomDto, tokenDto);
    }

    RoomTokenPairMapper(TwilioRoomDto roomDto) {
        this.roomDto = roomDto;
    }

    private final TwilioRoomDto roomDto;
}
