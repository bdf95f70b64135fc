/*
 * Plain value pair for a popup menu row; both fields are final, set once in the constructor.
 */
package app.dr.media.ui.list.popup;

/**
 * One entry of a popup menu: the id the menu handlers switch on and the text shown.
 */
public class PopupMenuItem {
    public final int id;
    public final String title;

    public PopupMenuItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
