/*
 * Shows the tutorial categories and opens the details screen for the one that is tapped. Its
 * handlers are wired with @OnClick. Most of them start TutorialsDetailsActivity with two extras: a
 * category key from TutorialsHelper under VIDEO_TYPE, and a string resource under VIDEO_TITLE that
 * becomes the toolbar title there. The toolbar and status bar are styled the same way as on the
 * details screen.
 */
package profes.tutorials;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pekiz.gsk.pekizprofes.R;

public class TutorialsHomeActivity extends AppCompatActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials_home);
        // Has to follow setContentView, since ButterKnife looks up the @OnClick view ids in the
        // layout that is already set.
        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackground( new ColorDrawable(Color.parseColor("#F2F2F2")));
        toolbar.setTitleTextColor(getResources().getColor(R.color.gray));

        // Status bar coloring is applied only on API 21 and above, the first level where
        // Window.setStatusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.font_gray_dark));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow returns android.R.id.home, and finishing here goes back to the
        // previous screen.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }


    /**
     * The key passed must be one that DataTutos.valueOf accepts, or the details screen fails when
     * it builds its list.
     */
    @OnClick(R.id.reports_tuto)
    public void ReportOption(View v){
        Intent it = new Intent(this, TutorialsDetailsActivity.class);
        it.putExtra(TutorialsHelper.VIDEO_TYPE, TutorialsHelper.REPORTES);
        it.putExtra(TutorialsHelper.VIDEO_TITLE, getResources().getString(R.string.reports_btn));
        startActivity(it);
    }

    @OnClick(R.id.fotos_tuto)
    public void FotosOption(View v){
        Intent it = new Intent(this, TutorialsDetailsActivity.class);
        it.putExtra(TutorialsHelper.VIDEO_TYPE, TutorialsHelper.FOTOS);
        it.putExtra(TutorialsHelper.VIDEO_TITLE, getResources().getString(R.string.fotos_videos_tuto));
        startActivity(it);
    }

    @OnClick(R.id.notes_tuto)
    public void ObserverOption(View v){
        Intent it = new Intent(this, TutorialsDetailsActivity.class);
        it.putExtra(TutorialsHelper.VIDEO_TYPE, TutorialsHelper.OBSERVACION);
        it.putExtra(TutorialsHelper.VIDEO_TITLE, getResources().getString(R.string.notes_btn));
        startActivity(it);
    }

    @OnClick(R.id.events_tuto)
    public void EventOption(View v){
        Intent it = new Intent(this, TutorialsDetailsActivity.class);
        it.putExtra(TutorialsHelper.VIDEO_TYPE, TutorialsHelper.EVENTOS);
        it.putExtra(TutorialsHelper.VIDEO_TITLE, getResources().getString(R.string.events_btn));
        startActivity(it);
    }

    @OnClick(R.id.files_tuto)
    public void FileOption(View v){
        Intent it = new Intent(this, TutorialsDetailsActivity.class);
        it.putExtra(TutorialsHelper.VIDEO_TYPE, TutorialsHelper.ARCHIVO);
        it.putExtra(TutorialsHelper.VIDEO_TITLE, getResources().getString(R.string.files_btn));
        startActivity(it);
    }

    @OnClick(R.id.messages_tuto)
    public void MessageOption(View v){
    }

    /**
     * Sends SINCRONIZAR, whose list holds both the refresh tutorial and the sync tutorial, so
     * REFRESH itself is never sent from this screen.
     */
    @OnClick(R.id.sync_tuto)
    public void SyncOption(View v){
        Intent it = new Intent(this, TutorialsDetailsActivity.class);
        it.putExtra(TutorialsHelper.VIDEO_TYPE, TutorialsHelper.SINCRONIZAR);
        it.putExtra(TutorialsHelper.VIDEO_TITLE, getResources().getString(R.string.sync_refresh));
        startActivity(it);
    }


}
