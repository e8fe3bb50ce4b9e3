/*
 * Shows the user's past matches, fetched from the chatting API, as a list, with an empty-state
 * text when none come back. onCreate sets up the RecyclerView and requests the histories. The
 * success callback installs a MatchingHistoryAdapter over the returned list and shows or hides the
 * empty text. Each row shows the matched user's gender colours, avatar, nickname and match time.
 * Tapping a row opens a sheet menu: the send-message action fetches the current user before
 * showing SendMessageDialog, and the user action passes the matched user's id to
 * UserActionHelper.addRoom.
 */
package kr.pelvara.common.matching;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;
import java.util.List;

import kr.pelvara.common.ColorIds;
import kr.pelvara.common.Gender;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.MenuIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.friend.SendMessageDialog;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.ContextExtensionsKt;
import kr.pelvara.common.util.DisplayUtil;
import kr.pelvara.common.util.SingleExtensionsKt;
import kr.pelvara.common.util.UserActionHelper;
import kr.pelvara.common.widget.GridSpacingDecoration;
import ru.whalemare.sheetmenu.ActionItem;
import ru.whalemare.sheetmenu.SheetMenu;
import ru.whalemare.sheetmenu.layout.LinearLayoutProvider;

public final class MatchingHistoryActivity extends RxAppCompatActivity {
   /**
    * Created lazily on first lookup and filled only by findCachedViewById. It is a raw map, so the
    * int id is boxed to an Integer key.
    */
   private HashMap viewCache;

   // Looks up a view by id and caches it for later lookups.
   public View findCachedViewById(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      // A stored null reads the same as a miss, so an id with no view is searched again on every
      // call.
      View view = (View)this.viewCache.get(viewId);
      if (view == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Every cached lookup below resolves against this layout, so it must be set before any
      // findCachedViewById call.
      this.setContentView(LayoutIds.activity_matching_history);
      this.setTitle(StringRes.matching_history);
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setElevation(0.0F);
         // The Up arrow's press reaches onOptionsItemSelected as android.R.id.home.
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      RecyclerView recyclerView = (RecyclerView)this.findCachedViewById(ViewIds.recyclerViewMatchingHistory);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      ((RecyclerView)this.findCachedViewById(ViewIds.recyclerViewMatchingHistory)).addItemDecoration(new GridSpacingDecoration(0, 0));
      // No error handler: HTTP errors are shown and the list stays empty.
      SingleExtensionsKt.process(RetrofitManager.INSTANCE.getChattingApi().getMatchingHistories(), this, historyList -> {
         // This runs only after the request succeeds, and it is the only place an adapter is set.
         // Until then the list has no adapter and shows nothing.
         RecyclerView historyView = (RecyclerView)MatchingHistoryActivity.this.findCachedViewById(ViewIds.recyclerViewMatchingHistory);
         historyView.setAdapter(new MatchingHistoryActivity.MatchingHistoryAdapter(historyList));
         TextView textViewEmpty = (TextView)MatchingHistoryActivity.this.findCachedViewById(ViewIds.textViewEmpty);
         int visibility;
         // With an empty list the empty text shows; otherwise GONE hides it and it takes no layout
         // space.
         if (historyList.isEmpty()) {
            visibility = View.VISIBLE;
         } else {
            visibility = View.GONE;
         }

         textViewEmpty.setVisibility(visibility);
         // The callback is a Kotlin function type, so it must return Unit.
         return Unit.INSTANCE;
      }, null);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Only the home item is handled here, by closing the activity; true marks it as consumed.
      if (item.getItemId() != android.R.id.home) {
         return super.onOptionsItemSelected(item);
      }
      this.finish();
      return true;
   }

   public final class MatchingHistoryAdapter extends RecyclerView.Adapter<MatchingHistoryActivity.MatchingHistoryAdapter.HistoryViewHolder> {
      /**
       * Holds the list passed in by reference and reads it for both the count and each bind.
       */
      private final List<MatchingHistoryDto> items;

      public MatchingHistoryAdapter(List<MatchingHistoryDto> dataList) {
         super();
         this.items = dataList;
      }

      @Override
      public int getItemCount() {
         return this.items.size();
      }

      @Override
      public void onBindViewHolder(MatchingHistoryActivity.MatchingHistoryAdapter.HistoryViewHolder holder, int position) {
         // RecyclerView supplies a position from 0 to getItemCount() - 1.
         final MatchingHistoryDto dto = this.items.get(position);
         View itemView = holder.itemView;
         CircleImageView imageViewGender = itemView.findViewById(ViewIds.imageViewGender);
         int colorRes;
         // Any gender other than MALE, including null, takes the female colours.
         if (dto.getGender() == Gender.MALE) {
            colorRes = ColorIds.gender_male_border;
         } else {
            colorRes = ColorIds.gender_female_border;
         }

         imageViewGender.setBorderColor(ContextExtensionsKt.color(MatchingHistoryActivity.this, colorRes));
         CircleImageView genderBackground = itemView.findViewById(ViewIds.imageViewGender);
         if (dto.getGender() == Gender.MALE) {
            colorRes = ColorIds.gender_male_background;
         } else {
            colorRes = ColorIds.gender_female_background;
         }

         genderBackground.setCircleBackgroundColor(ContextExtensionsKt.color(MatchingHistoryActivity.this, colorRes));
         // Glide.with(view) ties the request to that view's host lifecycle, and into() replaces
         // any earlier load on the same recycled view.
         Glide.with((CircleImageView)itemView.findViewById(ViewIds.imageViewGender))
               .load(dto.getAvatarLink())
               .circleCrop()
               .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
               .into((CircleImageView)itemView.findViewById(ViewIds.imageViewGender));
         TextView textView = itemView.findViewById(ViewIds.textViewNickname);
         textView.setText(dto.getNickname());
         textView = itemView.findViewById(ViewIds.textViewMatchedAt);
         textView.setText(DisplayUtil.formatTimeAgo(dto.getCreatedAt()));
         // Holders are reused for other positions, so the listener is set again on every bind. It
         // captures the dto of the row bound most recently.
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               String nickname = dto.getNickname();
               LinearLayoutProvider layoutProvider = new LinearLayoutProvider();
               // Menu items are told apart by id; any id other than the two actions below does
               // nothing.
               Function1<ActionItem, Unit> onMenuItemClick = menuItem -> {
                  int itemId = menuItem.getId();
                  if (itemId == ViewIds.actionSendMessage) {
                     // The dialog opens only after the current user's info arrives, so it gets
                     // both the sender info and the matched user's id as receiver.
                     SingleExtensionsKt.process(ApiClient.getChattingApi().getRanchatUser(), MatchingHistoryActivity.this, myInfo -> {
                        SendMessageDialog dialog = new SendMessageDialog();
                        dialog.setMyInfo(myInfo);
                        dialog.setReceiverId(dto.getUserId());
                        FragmentTransaction transaction = MatchingHistoryActivity.this.getSupportFragmentManager().beginTransaction();
                        // The tag lets the fragment manager find this fragment later.
                        transaction.add(dialog, "SendMailDialog");
                        transaction.commit();
                        return Unit.INSTANCE;
                     }, null);
                  } else if (itemId == ViewIds.actionUser) {
                     UserActionHelper.INSTANCE.addRoom(MatchingHistoryActivity.this, dto.getUserId());
                  }

                  return Unit.INSTANCE;
               };
               // The sheet is built from the matching_history menu resource, with the row's
               // nickname as its title.
               new SheetMenu(MatchingHistoryActivity.this, MenuIds.matching_history, nickname, onMenuItemClick, null, layoutProvider, false)
                     .show(MatchingHistoryActivity.this);
            }
         });
      }

      @Override
      public MatchingHistoryActivity.MatchingHistoryAdapter.HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return new MatchingHistoryActivity.MatchingHistoryAdapter.HistoryViewHolder(parent);
      }

      public final class HistoryViewHolder extends RecyclerView.ViewHolder {
         public HistoryViewHolder(ViewGroup parent) {
            // attachToRoot is false because RecyclerView attaches the item view itself; parent is
            // passed so the layout params resolve.
            super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_matching_history, parent, false));
         }
      }
   }
}
