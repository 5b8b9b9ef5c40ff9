// Stand-in for the Android support library's PopupMenu: the framework's PopupMenu with the
// support library's listener type.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Unlike the library's class, this extends the framework PopupMenu.
 */
public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }
}
