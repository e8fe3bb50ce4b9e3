/*
 * Shows a list of blocked users fetched from the chatting API and lets each one be unblocked.
 * onCreate sets up the layout and action bar, then loadBlockedUsers fetches the list and installs
 * a new BlockedUserAdapter. Tapping a row opens a sheet menu. Choosing unblock calls the API
 * behind a progress indicator and, on success, calls loadBlockedUsers again so the list is rebuilt
 * from the server. View lookups on the activity go through findCachedViewById, which keeps found
 * views in viewCache.
 */
package kr.pelvara.common.friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;
import java.util.List;

import kr.pelvara.common.ColorIds;
import kr.pelvara.common.Gender;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.MenuIds;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.ContextExtensionsKt;
import kr.pelvara.common.util.DisplayUtil;
import kr.pelvara.common.util.SingleExtensionsKt;
import ru.whalemare.sheetmenu.ActionItem;
import ru.whalemare.sheetmenu.SheetMenu;

public final class BlockedUserActivity extends RxAppCompatActivity {

  /**
   * Lazily created map from view id to the view found for it, filled only by findCachedViewById.
   */
  private HashMap<Integer, View> viewCache;

  /**
   * Each successful response replaces the adapter with a new one holding the returned list, rather
   * than updating the existing adapter.
   */
  private final void loadBlockedUsers() {
    SingleExtensionsKt.process(RetrofitManager.INSTANCE.getChattingApi().getBlockedUsers(), this, new Function1<List<OtherUserDto>, Unit>() {
      @Override
      public Unit invoke(List<OtherUserDto> users) {
        RecyclerView listViewBlockedUser = (RecyclerView) BlockedUserActivity.this.findCachedViewById(ViewIds.listViewBlockedUser);
        listViewBlockedUser.setAdapter(new BlockedUserActivity.BlockedUserAdapter(users));
        return Unit.INSTANCE;
      }
    }, null);
  }

  /**
   * Checks viewCache first and falls back to findViewById only on a miss. A null result is stored
   * too, but because get then returns null it is searched again on the next call. It must run
   * after setContentView for the list view to be found.
   */
  public View findCachedViewById(int viewId) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap<>();
    }

    View view = this.viewCache.get(viewId);
    if (view == null) {
      view = this.findViewById(viewId);
      this.viewCache.put(viewId, view);
    }

    return view;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(LayoutIds.activity_blocked_user);
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      // Zero elevation removes the shadow under the action bar.
      actionBar.setElevation(0.0F);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    this.setTitle(StringRes.blocked_users);
    RecyclerView listViewBlockedUser = (RecyclerView) this.findCachedViewById(ViewIds.listViewBlockedUser);
    // The layout manager is attached before loading starts, so the adapter installed later has a
    // layout to render into.
    listViewBlockedUser.setLayoutManager(new LinearLayoutManager(this));
    this.loadBlockedUsers();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the up arrow (android.R.id.home) is handled here, by closing the screen; every other
    // item goes to the superclass.
    if (item.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    } else {
      this.finish();
      return true;
    }
  }

  /**
   * Binds a fixed list of blocked users to rows. The list is held as given and never changed here,
   * so a refresh means building a new adapter.
   */
  public final class BlockedUserAdapter extends RecyclerView.Adapter<BlockedUserActivity.BlockedUserAdapter.BlockedUserViewHolder> {
    private final List<OtherUserDto> items;

    public BlockedUserAdapter(List<OtherUserDto> dataList) {
      super();
      this.items = dataList;
    }

    @Override
    public int getItemCount() {
      return this.items.size();
    }

    @Override
    public void onBindViewHolder(BlockedUserActivity.BlockedUserAdapter.BlockedUserViewHolder holder, int position) {
      // Rows are recycled, so every bound value, the image request and the click listener are set
      // again here for each position.
      final OtherUserDto user = this.items.get(position);
      View itemView = holder.itemView;
      TextView textViewNickname = itemView.findViewById(ViewIds.textViewNickname);
      textViewNickname.setText(user.getNickname());
      TextView textViewCountry = itemView.findViewById(ViewIds.textViewCountry);
      textViewCountry.setText(DisplayUtil.getCountryName(user.getCountryCode()));
      RequestManager requestManager = Glide.with(BlockedUserActivity.this);
      // Clearing any earlier Glide request on this recycled image view keeps an avatar still
      // loading for a previous user from landing in this row.
      requestManager.clear((CircleImageView) itemView.findViewById(ViewIds.imageViewGender));
      CircleImageView imageViewGender = itemView.findViewById(ViewIds.imageViewGender);
      // Only Gender.FEMALE picks the female colours. Any other value, including null, picks the
      // male border and background.
      imageViewGender.setBorderColor(ContextExtensionsKt.color(BlockedUserActivity.this, Gender.FEMALE == user.getGender() ? ColorIds.gender_female : ColorIds.gender_male));
      imageViewGender = itemView.findViewById(ViewIds.imageViewGender);
      imageViewGender.setCircleBackgroundColor(ContextExtensionsKt.color(BlockedUserActivity.this, Gender.FEMALE == user.getGender() ? ColorIds.gender_female_background : ColorIds.gender_male_background));
      // The avatar is cropped to a circle and cached on disk by Glide's automatic strategy.
      Glide.with((CircleImageView) itemView.findViewById(ViewIds.imageViewGender))
          .load(user.getAvatarLink()).circleCrop().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
          .into((CircleImageView) itemView.findViewById(ViewIds.imageViewGender));
      // Any click listener left on the avatar is removed, leaving the row click below as the one
      // that opens the menu.
      itemView.findViewById(ViewIds.imageViewGender).setOnClickListener(null);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View clickedView) {
          // Sheet menu offering to unblock the user; the list is reloaded once the unblock succeeds
          new SheetMenu(BlockedUserActivity.this, MenuIds.blocked_user_menu, user.getNickname(), new Function1<ActionItem, Unit>() {
            @Override
            public Unit invoke(ActionItem item) {
              if (item.getId() == ViewIds.menuUnblock) {
                // The unblock runs with a progress indicator, and on success the whole list is
                // fetched again so the screen matches the server.
                CompletableExtensionsKt.processWithProgress(ApiClient.getChattingApi().unblockUser(user.getRanchatUserId()), BlockedUserActivity.this, new Function0<Unit>() {
                  @Override
                  public Unit invoke() {
                    BlockedUserActivity.this.loadBlockedUsers();
                    return Unit.INSTANCE;
                  }
                }, null);
              }
              return Unit.INSTANCE;
            }
          }).show(BlockedUserActivity.this);
        }
      });
    }

    @Override
    public BlockedUserActivity.BlockedUserAdapter.BlockedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new BlockedUserViewHolder(parent);
    }

    public final class BlockedUserViewHolder extends RecyclerView.ViewHolder {
      public BlockedUserViewHolder(ViewGroup parent) {
        // Inflates item_blocked_user with the parent supplying layout parameters but without
        // attaching it, since RecyclerView attaches rows itself.
        super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_blocked_user, parent, false));
      }
    }
  }
}
