/*
 * Sends one message to a group of users chosen by gender, headcount (10, 30 or 50) and country
 * scope, after checking its point cost. On create it loads the per-person price and then the
 * user's points, and shows the required points; each headcount click recomputes that text. The
 * send button checks that all three groups have a selection, that the cost fits the balance and
 * that the message is not blank. It then posts a MessageBulkForm. On success it clears the text,
 * toasts the recipient count and nicknames, and reloads the points. pointPerPerson and userPoint
 * are written by the loading chain and read by the cost check and the text, and both are 0 until
 * the first load finishes.
 */
package kr.pelvara.common.message;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashMap;
import java.util.Iterator;

import kr.pelvara.common.Gender;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.PointProperty;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.SingleExtensionsKt;

public final class BulkMessageActivity extends RxAppCompatActivity {
   /**
    * Comes from PointProperty.getBulkMessagePrice. While it is still 0, calculateRequiredPoint
    * returns 0 for any headcount.
    */
   private int pointPerPerson;
   private HashMap<Integer, View> viewCache;
   /**
    * The balance from getRanchatUser, refreshed after each successful send.
    */
   private int userPoint;

   /**
    * Example: with 30 picked, a price of 5 and a balance of 200, the text is built from 150 and
    * 200. The view is made visible on first call.
    */
   private final void updateRequiredPointView() {
      int requiredPoint = this.calculateRequiredPoint();
      TextView textViewRequiredPoint = (TextView)this.findCachedViewById(ViewIds.textViewRequiredPoint);
      String format = this.getString(StringRes.need_bulk_message_point);
      // The argument order must match need_bulk_message_point: required points first, then the
      // balance.
      String text = String.format(format, requiredPoint, this.userPoint);
      textViewRequiredPoint.setText(text);
      textViewRequiredPoint.setVisibility(View.VISIBLE);
   }

   /**
    * Returns true only when the same-country button is checked. All countries or no selection
    * gives false.
    */
   private final boolean readCountryChecked() {
      SegmentedGroup group = (SegmentedGroup)this.findCachedViewById(ViewIds.segmentedGroupCountry);
      int checkedId = group.getCheckedRadioButtonId();
      boolean checked = true;
      int matched;
      if (checkedId == ViewIds.radioButtonSameCountry) {
         matched = 1;
      } else {
         matched = 0;
      }

      if (matched == 0) {
         checked = false;
      }

      return checked;
   }

   private final Gender readSelectedGender() {
      SegmentedGroup group = (SegmentedGroup)this.findCachedViewById(ViewIds.segmentedGroupGender);
      Gender gender;
      // Any other state, including no selection (-1), yields FEMALE; the send handler rejects -1
      // before this runs.
      if (group.getCheckedRadioButtonId() == ViewIds.radioButtonMale) {
         gender = Gender.MALE;
      } else {
         gender = Gender.FEMALE;
      }

      return gender;
   }

   private final int readSelectedPersonnel() {
      SegmentedGroup group = (SegmentedGroup)this.findCachedViewById(ViewIds.segmentedGroupPersonnel);
      int checkedId = group.getCheckedRadioButtonId();
      // No selection or any other id gives 0, which makes the required cost 0.
      return checkedId == ViewIds.radioButtonPersonnel10 ? 10 : (checkedId == ViewIds.radioButtonPersonnel30 ? 30 : (checkedId == ViewIds.radioButtonPersonnel50 ? 50 : 0));
   }

   private final int calculateRequiredPoint() {
      // Example: 50 people at a price of 20 gives 1000.
      return this.readSelectedPersonnel() * this.pointPerPerson;
   }

   // Loads the point cost per person, then the user's current points.
   private final void loadUserPoints() {
      // ignoreElements turns each stream into a Completable, so andThen starts the user request
      // only after the price stream completes. Both requests run on the io scheduler and are
      // observed on the main thread, so the fields are written there.
      Completable completable = ApiClient.getChattingApi().getPointProperty().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<PointProperty>() {
         @Override
         public final void accept(PointProperty property) {
            BulkMessageActivity.this.pointPerPerson = property.getBulkMessagePrice();
         }
      }).ignoreElements().andThen(ApiClient.getChattingApi().getRanchatUser().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<RanchatUserDto>() {
         @Override
         public final void accept(RanchatUserDto user) {
            BulkMessageActivity.this.userPoint = user.getPoint();
         }
      }).ignoreElements());
      // The callback runs only after both requests complete, so the text uses the new price and
      // balance together.
      CompletableExtensionsKt.process(completable, this, () -> {
         BulkMessageActivity.this.updateRequiredPointView();
         return Unit.INSTANCE;
      }, null);
   }

   // Looks up a view by id and caches it for later lookups.
   public View findCachedViewById(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }

      // A stored null reads the same as a miss, so an id with no view is searched again on each
      // call.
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
      this.setContentView(LayoutIds.activity_bulk_message);
      this.setTitle(this.getString(StringRes.bulk_message));
      // The request runs asynchronously; its result returns on the main thread, where the layout
      // set above already exists.
      this.loadUserPoints();
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setElevation(0.0F);
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      // An empty StateListDrawable draws nothing, so the radio circle is removed from every option
      // and only the segmented styling shows.
      Iterable<RadioButton> radioButtons = CollectionsKt.listOf(new RadioButton[]{(RadioButton)this.findCachedViewById(ViewIds.radioButtonMale), (RadioButton)this.findCachedViewById(ViewIds.radioButtonFemale), (RadioButton)this.findCachedViewById(ViewIds.radioButtonPersonnel10), (RadioButton)this.findCachedViewById(ViewIds.radioButtonPersonnel30), (RadioButton)this.findCachedViewById(ViewIds.radioButtonPersonnel50), (RadioButton)this.findCachedViewById(ViewIds.radioButtonSameCountry), (RadioButton)this.findCachedViewById(ViewIds.radioButtonAllCountries)});
      Iterator<RadioButton> iterator = radioButtons.iterator();

      while(iterator.hasNext()) {
         RadioButton button = iterator.next();
         button.setButtonDrawable(new StateListDrawable());
      }

      // Only the headcount changes the cost, so only these buttons refresh the text.
      radioButtons = CollectionsKt.listOf(new RadioButton[]{(RadioButton)this.findCachedViewById(ViewIds.radioButtonPersonnel10), (RadioButton)this.findCachedViewById(ViewIds.radioButtonPersonnel30), (RadioButton)this.findCachedViewById(ViewIds.radioButtonPersonnel50)});
      iterator = radioButtons.iterator();

      while(iterator.hasNext()) {
         iterator.next().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               BulkMessageActivity.this.updateRequiredPointView();
            }
         });
      }

      this.findCachedViewById(ViewIds.buttonSendBulkMessage).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            SegmentedGroup group = (SegmentedGroup)BulkMessageActivity.this.findCachedViewById(ViewIds.segmentedGroupGender);
            int genderId = group.getCheckedRadioButtonId();
            group = (SegmentedGroup)BulkMessageActivity.this.findCachedViewById(ViewIds.segmentedGroupCountry);
            int countryId = group.getCheckedRadioButtonId();
            group = (SegmentedGroup)BulkMessageActivity.this.findCachedViewById(ViewIds.segmentedGroupPersonnel);
            int personnelId = group.getCheckedRadioButtonId();
            // getCheckedRadioButtonId returns -1 when a group has nothing checked; any such group
            // gets the options toast.
            if (genderId != -1 && countryId != -1 && personnelId != -1) {
               // The balance is checked before the message. A cost equal to the balance passes,
               // because only a strictly greater cost is refused.
               if (BulkMessageActivity.this.calculateRequiredPoint() > BulkMessageActivity.this.userPoint) {
                  Activity activity = BulkMessageActivity.this;
                  Toast.makeText(activity, activity.getString(StringRes.not_enough_point), Toast.LENGTH_SHORT).show();
               } else {
                  EditText editText = (EditText)BulkMessageActivity.this.findCachedViewById(ViewIds.editTextBulkMessage);
                  String message = editText.getText().toString();
                  // Empty or whitespace-only text is refused with the enter-message toast.
                  if (!StringsKt.isBlank(message)) {
                     // All three groups were checked for a selection above, so every reader gets a
                     // real choice here.
                     MessageBulkForm form = new MessageBulkForm(BulkMessageActivity.this.readSelectedGender(), BulkMessageActivity.this.readSelectedPersonnel(), BulkMessageActivity.this.readCountryChecked(), message);
                     SingleExtensionsKt.process(ApiClient.getChattingApi().sendBulkMessages(form), BulkMessageActivity.this, nicknames -> {
                        ((EditText)BulkMessageActivity.this.findCachedViewById(ViewIds.editTextBulkMessage)).setText("");
                        Activity activity = BulkMessageActivity.this;
                        String format = activity.getString(StringRes.success_bulk_message);
                        // Joins the nicknames one per line with no prefix or postfix. A limit of
                        // -1 means no limit, so the "..." truncation never applies.
                        String joinedNicknames = CollectionsKt.joinToString(nicknames, "\n", "", "", -1, "...", null);
                        // Example: three recipients give a count of 3 and three lines of names.
                        String text = String.format(format, nicknames.size(), joinedNicknames);
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                        // Reloading updates the balance and the required-point text after the
                        // send.
                        BulkMessageActivity.this.loadUserPoints();
                        return Unit.INSTANCE;
                     }, null);
                  } else {
                     Activity activity = BulkMessageActivity.this;
                     Toast.makeText(activity, activity.getString(StringRes.enter_bulk_message), Toast.LENGTH_SHORT).show();
                  }
               }
            } else {
               Activity activity = BulkMessageActivity.this;
               Toast.makeText(activity, activity.getString(StringRes.select_bulk_message_options), Toast.LENGTH_SHORT).show();
            }

         }
      });
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Only the home item is handled, by closing the activity; other items go to the default
      // handling.
      if (item.getItemId() != android.R.id.home) {
         return super.onOptionsItemSelected(item);
      }
      this.finish();
      return true;
   }
}
