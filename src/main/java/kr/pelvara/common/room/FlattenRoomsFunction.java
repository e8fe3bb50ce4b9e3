package kr.pelvara.common.room;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

/**
 * Returns the list as an Iterable so the stream emits each room separately.
 */
final class FlattenRoomsFunction implements Function<List<RoomDto>, Iterable<RoomDto>> {
    public static final FlattenRoomsFunction INSTANCE = new FlattenRoomsFunction();

    @Override
    public final Iterable<RoomDto> apply(List<RoomDto> rooms) {
        return rooms;
    }
}
