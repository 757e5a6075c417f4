/*
 * Shows the items waiting to be synced and runs a sync through SyncManager. The manager reports
 * back through the SyncListener callbacks, which may run off the main thread, so every view change
 * is posted to the UI thread. During a sync, each row gets a progress listener built from its view
 * holder. When a sync ends, a summary dialog opens, and its result either closes the screen or
 * starts another pass. Stopping the activity always stops the manager's sync.
 */
package profes.sync;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pekiz.gsk.pekizprofes.R;

public class SyncActivity extends AppCompatActivity implements SyncManager.SyncListener, SyncSummaryDialog.SummaryFinishListener {

    private static final String TAG = "SyncManager";
    private SyncManager manager;
    @BindView(R.id.recycler_sinc)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.linear_sinc)
    RelativeLayout linear_sinc;
    @BindView(R.id.pro_subidad)
    RelativeLayout pro_subidad;
    Button sinc_button;
    @BindView(R.id.linear_error)
    LinearLayout linear_count;
    @BindView(R.id.count_error)
    TextView error_count;
    @BindView(R.id.progress_global)
    ProgressBar progress_global;
    @BindView(R.id.sinc_datos)
    TextView sinc_datos;
    @BindView(R.id.error_text)
    TextView error_text;

    private SyncAdapter adapter;
    /**
     * This is true only between onStart and onStop. It stops the summary fragment from being shown
     * after the activity has stopped.
     */
    private boolean activityIsAlive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizar);
        // ButterKnife fills the annotated fields. The findViewById lines below repeat some of that
        // and are the only thing that sets sinc_button, which has no annotation.
        ButterKnife.bind(this);

        // Data binding
        recyclerView = (RecyclerView) findViewById(R.id.recycler_sinc);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        linear_sinc = (RelativeLayout) findViewById(R.id.linear_sinc);
        pro_subidad = (RelativeLayout) findViewById(R.id.pro_subidad);
        sinc_button = (Button) findViewById(R.id.sinc_button);

        // Fetch data for recyclerview
        manager = new SyncManager(this);
        // The data must be loaded before the adapter is made, because the adapter reads
        // manager.getData() for its count and rows.
        manager.fetchAllSyncData();

        // Setup RecyclerView
        adapter = new SyncAdapter(this, manager);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackground(new ColorDrawable(Color.parseColor("#F2F2F2")));
        toolbar.setTitle(getResources().getString(R.string.sync_data));
        // setStatusBarColor exists only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.gray_light));
        }

        // This replaces the click listener that ButterKnife set for @OnClick during bind, so one
        // tap starts one sync.
        sinc_button.setOnClickListener(v -> startSync());
    }


    @OnClick(R.id.sinc_button)
    public void Sincronizar(View view){
        startSync();
    }
    /**
     * @return true if the synchronization was started, false otherwise.
     */
    private boolean startSync() {
        // syncData reports whether a sync really started. The panels are swapped only in that
        // case.
        if (manager.syncData(this)) {
            linear_sinc.setVisibility(View.GONE);
            pro_subidad.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onReloadView() {
        // The callback can come from a worker thread, and adapter changes must happen on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSyncFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The panels are restored even when the dialog is not shown. In that case onResume
                // can show the summary later if manager.canShowSummary() allows it.
                linear_sinc.setVisibility(View.VISIBLE);
                pro_subidad.setVisibility(View.GONE);
                if (activityIsAlive) {
                    Bundle data = new Bundle();
                    // The manager reaches the dialog as a Serializable argument, not through a
                    // direct reference.
                    data.putSerializable("MANAGER", manager);
                    SyncSummaryDialog dialog = new SyncSummaryDialog();
                    dialog.setArguments(data);
                    dialog.show(getSupportFragmentManager(), "");
                }
            }
        });


    }

    @Override
    public SyncManager.SyncProgressListener onLoadingProgress(final int position) {
        try {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, for
            // example one scrolled off screen. The NullPointerException that follows is caught,
            // and null is returned so the caller can try again later.
            View rowView = recyclerView.findViewHolderForAdapterPosition(position).itemView;
            final ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progress_line);
            final TextView porcentaje = (TextView) rowView.findViewById(R.id.porcentaje);
            final TextView sizeFile = (TextView) rowView.findViewById(R.id.size_file);
            return new SyncManager.SyncProgressListener() {
                @Override
                public void setIndeterminate(final boolean indeterminate) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setIndeterminate(indeterminate);
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                @Override
                public void setProgress(double progressPercent, final String title) {
                    // The fraction becomes a whole percent, for example 0.42 gives 42. The -1
                    // marker becomes -100, which shows an empty label.
                    final int pos = (int) (progressPercent * 100);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Each view is updated in its own try, so one failure, such as a
                            // recycled row, does not skip the other updates.
                            try {
                                progressBar.setProgress(pos);
                                porcentaje.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                            }
                            try {
                                if (pos >= 0) {
                                    porcentaje.setText(pos + "%");
                                } else {
                                    porcentaje.setText("");
                                }
                            } catch (Exception e) {
                            }
                            // A null title keeps the current size text. FakeUploadProgress always
                            // passes null.
                            if (title != null) {
                                try {
                                    sizeFile.setText(title);
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            };
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow goes through the same confirmation as the back key. Returning
        // true consumes every menu item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving during a sync needs confirmation. Accepting finishes the activity, and onStop
        // then stops the sync.
        if (!manager.isSynchronizing()) {
            finish();
        } else {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.may_loose_data_if_exit)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancelar,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {

                                        dialog.cancel();

                                    }
                                })
                        .setPositiveButton(R.string.aceptar,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {

                                        finish();

                                    }
                                });
                AlertDialog alert = builder.create();

                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new sync process unless the activity has to be closed
     *
     * @param shutdown closes the activity instead of starting a new sync
     */
    @Override
    public void onSummaryFinish(boolean shutdown) {
        if (shutdown) {
            finish();
        } else {
            // startSync returns false when no sync could start. The user then sees that syncing is
            // done, and the screen closes.
            if (!startSync()) {
                Toast.makeText(this, R.string.finalizo_la_sincronizacion, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        // The flag is set before super so that callbacks posted during start-up already see it.
        activityIsAlive = true;
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Disable Sync Reminder");
        // This covers a sync that finished while the activity was stopped, when onSyncFinished
        // skipped the dialog.
        if (manager.canShowSummary()) {
            //show summary
            Bundle data = new Bundle();
            data.putSerializable("MANAGER", manager);
            SyncSummaryDialog dialog = new SyncSummaryDialog();
            dialog.setArguments(data);
            dialog.show(getSupportFragmentManager(), "");
        }
    }

    @Override
    protected void onStop() {
        activityIsAlive = false;
        super.onStop();
        // This runs on every stop, so covering or leaving the screen halts any running sync.
        manager.stopSync();

        try {
            Log.i(TAG, "Enable Sync Reminder");
        } catch (Exception e) {
        }
    }

}
