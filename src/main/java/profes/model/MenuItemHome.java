/*
 * Pairs a home-menu entry's position with the view that shows it.
 */
package profes.model;

import android.view.View;

public class MenuItemHome {

    public int position;
    public View view;

    public MenuItemHome(int pos, View vi) {
        position = pos;
        view = vi;
    }
}
