// Stand-in for SheetMenu's LinearLayoutProvider (ru.whalemare.sheetmenu.layout): asks for the items
// one under another, which is how SheetMenu's list dialog always shows them.
package ru.whalemare.sheetmenu.layout;

public class LinearLayoutProvider {

    public LinearLayoutProvider() {
    }
}
