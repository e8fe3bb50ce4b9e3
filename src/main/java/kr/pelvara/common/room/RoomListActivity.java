package kr.pelvara.common.room;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kr.pelvara.common.ColorIds;
import kr.pelvara.common.Gender;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.MenuIds;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.RoomMessageReadEvent;
import kr.pelvara.common.bus.event.UserBlockEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.entity.MessageEntity;
import kr.pelvara.common.entity.cache.RoomMessageCache;
import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.ContextExtensionsKt;
import kr.pelvara.common.util.DimensionKt;
import kr.pelvara.common.util.DisplayUtil;
import kr.pelvara.common.util.SingleExtensionsKt;

/**
 * Lists the user's chat rooms. The list reloads on create, on resume, on pull-to-refresh, after a
 * UserBlockEvent and after message notifications. A long press opens a multi-select action mode
 * for deleting rooms or blocking their users.
 */
public final class RoomListActivity extends RxAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Mask 7 sets all three section indices to -1, so no section header shows until setRooms
     * computes them.
     */
    private final RoomAdapter adapter = new RoomAdapter(0, 0, 0, 7, null);
    private Snackbar snackbar;

    private HashMap<Integer, View> viewCache;

    /**
     * Insertion-ordered set of rooms picked in action mode. contains and remove go by RoomDto's
     * equals and hashCode.
     */
    private final Set<RoomDto> selectedRoomDtoSet = new LinkedHashSet<>();

    /**
     * Non-null only while the selection action mode is open. Row taps check it to choose between
     * opening a room and toggling selection.
     */
    private ActionMode actionMode;

    /**
     * The snackbar is built once and reused on later calls. A count of zero only makes sure it
     * exists and shows nothing.
     */
    private final void showDeletedSnackbar(int count) {
        if (snackbar == null) {
            // checkNotNull throws NullPointerException if the layout has no layoutRoomList view.
            RelativeLayout container = (RelativeLayout) findCachedView(ViewIds.layoutRoomList);
            Intrinsics.checkNotNull(container);
            snackbar = Snackbar
                .make(container, "", Snackbar.LENGTH_LONG);

            snackbar.setActionTextColor(Color.YELLOW);

            snackbar
                .setAction(StringRes.close, new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        Intrinsics.checkNotNull(RoomListActivity.this.snackbar);
                        snackbar.dismiss();
                    }
                });
        }

        // Zero leaves the current snackbar text and state untouched.
        if (count == 0) {
            return;
        }

        // The format uses the default locale, so a count of 3 is rendered into room_is_deleted
        // with local digits.
        snackbar.setText(String.format(
            Locale.getDefault(),
            getString(StringRes.room_is_deleted),
            count
        ));

        if (
            snackbar.isShown()
        ) {
            return;
        }

        snackbar.show();
    }

    /**
     * onResume also calls onRefresh, so a fresh start fetches the rooms twice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(StringRes.room_list_title);
        setContentView(LayoutIds.activity_room_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The bar stays flat while browsing. A long press raises it to 4dp, and
            // onDestroyActionMode sets it back to 0.
            actionBar.setElevation(0.0f);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = (RecyclerView) findCachedView(ViewIds.listViewRoom);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        ((SwipeRefreshLayout) findCachedView(ViewIds.swipeRefreshLayoutRoom))
            .setOnRefreshListener(this);

        ((SwipeRefreshLayout) findCachedView(ViewIds.swipeRefreshLayoutRoom))
            .setColorSchemeResources(ColorIds.swipe_refresh);

        // Initial load. The spinner is turned off by whichever handler processWithProgress runs.
        onRefresh();

        // Blocking a user can remove rooms, so every UserBlockEvent reloads the list.
        EventBus.getInstance()
            .toObservable(
                UserBlockEvent.class
            )
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(
                new Consumer<UserBlockEvent>() {
                    @Override
                    public final void accept(UserBlockEvent event) {
                        onRefresh();
                    }
                }
            );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here, and it closes this screen. Every other item goes
        // to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        finish();
        return true;
    }

    /**
     * Reloads because messages may have been received or read while another screen was in front.
     * It then listens for notifications, and FcmMessagePredicate decides which ones count.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onRefresh();
        EventBus.getInstance()
            .toObservable(
                AbstractFcmDto.class
            )
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .filter(FcmMessagePredicate.INSTANCE)
            .debounce(1L, TimeUnit.SECONDS)
            .subscribe(
                new Consumer<AbstractFcmDto>() {
                    @Override
                    public final void accept(AbstractFcmDto dto) {
                        onRefresh();
                    }
                }
            );
    }

    /**
     * Fetches the rooms and sets the empty label from the whole list. Each room is then processed
     * on its own to fill its last-message fields from RoomMessageCache. Finally the rooms are
     * collected back into a list for the handlers. The empty check must come before flattening,
     * because the per-room stage never sees an empty list.
     */
    @Override
    public void onRefresh() {
        Observable roomsObservable = ApiClient.getChattingApi()
            .getRooms()
            .observeOn(AndroidSchedulers.mainThread())
            .map(
                new Function<List<RoomDto>, List<RoomDto>>() {
                    @Override
                    public final List<RoomDto> apply(List<RoomDto> roomDtos) {
                        // The label shows for a null or empty list.
                        TextView textView = (TextView) findCachedView(ViewIds.textViewEmpty);
                        textView.setVisibility(
                            roomDtos == null || roomDtos.isEmpty() ? View.VISIBLE : View.GONE
                        );

                        return roomDtos;
                    }
                }
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .flatMapIterable(FlattenRoomsFunction.INSTANCE)
            .map(
                new Function<RoomDto, RoomDto>() {
                    @Override
                    public final RoomDto apply(RoomDto roomDto) {
                        // Each room gets a system "initial" message dated at epoch 0 (new
                        // Date(0L)), but only when the cache has no system message for it yet.
                        RoomMessageCache cache = RoomMessageCache.INSTANCE;
                        if (cache.getLastSystemMessage(roomDto.getRoomId()) == null) {
                            cache.insertMessage(
                                roomDto.getRoomId(),
                                new Message(
                                    getString(StringRes.room_initial_message),
                                    Message.MessageType.SYSTEM,
                                    null,
                                    new Date(0L),
                                    false,
                                    false,
                                    false,
                                    null,
                                    0L,
                                    null,
                                    1012,
                                    null
                                )
                            );
                        }

                        // A non-system last message supplies the room's type, read flag, time and
                        // preview text.
                        MessageEntity lastMessage = cache.getLastMessage(roomDto.getRoomId());
                        if (
                            lastMessage != null
                                && lastMessage.getType() != Message.MessageType.SYSTEM
                        ) {
                            roomDto.setType(lastMessage.getType());
                            roomDto.setLastMessageRead(lastMessage.getRead());
                            roomDto.setLastMessageReceivedAt(lastMessage.getSendAt());
                            roomDto.setLastMessage(lastMessage.getDisplayMessage());
                            return roomDto;
                        }

                        // Rooms with only system messages show the default text and their creation
                        // time. They count as read, so they never get the unread mark.
                        roomDto.setType(Message.MessageType.SYSTEM);
                        roomDto.setLastMessageRead(true);
                        roomDto.setLastMessage(getString(StringRes.room_default_last_message));
                        roomDto.setLastMessageReceivedAt(roomDto.getCreated());
                        return roomDto;
                    }
                }
            )
            .toList()
            .toObservable();
        // Runs with the collected list, in this order: replace the adapter data, pass deleteMessagesOfOtherRooms'
        // result for the fetched ids to showDeletedSnackbar, stop the spinner, then post whether
        // any room is unread.
        final class RoomsLoadedHandler extends Lambda implements Function1 {
            RoomsLoadedHandler() {
                super(1);
            }

            public final void onRoomsLoaded(List<RoomDto> roomDtos) {
                adapter.setRooms(CollectionsKt.sorted(roomDtos));
                // collectionSizeOrDefault uses the list size and falls back to 10 only for
                // non-collections.
                ArrayList<Long> roomIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(roomDtos, 10));
                for (RoomDto roomDto : roomDtos) {
                    roomIds.add(roomDto.getRoomId());
                }
                int deletedCount = RoomMessageCache.INSTANCE.deleteMessagesOfOtherRooms(roomIds);
                showDeletedSnackbar(deletedCount);
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findCachedView(ViewIds.swipeRefreshLayoutRoom);
                swipeRefreshLayout.setRefreshing(false);
                // A room is unread when its last message is not read and its type reports
                // getOtherMessage. checkNotNull throws if a room's type is null.
                boolean unreadMessages = false;
                for (RoomDto element : roomDtos) {
                    if (!element.getLastMessageRead()) {
                        Message.MessageType type = element.getType();
                        Intrinsics.checkNotNull(type);
                        if (type.getOtherMessage()) {
                            unreadMessages = true;
                            break;
                        }
                    }
                }
                // Posted on every load, whether the result is true or false.
                EventBus.getInstance().post(new RoomMessageReadEvent(unreadMessages));
            }

            @Override
            public Object invoke(Object roomDtos) {
                onRoomsLoaded((List<RoomDto>) roomDtos);
                return Unit.INSTANCE;
            }
        }
        // Second callback given to processWithProgress. It only turns the spinner off.
        final class RefreshStopHandler extends Lambda implements Function0 {

            RefreshStopHandler() {
                super(0);
            }

            public final void hideRefreshing() {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findCachedView(ViewIds.swipeRefreshLayoutRoom);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public Object invoke() {
                hideRefreshing();
                return Unit.INSTANCE;
            }
        }
        SingleExtensionsKt.processWithProgress(
            roomsObservable,
            RoomListActivity.this,
            new RoomsLoadedHandler(),
            new RefreshStopHandler());
    }

    // Caches findViewById lookups by view id
    public View findCachedView(int id) {
        // A null lookup result is stored but looked up again on the next call, since get returns
        // null in both cases.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View viewById = viewCache.get(id);
        if (viewById == null) {
            viewById = findViewById(id);
            viewCache.put(id, viewById);
        }
        return viewById;
    }


    /**
     * Each of the three indices marks the first room of a section and gets a header there. -1
     * means that section is absent. setRooms recomputes all three.
     */
    public final class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.ViewHolder> {
        private final List<RoomDto> rooms;
        private int firstAvailableIndex;
        private int waitingAcceptanceIndex;
        private int acceptanceRequestingIndex;

        public RoomAdapter(int firstAvailableIndex, int waitingAcceptanceIndex, int acceptanceRequestingIndex) {
            this.firstAvailableIndex = firstAvailableIndex;
            this.waitingAcceptanceIndex = waitingAcceptanceIndex;
            this.acceptanceRequestingIndex = acceptanceRequestingIndex;
            rooms = new ArrayList<>();
        }

        // Bits of defaultMask mark the indices that fall back to -1
        public RoomAdapter(int firstAvailableIndex, int waitingAcceptanceIndex, int acceptanceRequestingIndex,
                           int defaultMask, DefaultConstructorMarker marker) {
            // For example, mask 7 makes all three -1, and mask 2 resets only
            // waitingAcceptanceIndex.
            this((defaultMask & 1) != 0 ? -1 : firstAvailableIndex,
                (defaultMask & 2) != 0 ? -1 : waitingAcceptanceIndex,
                (defaultMask & 4) != 0 ? -1 : acceptanceRequestingIndex);
        }

        @Override
        public void onBindViewHolder(RoomAdapter.ViewHolder holder, int position) {
            final RoomDto room = rooms.get(position);
            View itemView = holder.itemView;
            // Visibility is set in both branches because recycled rows keep the previous row's
            // state.
            if (firstAvailableIndex != position && waitingAcceptanceIndex != position && acceptanceRequestingIndex != position) {
                RelativeLayout layoutSector = itemView.findViewById(ViewIds.layoutSector);
                layoutSector.setVisibility(View.GONE);
            } else {
                RelativeLayout layoutSector = itemView.findViewById(ViewIds.layoutSector);
                layoutSector.setVisibility(View.VISIBLE);
                TextView textViewSector = itemView.findViewById(ViewIds.textViewSector);
                // If one position starts several sections, sectorLabelRes picks
                // waiting-my-acceptance first, then acceptance-requesting, then available.
                textViewSector.setText(getString(sectorLabelRes(position)));
            }

            TextView textViewNickname = itemView.findViewById(ViewIds.textViewNickname);
            textViewNickname.setText(room.getNickname());
            TextView textViewContent = itemView.findViewById(ViewIds.textViewContent);
            textViewContent.setText(room.getLastMessage());
            TextView textViewReceivedAt = itemView.findViewById(ViewIds.textViewReceivedAt);
            textViewReceivedAt.setText(DisplayUtil.formatTimeAgo(room.getLastMessageReceivedAt()));
            ImageView imageViewUnreadMark = itemView.findViewById(ViewIds.imageViewUnreadMark);
            // The mark shows only for an unread message from the other party.
            int visibility = View.GONE;
            if (!room.getLastMessageRead()) {
                Message.MessageType type = room.getType();
                Intrinsics.checkNotNull(type);
                if (type.getOtherMessage()) {
                    visibility = View.VISIBLE;
                }
            }
            imageViewUnreadMark.setVisibility(visibility);
            // Cancels any pending Glide load for this view, so a recycled row does not receive the
            // previous room's avatar.
            Glide.with(RoomListActivity.this).clear((CircleImageView) itemView.findViewById(ViewIds.imageViewGender));
            CircleImageView imageViewGender = itemView.findViewById(ViewIds.imageViewGender);
            // FEMALE gets its own border and background colors. Any other value, null included,
            // uses the default colors.
            int color = Gender.FEMALE == room.getGender() ? ColorIds.gender_female_border : ColorIds.gender_default_border;
            imageViewGender.setBorderColor(ContextExtensionsKt.color(RoomListActivity.this, color));
            int backgroundColor = Gender.FEMALE == room.getGender() ? ColorIds.gender_female_background : ColorIds.gender_default_background;
            imageViewGender.setCircleBackgroundColor((
                ContextExtensionsKt.color(RoomListActivity.this, backgroundColor)
            ));
            Glide.with((CircleImageView) itemView.findViewById(ViewIds.imageViewGender))
                .load(room.getAvatarLink())
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into((CircleImageView) itemView.findViewById(ViewIds.imageViewGender));
            RelativeLayout layoutBackground = itemView.findViewById(ViewIds.layoutRoomItem);
            // The highlight comes from the selection set on every bind, so notifyDataSetChanged
            // repaints it after a selection change.
            int background = selectedRoomDtoSet.contains(room) ? ColorIds.room_selected : ColorIds.room_unselected;
            layoutBackground.setBackgroundColor(ContextExtensionsKt.color(RoomListActivity.this, background));
            // In action mode a tap toggles selection. Otherwise the tap opens RoomActivity with
            // the room under "key.room.dto", marks the cached last message read, rebroadcasts the
            // unread state and rebinds all rows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ActionMode mode = actionMode;
                    if (mode != null) {
                        updateSelection(room, mode);
                        return;
                    }

                    Intent intent = new Intent(RoomListActivity.this, RoomActivity.class);
                    intent.putExtra("key.room.dto", room);
                    startActivity(intent);

                    RoomMessageCache cache = RoomMessageCache.INSTANCE;
                    MessageEntity lastMessage = cache.getLastMessage(room.getRoomId());
                    // Only messages from the other party are marked read.
                    if (lastMessage != null && lastMessage.getType().getOtherMessage()) {
                        lastMessage.setRead(true);
                        cache.updateMessage(lastMessage);
                        room.setLastMessageRead(true);
                    }

                    boolean unreadMessages = false;
                    for (RoomDto element : getRooms()) {
                        if (!element.getLastMessageRead()) {
                            Message.MessageType type = element.getType();
                            Intrinsics.checkNotNull(type);
                            if (type.getOtherMessage()) {
                                unreadMessages = true;
                                break;
                            }
                        }
                    }

                    EventBus.getInstance()
                        .post(
                            new RoomMessageReadEvent(unreadMessages));

                    notifyDataSetChanged();
                }
            });
            // The action mode starts only if none is active. While one is open, false leaves the
            // long press unconsumed.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    if (actionMode != null) {
                        return false;
                    } else {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setElevation(DimensionKt.dpToPx(4));
                        }

                        actionMode = RoomListActivity.this.startActionMode((new ActionMode.Callback() {
                            @Override
                            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                                int itemId = item.getItemId();
                                if (itemId == ViewIds.menuDeleteRooms) {
                                    // An empty selection consumes the click without a dialog. This
                                    // also keeps the list reduced below from being empty.
                                    if (selectedRoomDtoSet.isEmpty()) {
                                        return true;
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(RoomListActivity.this);
                                        builder.setMessage(StringRes.confirm_delete_rooms);
                                        builder.setPositiveButton(StringRes.delete, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                // One delete call per selected room. As each
                                                // completes, it refreshes the list and drops that
                                                // room from the cache.
                                                ArrayList<Completable> completables =
                                                    new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selectedRoomDtoSet, 10));
                                                for (final RoomDto roomDto : selectedRoomDtoSet) {
                                                    completables.add(ApiClient.getChattingApi().leaveRoom(roomDto.getRoomId()).doOnComplete(new Action() {
                                                        @Override
                                                        public final void run() {
                                                            onRefresh();
                                                            RoomMessageCache.INSTANCE.deleteRoomMessages(roomDto.getRoomId());
                                                        }
                                                    }));
                                                }
                                                Iterator<Completable> iterator = completables.iterator();
                                                if (!iterator.hasNext()) {
                                                    // The reduce needs at least one element, and the
                                                    // empty check before the dialog is what supplies it.
                                                    throw new UnsupportedOperationException("Empty collection can't be reduced.");
                                                }
                                                // The calls are combined pairwise with plus, in
                                                // selection order.
                                                Completable merged = iterator.next();
                                                while (iterator.hasNext()) {
                                                    merged = CompletableExtensionsKt.plus(merged, iterator.next());
                                                }
                                                CompletableExtensionsKt.processWithProgress(merged, RoomListActivity.this, new Function0<Unit>() {
                                                    @Override
                                                    public Unit invoke() {
                                                        // Finishing the mode runs onDestroyActionMode, which
                                                        // clears the selection and flattens the bar.
                                                        mode.finish();
                                                        return Unit.INSTANCE;
                                                    }
                                                }, null);
                                            }
                                        })
                                            .setNegativeButton(StringRes.cancel, null).show();
                                        return true;
                                    }
                                }
                                // Same flow as delete, but it blocks each room's user by getUserId
                                // and still removes the cache by room id.
                                if (itemId == ViewIds.menuBlockUsers) {
                                    if (selectedRoomDtoSet.isEmpty()) {
                                        return true;
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(RoomListActivity.this);
                                        builder.setMessage(StringRes.confirm_block_users);
                                        builder.setPositiveButton(
                                            StringRes.block,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(DialogInterface dialog, int which) {
                                                    ArrayList<Completable> completables =
                                                        new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selectedRoomDtoSet, 10));
                                                    for (final RoomDto roomDto : selectedRoomDtoSet) {
                                                        completables.add(ApiClient.getChattingApi().blockUser(roomDto.getUserId()).doOnComplete(new Action() {
                                                            @Override
                                                            public final void run() {
                                                                onRefresh();
                                                                RoomMessageCache.INSTANCE.deleteRoomMessages(roomDto.getRoomId());
                                                            }
                                                        }));
                                                    }
                                                    Iterator<Completable> iterator = completables.iterator();
                                                    if (!iterator.hasNext()) {
                                                        throw new UnsupportedOperationException("Empty collection can't be reduced.");
                                                    }
                                                    Completable merged = iterator.next();
                                                    while (iterator.hasNext()) {
                                                        merged = CompletableExtensionsKt.plus(merged, iterator.next());
                                                    }
                                                    CompletableExtensionsKt.processWithProgress(merged, RoomListActivity.this, new Function0<Unit>() {
                                                        @Override
                                                        public Unit invoke() {
                                                            mode.finish();
                                                            return Unit.INSTANCE;
                                                        }
                                                    }, null);
                                                }
                                            }
                                        )
                                            .setNegativeButton(StringRes.cancel, null).show();
                                        return true;
                                    }
                                }
                                // Toggles the selection: if not all rooms are picked, all are
                                // added; if all are, the set is cleared. For 3 of 5 the title
                                // becomes "5 Selected", and for 5 of 5 it becomes "0 Selected".
                                // Clearing here leaves the mode open.
                                if (itemId == ViewIds.menuSelectAll) {
                                    if (selectedRoomDtoSet.size() != getRooms().size()) {
                                        selectedRoomDtoSet.addAll(getRooms());
                                    } else {
                                        selectedRoomDtoSet.clear();
                                    }

                                    mode.setTitle(selectedRoomDtoSet.size() + " Selected");
                                    notifyDataSetChanged();
                                    return true;
                                }
                                // Unknown items return false so other handlers can take them.
                                return false;
                            }

                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                MenuInflater inflater = mode.getMenuInflater();
                                inflater.inflate(MenuIds.menu_room_list, menu);
                                updateSelection(room, mode);
                                return true;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                actionMode = null;
                                ActionBar actionBar = getSupportActionBar();
                                if (actionBar != null) {
                                    actionBar.setElevation(0.0f);
                                }

                                selectedRoomDtoSet.clear();
                                notifyDataSetChanged();
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                // Keeps select-all in the overflow menu.
                                menu.findItem(ViewIds.menuSelectAll).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                                return true;
                            }
                        }));
                        view.setSelected(true);
                        return true;
                    }
                }
            });
        }

        @Override
        public RoomAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RoomAdapter.ViewHolder(parent);
        }

        @Override
        public int getItemCount() {
            return rooms.size();
        }

        public final List<RoomDto> getRooms() {
            return rooms;
        }

        /**
         * Copies into the adapter's own list, then finds the first index for each flag. A loop
         * that runs off the end leaves index equal to size, which becomes -1. For isAvailable
         * flags [false, true, true] the index is 1; with none true it is 3, so -1; an empty list
         * also gives -1.
         */
        public void setRooms(List<RoomDto> newDataList) {
            rooms.clear();
            rooms.addAll(newDataList);
            Iterator<RoomDto> iterator = rooms.iterator();

            int index;
            for (index = 0; iterator.hasNext(); ++index) {
                if (iterator.next().isAvailable()) {
                    break;
                }
            }

            if (index == rooms.size()) {
                index = -1;
            }
            firstAvailableIndex = index;
            iterator = rooms.iterator();

            for (index = 0; iterator.hasNext(); ++index) {
                if (iterator.next().isWaitingMyAcceptance()) {
                    break;
                }
            }

            if (index == rooms.size()) {
                index = -1;
            }
            waitingAcceptanceIndex = index;
            iterator = rooms.iterator();

            for (index = 0; iterator.hasNext(); ++index) {
                if (iterator.next().isAcceptanceRequesting()) {
                    break;
                }
            }

            if (index == rooms.size()) {
                index = -1;
            }
            acceptanceRequestingIndex = index;
            notifyDataSetChanged();
        }

        // Header label for the first room of each section
        private final int sectorLabelRes(int adapterPosition) {
            // Returns -1 for a position that starts no section. It is called only for positions
            // that start one.
            return adapterPosition == waitingAcceptanceIndex ? StringRes.sector_waiting_my_acceptance : (
                adapterPosition == acceptanceRequestingIndex ? StringRes.sector_acceptance_requesting :
                    adapterPosition == firstAvailableIndex ? StringRes.sector_available : -1
            );
        }

        /**
         * Toggles the room in the selection. Emptying the set finishes the mode, whose teardown
         * clears it again. For example, with 2 selected, tapping one of them gives "1 Selected".
         */
        private final void updateSelection(RoomDto room, ActionMode mode) {
            if (selectedRoomDtoSet.contains(room)) {
                selectedRoomDtoSet.remove(room);
            } else {
                selectedRoomDtoSet.add(room);
            }

            if (selectedRoomDtoSet.isEmpty()) {
                mode.finish();
            }

            mode.setTitle(selectedRoomDtoSet.size() + " Selected");
            notifyDataSetChanged();
        }

        public final class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(ViewGroup parent) {
                // attachToRoot is false because RecyclerView adds the row itself.
                super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_room, parent, false));
            }
        }
    }
}
