/*
 * Serves as the concatMap step after room creation. For each TwilioRoomDto it requests a token by
 * the room's name from ChatApi. It then maps each emitted token through RoomTokenPairMapper, so
 * downstream receives the room and its token as one pair.
 */
package kr.pelvara.common.twilio;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.util.LeftRightPair;

// Fetches an access token for a newly created room and emits both together.
final class RoomTokenFlatMapper implements Function<TwilioRoomDto, ObservableSource<? extends LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto>>> {
    @Override
    public final ObservableSource<? extends LeftRightPair<TwilioRoomDto, TwilioAccessTokenDto>> apply(TwilioRoomDto roomDto) {
        // The room object is handed to the pair mapper so it is still available once the token
        // arrives later.
        return this.chatApi.getTwilioToken(roomDto.getName()).map(new RoomTokenPairMapper(roomDto));
    }

    RoomTokenFlatMapper(ChatApi chatApi) {
        this.chatApi = chatApi;
    }

    private final ChatApi chatApi;
}
