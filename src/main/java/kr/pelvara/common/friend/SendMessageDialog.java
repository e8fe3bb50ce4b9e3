/*
 * Dialog for writing a message to one user and sending it at a cost in points. The caller sets
 * receiverId and myInfo before showing it, and onSaveInstanceState and onCreate carry both across
 * recreation. onViewCreated shows the current point balance and wires the buttons. Send checks the
 * text and the balance and asks for confirmation. Then sendMessage posts the message, announces
 * the new balance through the EventBus and closes the dialog. View lookups go through
 * findCachedViewById, whose cache clearViewCache empties when the view is destroyed.
 */
package kr.pelvara.common.friend;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Completable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.text.NumberFormat;
import java.util.HashMap;

import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CodeValidator;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.ContextExtensionsKt;
import kr.pelvara.common.widget.LayoutDialogFragment;

public final class SendMessageDialog extends LayoutDialogFragment {
   /**
    * Id of the user the message goes to; it is unboxed to a long when sending.
    */
   private Long receiverId;
   /**
    * The sender's own data. Its point balance is shown and checked here but never changed by this
    * dialog.
    */
   public RanchatUserDto myInfo;
   private HashMap<Integer, View> viewCache;

   public final RanchatUserDto getMyInfo() {
      return this.myInfo;
   }

   public final void setMyInfo(RanchatUserDto value) {
      this.myInfo = value;
   }

   public final Long getReceiverId() {
      return this.receiverId;
   }

   public final void setReceiverId(Long value) {
      this.receiverId = value;
   }

   private final void sendMessage(String message) {
      ChatApi chatApi = ApiClient.getChattingApi();
      long receiver = this.receiverId;
      // MessageForm carries the receiver id and the text exactly as typed, untrimmed.
      Completable request = chatApi.sendMessage(new MessageForm(receiver, message));
      Context context = this.requireContext();
      // On success the new balance is computed from myInfo. A balance of 25 posts a
      // PointChangeEvent of 15, while myInfo itself still holds 25.
      CompletableExtensionsKt.processWithProgress(request, context, new Function0<Unit>() {
         @Override
         public Unit invoke() {
            Context context = SendMessageDialog.this.requireContext();
            ContextExtensionsKt.showToast(context, StringRes.message_sent, Toast.LENGTH_SHORT);
            // Sending a message costs 10 points
            EventBus.getInstance().post(new PointChangeEvent(SendMessageDialog.this.getMyInfo().getPoint() - 10));
            SendMessageDialog.this.dismiss();
            return Unit.INSTANCE;
         }
      }, null);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Recreated by the system (rotation, process restart): the receiver and own info come back
      // from the saved state.
      if (savedInstanceState != null && this.myInfo == null) {
         // receiverId was saved as a Serializable Long and myInfo as a Gson JSON string, so each
         // is read back in that same form.
         this.receiverId = (Long) savedInstanceState.getSerializable("receiverId");
         this.myInfo = new Gson().fromJson(savedInstanceState.getString("myInfo"), RanchatUserDto.class);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putSerializable("receiverId", this.receiverId);
      // Gson turns myInfo into a JSON string so it can be stored in the Bundle as a plain String.
      outState.putString("myInfo", new Gson().toJson(this.myInfo));
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      TextView textViewCurrentPoint = (TextView) this.findCachedViewById(ViewIds.textViewCurrentPoint);
      // NumberFormat uses the default locale, so 12345 shows with that locale's grouping, for
      // example 12,345.
      NumberFormat numberFormat = NumberFormat.getInstance();
      textViewCurrentPoint.setText(numberFormat.format(this.myInfo.getPoint()));
      ((TextView) this.findCachedViewById(ViewIds.textViewTitle)).setText(StringRes.send_message);
      this.findCachedViewById(ViewIds.buttonCancel).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            SendMessageDialog.this.dismiss();
         }
      });
      this.findCachedViewById(ViewIds.buttonSend).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            EditText editTextMessage = (EditText) SendMessageDialog.this.findCachedViewById(ViewIds.editTextMessage);
            final String message = editTextMessage.getText().toString();
            // Blank text is ignored without any message to the user.
            if (CodeValidator.anyBlank(message)) {
               return;
            }
            // A balance of exactly 10 is enough. With 9 or less the not-enough toast is shown and
            // nothing is sent.
            if (SendMessageDialog.this.getMyInfo().getPoint() < 10) {
               Context context = SendMessageDialog.this.requireContext();
               ContextExtensionsKt.showToast(context, StringRes.point_not_enough, Toast.LENGTH_SHORT);
               return;
            }
            // Nothing is sent until the user confirms in this dialog; its cancel button only
            // closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(SendMessageDialog.this.requireContext());
            builder.setTitle(StringRes.send_message);
            builder.setMessage(StringRes.send_message_confirm);
            builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // The text captured when send was tapped is the one sent, even if the field
                  // changes while the confirmation is open.
                  SendMessageDialog.this.sendMessage(message);
               }
            }).setNegativeButton(StringRes.cancel, null).show();
         }
      });
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Dropping the cached views here removes references to the destroyed view hierarchy, so
      // lookups after the view is recreated find the new views.
      this.clearViewCache();
   }

   @Override
   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   /**
    * Returns null without caching anything while the fragment has no view, that is, before its
    * view is created or after onDestroyView.
    */
   public View findCachedViewById(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }

      View view = this.viewCache.get(viewId);
      if (view == null) {
         View root = this.getView();
         if (root == null) {
            return null;
         }

         view = root.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   public SendMessageDialog() {
      // The layout is handed to the base class through setLayoutRes at construction, before any
      // view exists.
      this.setLayoutRes(LayoutIds.dialog_send_message);
   }
}
