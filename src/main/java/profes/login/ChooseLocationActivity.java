/*
 * Shows a full-screen location picker that lists the user's locations through LocationsAdapter and
 * swaps its input area for a loading animation while a change runs. The adapter gets this activity
 * as both progress listener and dismiss listener. Progress from the change therefore lands in
 * setProgress and setIndeterminate, and the outcome lands in onDismissLocationSelector. Progress
 * updates are throttled by the isUpdating flag, which releaseProgress clears about 100 ms after
 * each update reaches the UI.
 */
package profes.login;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.pekiz.gsk.pekizprofes.R;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;
import profes.tools.ProgressListener;

public class ChooseLocationActivity extends Activity implements ProgressListener, LocationsAdapter.DismissListener
{
    private static final String TAG = "ChooseLocationActivity";
    @BindView(R.id.name)           TextView name;
    @BindView(R.id.recycler)       RecyclerView recycler;
    @BindView(R.id.progress_line)  ProgressBar progress;
    @BindView(R.id.kinderGardenPicture) ImageView logo;
    @BindView(R.id.inputLayout)     View inputLayout;
    @BindView(R.id.loadingLayout)   View loadingLayout;
    private LocationsAdapter adapter;
    private LottieAnimationView ballanimation;
    /**
     * Set while a progress update is queued or inside its 100 ms hold; volatile because
     * releaseProgress clears it from its own thread.
     */
    private volatile boolean isUpdating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_locations);
        ButterKnife.bind(this);
        name = findViewById(R.id.name);
        recycler = findViewById(R.id.recycler);
        progress = findViewById(R.id.progress_line);
        logo = findViewById(R.id.kinderGardenPicture);
        inputLayout = findViewById(R.id.inputLayout);
        loadingLayout = findViewById(R.id.loadingLayout);

        LocalDatabase db = new LocalDatabase(this);
        LoggedUser me = db.getMe();
        ballanimation = findViewById(R.id.animate_pelota);

        // The header shows the logged user's full name and the daycare photo decoded from its
        // stored file path.
        name.setText(me.name + " " + me.lastname);
        logo.setImageBitmap(BitmapFactory.decodeFile(me.daycarePhoto));
        adapter = new LocationsAdapter(this, this, this);
        recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapter);
    }

    @Override
    public void setIndeterminate(final boolean value) {
        // Drops this call while an earlier update is pending, so in a burst of calls only the
        // first in each window reaches the UI and the later values are lost.
        synchronized (this){
            if(!isUpdating){
                isUpdating = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setIndeterminate(value);
                        releaseProgress();
                    }
                });
            }
        }
    }

    @Override
    public void setProgress(final double value, String action) {
        Log.i(TAG, "progress: " + value);
        synchronized (this){
            if(!isUpdating){
                isUpdating = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fraction is truncated to whole percent, so 0.42 becomes 42.
                        progress.setProgress((int) ((value * 100)));
                        releaseProgress();
                    }
                });
            }
        }
    }

    private void lottieBallStart(){
        ballanimation.setImageAssetsFolder("sync");
        ballanimation.setAnimation("spinner.json");
        ballanimation.playAnimation();
    }

    /**
     * Clears the throttle from a new thread after 100 ms, so the next progress call can post
     * again.
     */
    private void releaseProgress(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}
                isUpdating = false;
            }
        }).start();
    }

    @Override
    public void onDismissLocationSelector(int option) {
        switch (option)
        {
            // Posted to the UI thread because the adapter sends option 1 from a worker thread.
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChooseLocationActivity.this.inputLayout.setVisibility(View.GONE);
                        ChooseLocationActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                        lottieBallStart();
                    }
                });
                break;
            // The change succeeded: the adapter starts HomeActivity, and this picker closes.
            case 2:
                finish();
                break;
            // Option 3 (the current location tapped again) and any other code restore the input
            // layout; option 3 arrives on the UI thread from the cell's click.
            default:
                inputLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                break;
        }
    }
}
