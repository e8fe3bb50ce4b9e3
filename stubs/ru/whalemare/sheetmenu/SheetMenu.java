// Stand-in for SheetMenu (ru.whalemare.sheetmenu): shows a menu resource's visible items as a list
// dialog; a tap closes it and calls onClick with the item. Icons are not drawn.
package ru.whalemare.sheetmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ru.whalemare.sheetmenu.layout.LinearLayoutProvider;

public class SheetMenu {

    private final int menu;
    private final CharSequence title;
    private final Function1<ActionItem, Unit> onClick;
    private final Function0<Unit> onCancel;

    public SheetMenu(Context context, int menu, Function1<ActionItem, Unit> onClick) {
        this(context, menu, null, onClick);
    }

    public SheetMenu(Context context, int menu, CharSequence title, Function1<ActionItem, Unit> onClick) {
        this(context, menu, title, onClick, null, new LinearLayoutProvider(), false);
    }

    /** The layout provider and showIcons change nothing here: the items are always a plain list. */
    public SheetMenu(Context context, int menu, CharSequence title, Function1<ActionItem, Unit> onClick,
                     Function0<Unit> onCancel, LinearLayoutProvider layoutProvider, boolean showIcons) {
        this.menu = menu;
        this.title = title;
        this.onClick = onClick;
        this.onCancel = onCancel;
    }

    /**
     * Shows the items as a plain AlertDialog list, while the library shows them in a bottom sheet.
     */
    public void show(Context context) {
        final List<ActionItem> items = inflateItems(context);
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).getTitle();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onClick != null) {
                            onClick.invoke(items.get(which));
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onCancel != null) {
                            onCancel.invoke();
                        }
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    private List<ActionItem> inflateItems(Context context) {
        Menu inflated = new PopupMenu(context, new View(context)).getMenu();
        new MenuInflater(context).inflate(menu, inflated);
        List<ActionItem> items = new ArrayList<>();
        for (int i = 0; i < inflated.size(); i++) {
            MenuItem item = inflated.getItem(i);
            if (item.isVisible()) {
                items.add(new ActionItem(item.getItemId(), item.getTitle()));
            }
        }
        return items;
    }
}
