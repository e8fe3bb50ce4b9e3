/*
 * Dialog for sending points to another user. The title names the recipient, Cancel closes the
 * dialog, and Send reads the amount field and asks the chat API to transfer that many points to
 * userId. The request runs through processWithProgress. On success a toast confirms the transfer
 * and the dialog closes; on failure the dialog stays open.
 */
package kr.pelvara.common.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CodeValidator;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.ContextExtensionsKt;

/**
 * Dialog that sends some of my points to another user. The user id and nickname must be set
 * before the dialog is shown.
 */
public final class PointTransferDialog extends LayoutDialogFragment {
    /**
     * Recipient of the transfer; it stays 0 if never set.
     */
    private long userId;
    private String nickname;

    public PointTransferDialog() {
        setLayoutRes(LayoutIds.dialog_point_transfer);
    }

    public final void setUserId(long userId) {
        this.userId = userId;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(ViewIds.textViewTitle)).setText(getString(StringRes.point_transfer_title, nickname));
        view.findViewById(ViewIds.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        final EditText editTextPoint = view.findViewById(ViewIds.editTextPoint);
        view.findViewById(ViewIds.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field takes digits only; an empty one sends nothing.
                String amount = editTextPoint.getText().toString();
                // A blank amount returns before any request is made, so there is no toast and the
                // dialog stays as it is.
                if (CodeValidator.anyBlank(amount)) {
                    return;
                }
                // onError is null, so on failure only processWithProgress's own handling runs and
                // the typed amount stays in the field for another try.
                CompletableExtensionsKt.processWithProgress(
                    ApiClient.getChattingApi().transferPoint(userId, Integer.parseInt(amount)),
                    requireContext(),
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            // Runs only after the server accepts the transfer.
                            ContextExtensionsKt.showToast(requireContext(), StringRes.point_transferred, Toast.LENGTH_SHORT);
                            dismiss();
                            return Unit.INSTANCE;
                        }
                    },
                    null);
            }
        });
    }
}
