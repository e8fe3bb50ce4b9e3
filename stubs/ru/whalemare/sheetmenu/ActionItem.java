// Stand-in for SheetMenu's ActionItem (ru.whalemare.sheetmenu): one item of the menu, as handed to onClick.
package ru.whalemare.sheetmenu;

public class ActionItem {

    private final int id;
    private final CharSequence title;

    ActionItem(int id, CharSequence title) {
        this.id = id;
        this.title = title;
    }

    /** The menu item's id. */
    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }
}
