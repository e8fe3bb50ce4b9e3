package kr.pelvara.common.twilio;

import f.a.a.e.d_2;

import kr.pelvara.common.util.LeftRightPair;

// Pairs the created room with the access token fetched for it.
final class RoomTokenPairMapper<T, R> implements d_2<TwilioAccessTokenDto, LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto>> {
    /**
     * Emits the room captured at construction together with each token received.
     */
    @Override
    public final LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto> apply(TwilioAccessTokenDto tokenDTO) {
        return LeftRightPair.Companion.of(this.roomDto, tokenDTO);
    }

    /**
     * One instance per created room, so the pair always holds that room.
     */
    RoomTokenPairMapper(TwilioRoomDto roomDto) {
        this.roomDto = roomDto;
    }

    private final TwilioRoomDto roomDto;
}
