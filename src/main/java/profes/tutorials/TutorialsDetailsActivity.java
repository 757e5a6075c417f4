/*
 * Lists the tutorial videos for one category and plays the one that is tapped. The category key
 * and the screen title arrive as Intent extras. TutorialsHelper.ArrayVideo rebuilds its static
 * list for that key, the adapter is built over that same list, and a tap reads the entry at the
 * tapped position from the list and hands its video URL and name to TutorialsHelper.IntentView.
 */
package profes.tutorials;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pekiz.gsk.pekizprofes.R;

import profes.model.Tutorials;
import profes.util.RecyclerTouchListener;

public class TutorialsDetailsActivity extends AppCompatActivity {

    @BindView(R.id.recycler_tutos) RecyclerView recyclerView;
    
    AdapterTutorials adapter_tutosVideo;
    String video_type, title;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials_details);
        ButterKnife.bind(this);

        // The key must exactly match a DataTutos constant name, such as "reportes"; otherwise
        // ArrayVideo fails when it calls valueOf.
        video_type = getIntent().getStringExtra(TutorialsHelper.VIDEO_TYPE);
        title = getIntent().getStringExtra(TutorialsHelper.VIDEO_TITLE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackground( new ColorDrawable(Color.parseColor("#F2F2F2")));
        toolbar.setTitleTextColor(getResources().getColor(R.color.gray));
        toolbar.setTitle(title);

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the
        // default status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.font_gray_dark));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // Must run before the adapter is built, because ArrayVideo replaces
        // TutorialsHelper.array_tutos with a new list and the adapter keeps whichever list it
        // receives.
        TutorialsHelper.ArrayVideo(video_type);
        adapter_tutosVideo = new AdapterTutorials(TutorialsHelper.array_tutos, this);
        recyclerView.setAdapter(adapter_tutosVideo);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is valid for array_tutos only while that field still holds the list
                // the adapter shows; another ArrayVideo call would swap it for a new list.
                Tutorials bean = TutorialsHelper.array_tutos.get(position);
                TutorialsHelper.IntentView(TutorialsDetailsActivity.this, bean.getUrl_video(),
                        bean.getName_tutos());
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so any other menu item is also reported as handled.
        return true;
    }

}
