/*
 * Keeps the app bar with its toolbar, logo and title views, all found once when it is built.
 * update shows or hides the logo and sets the title, hiding the title when it is null. Any
 * exception in update is swallowed, which leaves the bar as it was from the step that failed
 * onward.
 */
package profes.home;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.pekiz.gsk.pekizprofes.R;

public class HomeAppbarHandler {

    private AppBarLayout appbar;
    private Toolbar toolbar;

    private ImageView logo;
    private TextView title;

    public HomeAppbarHandler(AppBarLayout bar) {

        appbar = bar;

        // The toolbar, logo and title come from the app bar's own view tree, so the layout it was
        // built from has to contain all three ids.
        toolbar = appbar.findViewById(R.id.toolbar);

        logo = appbar.findViewById(R.id.logo_4kidz);
        title = appbar.findViewById(R.id.title_4kidz);

    }

    public void update(boolean shouldShowLogo, String updatedTitle){

        Log.i("HomeAppbarHandler","HomeAppbarHandler.update("+shouldShowLogo+","+updatedTitle+")");

        try {

            logo.setVisibility(shouldShowLogo?View.VISIBLE:View.GONE);

            // A null title hides the title view and leaves its previous text in place, and that
            // text comes back the next time a title is passed.
            if (updatedTitle == null) {

                title.setVisibility(View.GONE);

            } else {

                title.setVisibility(View.VISIBLE);
                title.setText(updatedTitle);
            }
        }
        catch(Exception e){

        }
    }

    public AppBarLayout getAppbar() {
        return appbar;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
