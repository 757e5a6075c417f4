/*
 * Turns a list of DropItem into spinner rows, each showing the item's name beside a small circle
 * tinted with the item's color. The closed view and the open dropdown bind a row the same way, by
 * inflating the same layout, writing the title and recoloring the circle's background. They differ
 * in two ways: getView inflates a fresh row on every call and widens it to the screen width, while
 * getDropDownView reuses a recycled row when one is given.
 */
package profes.tools.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pekiz.gsk.pekizprofes.R;

import java.util.List;

import profes.fotos.KidsManager;

public class DropdownAdapter extends ArrayAdapter<DropItem> {


    /**
     * Kept as an Activity, not a plain Context, because the constructor needs its
     * getLayoutInflater and getView reads the window service from it.
     */
    Activity context = null;
    LayoutInflater flater;
    KidsManager kidsManager;

    /**
     * resouceId and textviewId go straight to ArrayAdapter, and the list becomes the data that
     * getItem reads by position.
     */
    public DropdownAdapter(Activity context, int resouceId, int textviewId, List<DropItem> list, KidsManager kidsManager) {

        super(context, resouceId, textviewId, list);
        this.context = context;
        flater = context.getLayoutInflater();
        this.kidsManager = kidsManager;
    }

    /**
     * convertView is never reused here, so each call costs a full inflate; with a null root
     * nothing is attached and the layout's own root view is returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DropItem rowItem = getItem(position);
        View rowview = flater.inflate(R.layout.fragment_dropdown_2, null, true);
        TextView txtTitle = (TextView) rowview.findViewById(R.id.group_name);
        txtTitle.setText(rowItem.getName());
        TextView txtQuatity = (TextView) rowview.findViewById(R.id.quatity);
        rowItem.getGroupId();
        RelativeLayout circular = (RelativeLayout) rowview.findViewById(R.id.circular_color);
        // mutate() gives this row its own drawable state, so tinting one circle does not recolor
        // other rows built from the same drawable resource; any background that is neither a
        // GradientDrawable nor a ShapeDrawable keeps its original color.
        if (circular.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) circular.getBackground();
            ((GradientDrawable) circular.getBackground().mutate()).setColor(rowItem.getColor());
        } else if (circular.getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) circular.getBackground()).getPaint().setColor(rowItem.getColor());
        }
        // Stretch the row to the full screen width
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // getSize fills size.x with the display width in pixels, so on a 1080-pixel-wide screen
        // the row is at least 1080 pixels wide.
        rowview.setMinimumWidth(size.x);
        return rowview;
    }

    /**
     * Called for each row of the open list; a non-null convertView is rebound in place rather than
     * inflated again.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Passing parent with false lets the layout's XML size attributes resolve against the
            // list without attaching the row, which the list does itself.
            row = flater.inflate(R.layout.fragment_dropdown_2, parent, false);

        }

        DropItem rowItem = getItem(position);

        TextView txtTitle = (TextView) row.findViewById(R.id.group_name);
        txtTitle.setText(rowItem.getName());
        TextView txtQuatity = (TextView) row.findViewById(R.id.quatity);
        rowItem.getGroupId();
        RelativeLayout circular = (RelativeLayout) row.findViewById(R.id.circular_color);
        // Same tinting rule as in getView: a gradient background is mutated before recoloring, and
        // a shape background has its paint color set.
        if (circular.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) circular.getBackground();

            ((GradientDrawable) circular.getBackground().mutate()).setColor(rowItem.getColor());
        } else if (circular.getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) circular.getBackground()).getPaint().setColor(rowItem.getColor());
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return row;
    }
}
