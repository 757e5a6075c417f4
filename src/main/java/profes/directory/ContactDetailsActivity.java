/*
 * Builds one kid's detail screen from intent extras alone. The toolbar title, name line and round
 * photo are set at once, and a four-tab ViewPager creates ParentsFragment, PhotosFragment,
 * ReportsFragment and NotesFragment on demand. The parents tab gets the kid id, the photos and
 * reports tabs get the id and cc, and the notes tab gets the whole kid as Gson JSON. Every tab
 * also gets its own title as an argument.
 */
package profes.directory;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.pelravio.pencilprofes.domain.clazz.Kid;

/**
 * One kid's file: photo and name on top, and tabs for the kid's parents, photo memories, report
 * history and notes history. Opened with the String extras id, cc, photo, name and lastname
 * (KidDirectoryAdapter, DashboardAttendanceAdapter).
 */
public class ContactDetailsActivity extends AppCompatActivity {

    private static final String TAG = "ContactDetailsActivity";

    /**
     * Copied once from the intent in onCreate. Name and lastname are never null after that, but
     * the others may be.
     */
    private String kidId, kidCC, kidPhoto, kidName, kidLastname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        kidId = getIntent().getStringExtra("id");
        kidCC = getIntent().getStringExtra("cc");
        kidPhoto = getIntent().getStringExtra("photo");
        kidName = nonNull(getIntent().getStringExtra("name"));
        kidLastname = nonNull(getIntent().getStringExtra("lastname"));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(kidName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On Lollipop and later, the status bar takes the app's blue instead of the translucent
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue_4kidz));
        }

        TextView name = findViewById(R.id.contact_name);
        name.setText(kidName + " " + kidLastname);
        CircularImageView picture = findViewById(R.id.contact_picture);
        try {
            // A path under the device's shared storage is loaded as a file, and anything else as a
            // URL string. A missing photo extra throws here and, like a failed load, ends with the
            // blank drawable.
            if (kidPhoto.contains("/storage/emulated/0/")) {
                Picasso.with(this).load(new File(kidPhoto)).placeholder(R.drawable.blank)
                        .error(R.drawable.blank).into(picture);
            } else {
                Picasso.with(this).load(kidPhoto).placeholder(R.drawable.blank)
                        .error(R.drawable.blank).into(picture);
            }
        } catch (Exception e) {
            picture.setImageResource(R.drawable.blank);
        }

        ViewPager pager = findViewById(R.id.contact_pager);
        TabLayout tabs = findViewById(R.id.contact_tabs);
        pager.setAdapter(new DetailsPagerAdapter(getSupportFragmentManager()));
        // Every tab keeps its loaded list while the teacher moves between them.
        pager.setOffscreenPageLimit(3);
        tabs.setupWithViewPager(pager);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * NotesFragment and NotesDetailsActivity read the kid back with Gson into the domain Kid.
     */
    private String kidJson() {
        // Built from the same extras, so name and lastname arrive as empty strings rather than
        // null.
        Kid kid = new Kid();
        kid.setId(kidId);
        kid.setName(kidName);
        kid.setLastname(kidLastname);
        kid.setCc(kidCC);
        kid.setPhoto(kidPhoto);
        return new Gson().toJson(kid);
    }

    private class DetailsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The positions in this array match the cases in getItem, and getCount is its length, so a
         * new tab needs both an entry here and a case there.
         */
        private final int[] titles = {R.string.contact_tab_parents, R.string.contact_tab_photos,
                R.string.contact_tab_reports, R.string.contact_tab_notes};

        DetailsPagerAdapter(FragmentManager fm) {
            // Only the tab on screen is resumed; the other created tabs go no further than
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            String title = getString(titles[position]);
            args.putString("title", title);
            Fragment fragment;
            switch (position) {
                case 0:
                    args.putString("id", kidId);
                    fragment = new ParentsFragment();
                    break;
                case 1:
                    args.putString("id", kidId);
                    args.putString("cc", kidCC);
                    fragment = new PhotosFragment();
                    break;
                case 2:
                    args.putString("id", kidId);
                    args.putString("cc", kidCC);
                    fragment = new ReportsFragment();
                    break;
                // Position 3, and any position past it, becomes the notes tab, which reads the kid
                // from JSON instead of from an id.
                default:
                    args.putString("kid", kidJson());
                    fragment = new NotesFragment();
                    break;
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen and returns to whichever list opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
