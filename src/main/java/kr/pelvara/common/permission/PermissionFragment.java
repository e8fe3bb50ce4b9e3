/*
 * Bottom sheet that tells the user why the requested permissions are needed and calls back once
 * they confirm. The caller sets the permission list and the confirm listener before the view is
 * created. onViewCreated then maps the permissions to readable messages, shows them in one
 * sentence and wires the confirm button. Views are reached through a per-fragment cache that is
 * emptied in onDestroyView, so views from an earlier layout are not reused.
 */
package kr.pelvara.common.permission;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.HashMap;
import java.util.List;

import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.util.ListJoiner;
import kr.pelvara.common.util.ListUtils;
import kr.pelvara.common.widget.BottomSheetLayoutFragment;

public final class PermissionFragment extends BottomSheetLayoutFragment {
    /**
     * Called after the sheet is dismissed; it is read at click time, so setting it after the view
     * exists still takes effect.
     */
    public Function0<Unit> onConfirmListener;
    /**
     * Must be set before onViewCreated, which iterates it directly to build the message list.
     */
    public List<String> permissions;
    /**
     * Maps a view id to its looked-up view; it stays null until the first lookup.
     */
    private HashMap viewCache;

    public PermissionFragment() {
        // The base bottom sheet inflates this layout, so the id must be set in the constructor,
        // before any view is created.
        setLayoutRes(LayoutIds.fragment_permission);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findCachedViewById(ViewIds.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Dismissing first closes the sheet before the caller's follow-up work runs.
                dismiss();
                getOnConfirmListener().invoke();
            }
        });

        // Holds one readable reason per kind of permission, in the order the permissions first
        // appear.
        List<String> messages = ListUtils.newMutableList();

        for (String permission : permissions) {
            // Both storage permissions map to the same file message, which is listed once.
            if ((Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))
                    && !messages.contains(getString(StringRes.need_permission_file))) {
                messages.add(getString(StringRes.need_permission_file));
            }

            // Permissions other than storage and audio add no message.
            if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                messages.add(getString(StringRes.need_permission_mic));
            }
        }

        TextView textViewPermissionList = (TextView) findCachedViewById(ViewIds.textViewPermissionList);
        // Joins the reasons with ", " and places them in the need_permissions format string; for
        // example, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE and RECORD_AUDIO give the file
        // and mic messages joined as "file, mic".
        textViewPermissionList.setText(String.format(getString(StringRes.need_permissions),
                ListJoiner.INSTANCE.join(messages, ", ")));
    }

    @Override
    public void clearViewCache() {
        // A cache that was never created has nothing to clear.
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    // Looks up a view of this fragment once and keeps it for later calls.
    public View findCachedViewById(int viewId) {
        // The cache is created lazily, so clearViewCache may run before any lookup.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(viewId);
        if (view == null) {
            View root = getView();
            // Without a root view, null is returned and nothing is cached, so a later call still
            // looks the view up.
            if (root == null) {
                return null;
            }
            view = root.findViewById(viewId);
            // A missing id is cached as null, and a null entry is looked up again on the next
            // call.
            viewCache.put(viewId, view);
        }
        return view;
    }

    public final Function0<Unit> getOnConfirmListener() {
        return onConfirmListener;
    }

    public final void setOnConfirmListener(Function0<Unit> onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public final void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache once the view is gone drops references to the destroyed views, so the
        // next view looks them up afresh.
        clearViewCache();
    }
}
