/*
 * Shows a list of items in a dialog with an optional title and subtitle, and reports which item
 * was tapped. onCreateView inflates the dialog layout and reveals the title and subtitle views
 * only for non-null texts. onViewCreated then turns each item into a label with elementToString
 * and fills the ListView through an ArrayAdapter. On a click it passes the item and its position
 * to onItemSelected, then dismisses. findChildView caches view lookups by id until onDestroyView
 * clears the cache.
 */
package kr.pelvara.common.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.trello.rxlifecycle4.components.support.RxAppCompatDialogFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.ViewIds;

public final class ListDialogFragment<E> extends RxAppCompatDialogFragment {

    private HashMap viewCache;
    private final List<E> items;
    private final String title;
    private final String subtitle;
    private final Function2<E, Integer, Unit> onItemSelected;
    private final Function1<E, String> elementToString;

    /**
     * The list is kept as given, not copied. The casts only narrow the wildcard types so the
     * fields can be used with E directly.
     */
    public ListDialogFragment(List<? extends E> dataList,
                              String title,
                              String subtitle,
                              Function2<? super E, ? super Integer, Unit> onItemSelected,
                              Function1<? super E, String> elementToStringFunction) {
        super();
        this.items = (List<E>) dataList;
        this.title = title;
        this.subtitle = subtitle;
        this.onItemSelected = (Function2<E, Integer, Unit>) onItemSelected;
        this.elementToString = (Function1<E, String>) elementToStringFunction;
    }

    /**
     * Default-argument constructor: each set bit of defaultsMask replaces one argument with its
     * default, while dataList always passes through. Bit 2 sets title to null, 4 sets subtitle to
     * null, 8 sets onItemSelected to null, and 16 switches to DefaultToStringFunction.DEFAULT. For
     * example, mask 24 keeps both texts but drops the callback and labels items with
     * String.valueOf.
     */
    public ListDialogFragment(List dataList, String title, String subtitle, Function2 onItemSelected,
                              Function1 elementToStringFunction, int defaultsMask, DefaultConstructorMarker marker) {
        this(dataList,
                (defaultsMask & 2) != 0 ? null : title,
                (defaultsMask & 4) != 0 ? null : subtitle,
                (defaultsMask & 8) != 0 ? null : onItemSelected,
                (defaultsMask & 16) != 0 ? ListDialogFragment.DefaultToStringFunction.DEFAULT : elementToStringFunction);
    }

    public void clearViewCache() {
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidx.fragment.app.FragmentActivity activity = this.requireActivity();
        int itemLayout = LayoutIds.listDialogItem;
        Iterable items = this.items;
        // Presized to the list's size, since items is a List; the default of 10 applies only to
        // iterables that are not collections.
        Collection labels = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(items, 10));
        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            Object item = iterator.next();
            Function1<E, String> elementToString = this.elementToString;
            // A null label function throws on the first item; with an empty list it is never
            // checked.
            Objects.requireNonNull(elementToString);
            labels.add(elementToString.invoke((E) item));
        }

        // ArrayAdapter with only a layout id needs that layout's root to be a TextView, into which
        // each label is written.
        ArrayAdapter adapter = new ArrayAdapter(activity, itemLayout, (List) labels);
        ListView listView = (ListView) this.findChildView(ViewIds.listView);
        listView.setAdapter(adapter);
        ((ListView) this.findChildView(ViewIds.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View textView, int position, long id) {
                // position indexes items directly because labels were built in the same order, one
                // per item.
                E selectedItem = ListDialogFragment.this.getItems().get(position);
                Function2<E, Integer, Unit> onItemSelected = ListDialogFragment.this.getOnItemSelected();
                // With no callback, for example when mask bit 8 was set, the tap only dismisses
                // the dialog.
                if (onItemSelected != null) {
                    onItemSelected.invoke(selectedItem, position);
                }

                ListDialogFragment.this.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // FEATURE_NO_TITLE removes the title bar; it must be requested before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Creates the cache lazily and stores the lookup result per id. When the fragment has no view
     * it returns null without caching. A null result from findViewById is stored, but a later get
     * also returns null, so that id is looked up again on each call.
     */
    public View findChildView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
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

    public final List<E> getItems() {
        return this.items;
    }

    public final Function2<E, Integer, Unit> getOnItemSelected() {
        return this.onItemSelected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not applied; the dialog
        // window hosts the view.
        View view = inflater.inflate(LayoutIds.listDialog, null);
        String text = this.title;
        // Without a title the view keeps the visibility set in the layout; it is made VISIBLE only
        // when there is text to show.
        if (text != null) {
            TextView titleView = view.findViewById(ViewIds.textViewListDialogTitle);
            titleView.setVisibility(View.VISIBLE);
            titleView = view.findViewById(ViewIds.textViewListDialogTitle);
            titleView.setText(text);
        }

        String subtitleText = this.subtitle;
        if (subtitleText != null) {
            TextView subtitleView = view.findViewById(ViewIds.textViewListDialogSubTitle);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView = view.findViewById(ViewIds.textViewListDialogSubTitle);
            subtitleView.setText(subtitleText);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    /**
     * Default label function: String.valueOf, so a null item is shown as the text "null". super(1)
     * declares an arity of one argument.
     */
    static final class DefaultToStringFunction extends Lambda implements Function1 {
        @Override
        public final String invoke(Object item) {
            return String.valueOf(item);
        }

        public static final DefaultToStringFunction DEFAULT = new DefaultToStringFunction();

        DefaultToStringFunction() {
            super(1);
        }
    }
}
