/*
 * Composes and submits reports for one kid or for several kids, as chosen by the launching intent.
 * onCreate reads the "is_multiple" and "id" extras, builds the kid list and a ReportsManager over
 * their ids, then fills the header, the report tabs and the subreport list from the manager's
 * reports. Selecting a tab moves the manager's current report position and refreshes the adapters.
 * Confirming through ConfirmationDialog runs manager.submitReport() on a background thread, and
 * End turns its boolean into the activity result before finishing. The tab and result callbacks
 * rely on onCreate having set manager, reportsAdapter and, in multi mode, kidsAdapter.
 */
package profes.reports;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.fotos.KidsManager;
import profes.model.Kid;
import profes.model.Report;
import profes.model.Subreport;
import profes.util.ConfirmationDialog;
import profes.util.adapters.KidRecyclerAdapter;

public class ReportComposeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, TabLayout.OnTabSelectedListener {
    private KidRecyclerAdapter kidsAdapter;
    /**
     * Request code for the confirmation screen started from the send menu item; option edits come
     * back under the literal request code 1 instead.
     */
    static final int CONFIRM_SUBMIT = 2;
    private static final String TAG = "ReportComposeActivity";
    private CircularImageView kidPicture;
    private TextView kidName;
    private RecyclerView subreportsRecycler, multipleKidsRecycler;
    private ReportsManager manager;
    private KidsManager kidsManager;
    private ArrayList<Report> reports;
    private TabLayout tabsReports;
    private ReportsAdapter reportsAdapter;
    private Logger logger;
    private RelativeLayout singleKidHeader, relative_loading, mainContainer;
    private LinearLayoutManager linearManager;
    private RotateLoading rotateLoading;
    private Toolbar toolbar;
    /**
     * Set from the "is_multiple" extra. It decides whether kids come from a JSON array or a single
     * id, whether submitting shows the loading overlay, and whether the kid list follows tab
     * changes.
     */
    private Boolean isMultiReport = false;
    /**
     * Empty strings until the single-kid branch reads the "id" and "photo" extras; in multi mode
     * they stay empty.
     */
    private String kidId = "", kidPhoto = "";
    private int tabPosition = 0;
    private ArrayList<Subreport> subreports = new ArrayList<Subreport>();
    private ArrayList<Kid> currentKids;
    /**
     * Kid ids as strings, passed to ReportsManager: one entry in single mode, one per JSON element
     * in multi mode.
     */
    private ArrayList<String> kidIds;
    public HashMap<Long, LinearLayout> optionsView = new HashMap<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_reports);
        kidIds = new ArrayList<>();

        // ToolBar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.new_report);
        toolbar.setBackgroundResource(R.drawable.navigation_reports);
        // A failure to set the navigation icon is swallowed so it cannot abort onCreate.
        try {
            toolbar.setNavigationIcon(R.drawable.arrow_back);
        } catch (Exception e) {
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Logger
        LocalDatabase localDatabase = new LocalDatabase(this);
        // Records exceptions from the JSON parse and from tab changes; it is built with the local
        // database's getMe() value.
        logger = new Logger(ReportComposeActivity.this, localDatabase.getMe(), 7);

        // setStatusBarColor exists only from Lollipop on. The translucent flag is cleared and the
        // system-bar-background flag added so the colour actually shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.red_4kidz));
        }

        currentKids = new ArrayList<>();
        mainContainer = (RelativeLayout) findViewById(R.id.master_relative);
        singleKidHeader = (RelativeLayout) findViewById(R.id.relative_head);
        kidName = (TextView) findViewById(R.id.name_kid_report);
        kidPicture = (CircularImageView) findViewById(R.id.foto_kid_report);
        subreportsRecycler = (RecyclerView) findViewById(R.id.recycler_subreports);
        multipleKidsRecycler = (RecyclerView) findViewById(R.id.multiple_kids);
        tabsReports = (TabLayout) findViewById(R.id.tabs_report);
        relative_loading = (RelativeLayout) findViewById(R.id.relative_loading_multi);
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading_report);
        linearManager = new LinearLayoutManager(this);
        multipleKidsRecycler.setHasFixedSize(true);
        linearManager.setOrientation(LinearLayoutManager.VERTICAL);
        subreportsRecycler.setLayoutManager(linearManager);
        subreportsRecycler.setHasFixedSize(true);
        tabsReports.addOnTabSelectedListener(this);
        Intent intent = getIntent();
        isMultiReport = intent.getBooleanExtra("is_multiple", false);
        if (isMultiReport) {
            Log.i(TAG, "ES MULTIPLE!");
            multipleKidsRecycler.setVisibility(View.VISIBLE);
            singleKidHeader.setVisibility(View.GONE);
            // In multi mode "id" holds a JSON array of kid objects with an integer "id" and string
            // name, lastname and photo. For example, an element with "id" 5 adds kid id "5" to
            // both kidIds and currentKids.
            String jsonString = getIntent().getStringExtra("id");
            try {
                JSONObject myJObject;
                JSONArray jsonArray = new JSONArray(jsonString);
                Log.i(TAG, jsonArray.toString());
                // i <= length - 1 is the same bound as i < length; an empty array leaves both
                // lists empty.
                for (int i = 0; i <= jsonArray.length() - 1; i = i + 1) {
                    myJObject = jsonArray.getJSONObject(i);
                    Kid k = new Kid();
                    k.id = String.valueOf(myJObject.getInt("id"));
                    k.name = myJObject.getString("name");
                    k.lastname = myJObject.getString("lastname");
                    k.photo = myJObject.getString("photo");
                    kidIds.add(String.valueOf(k.id));
                    currentKids.add(k);
                }
                // The manager and the kid adapter are built only after every element has parsed,
                // so both see the complete kid list.
                manager = new ReportsManager(ReportComposeActivity.this, isMultiReport, kidIds);
                kidsManager = new KidsManager(ReportComposeActivity.this);
                kidsManager.setKidsMultiple(currentKids);
                kidsAdapter = new KidRecyclerAdapter(ReportComposeActivity.this, kidsManager);
                multipleKidsRecycler.setAdapter(kidsAdapter);
            } catch (Exception e) {
                logger.log(e, TAG + ".onTabSelected()");
                e.printStackTrace();
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
        } else {
            // In single mode "id" is a plain kid id, and the Kid object is looked up through
            // KidsManager instead of being read from the intent; the photo comes from its own
            // extra.
            kidId = getIntent().getStringExtra("id");
            kidPhoto = getIntent().getStringExtra("photo");
            kidIds.add(kidId);
            manager = new ReportsManager(ReportComposeActivity.this, isMultiReport, kidIds);
            kidsManager = new KidsManager(ReportComposeActivity.this);
            currentKids = kidsManager.getKidsFromIds(kidIds);
        }
        // The order matters. setCurrentKidsData loads reports from the manager, addTabsData turns
        // them into tabs, and only then does the ReportsAdapter read the selected position.
        // TabLayout selects the first tab added to it, or reports -1 when there are no tabs.
        setCurrentKidsData();
        addTabsData();
        reportsAdapter = new ReportsAdapter(this, tabsReports.getSelectedTabPosition(), currentKids, manager);
        subreportsRecycler.setAdapter(reportsAdapter);
        tabsReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Edicion de reporte
        if (manager.isEdit && manager.isSynced) {
            // Ya se sincronizo el reporte
            editReportAlert(R.string.sure_to_edit_report_title_synced_2, R.string.sure_to_edit_report_description_synced_2);
        } else if (manager.isEdit && !manager.isSynced) {
            // Aun no se sincroniza el reporte
            editReportAlert(R.string.sure_to_edit_report_title_pending, R.string.sure_to_edit_report_description_pending);
        }
    }

    public void onClick(View v) {
    }

    /**
     * Inflates the main menu and makes the send item visible; End and StartInsert later toggle
     * whether it is enabled.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem items = menu.findItem(R.id.enviar_menu);
        items.setVisible(true);
        return true;
    }

    /**
     * Up with unsaved changes (manager.hasChanges) asks through backAlert; without changes the
     * activity cancels at once. Send opens ConfirmationDialog with button and title string ids,
     * and its answer arrives in onActivityResult under CONFIRM_SUBMIT.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                if (manager.hasChanges) {
                    backAlert();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                return true;
            } else if (id == R.id.enviar_menu) {
                Intent intent = new Intent(getApplicationContext(), ConfirmationDialog.class);
                intent.putExtra("delete", R.string.send);
                intent.putExtra("cancel", R.string.cancel);
                intent.putExtra("delete_title", R.string.want_to_send_report);
                startActivityForResult(intent, CONFIRM_SUBMIT);
                return true;
            }
        } catch (Exception e) {
            // After an exception, control falls through to the superclass handling of the item.
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads reports from the manager only when at least one kid exists; with no kids, reports
     * stays null, which addTabsData tolerates. Only single mode fills the header name and picture.
     */
    private void setCurrentKidsData() {
        if (currentKids.size() > 0) {
            if (!isMultiReport) {
                reports = manager.getReports();
                Kid k = currentKids.get(0);
                kidName.setText(k.getName());
                try {
                    // A path containing the external storage prefix is loaded as a local File;
                    // anything else goes to Picasso as a URL string. The blank drawable covers
                    // both loading and failure.
                    if (kidPhoto.contains("/storage/emulated/0/")) {
                        Picasso.with(this.getApplicationContext())
                                .load(new File(kidPhoto))
                                .placeholder(R.drawable.blank)
                                .error(R.drawable.blank)
                                .into(kidPicture);
                    } else {
                        Picasso.with(this.getApplicationContext())
                                .load(kidPhoto)
                                .placeholder(R.drawable.blank)
                                .error(R.drawable.blank)
                                .into(kidPicture);
                    }
                } catch (Exception e) {
                    // If the "photo" extra was absent, kidPhoto is null and contains throws; the
                    // exception ends up here and the blank picture is shown.
                    e.printStackTrace();
                    kidPicture.setImageResource(R.drawable.blank);
                }
            } else {
                Log.i(TAG, "ES MULTI REPORT???? " + isMultiReport);
                reports = manager.getReports();
                Log.i(TAG, "reports llenos son " + reports.size());
            }
        }
    }

    /**
     * Rebuilds the tabs from scratch, one per non-null report in list order, each labelled by
     * name_report.
     */
    public void addTabsData() {
        Log.i(TAG, "addTabsData");
        this.tabsReports.removeAllTabs();
        if (reports != null && reports.size() > 0) {
            Log.i(TAG, "reports SIZE ES MAYOR A 0");
            Report r;
            for (int i = 0; i < reports.size(); i++) {
                r = this.reports.get(i);
                if (r != null) {
                    this.tabsReports.addTab(tabsReports.newTab().setText(r.name_report));
                }
            }
        }
    }

    /**
     * The tab position serves as the manager's current report index. In multi mode the kid adapter
     * also receives the id of the report at that position, so the kid rows follow the selected
     * report. Errors are logged and otherwise ignored.
     */
    public void onTabSelected(TabLayout.Tab tab) {
        try {
            manager.setCurrentReportPosition(tab.getPosition());
            if (isMultiReport) {
                kidsAdapter.reportChange(manager.getReports().get(tab.getPosition()).id);
                kidsAdapter.notifyDataSetChanged();
            }
            reportsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            logger.log(e, TAG + ".onTabSelected()");
            e.printStackTrace();
        }
    }

    public void onTabUnselected(TabLayout.Tab tab) {

    }

    public void onTabReselected(TabLayout.Tab tab) {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Only RESULT_OK results are handled. Request code 1 carries an observation text and an option
     * id (default 0); that option is updated before the subreports are redrawn.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        String content = data.getStringExtra("observation_content");
                        int idOption = data.getIntExtra("observation_id", 0);
                        manager.updateOption(idOption, content);
                        reportsAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CONFIRM_SUBMIT:
                    // Multi mode shows the blurred loading overlay, while single mode only
                    // disables send. In both modes submitReport runs off the UI thread, and End
                    // posts the UI changes back.
                    if (isMultiReport) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                StartInsert();
                            }
                        });
                    } else {
                        toolbar.getMenu().findItem(R.id.enviar_menu).setEnabled(false);
                    }
                    new Thread(new Runnable() {
                        public void run() {
                            End(manager.submitReport());
                        }
                    }).start();
                    break;
            }
        }
    }

    /**
     * Confirms leaving with unsaved changes: cancel just closes the dialog, and accept finishes
     * with RESULT_CANCELED. setCancelable(false) stops the back key from dismissing the dialog, so
     * the user must pick a button.
     */
    public void backAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_back_report)
                .setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setResult(Activity.RESULT_CANCELED);
                ReportComposeActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * The button roles are the reverse of backAlert: cancel leaves the screen, while accept closes
     * the dialog and lets the edit go on.
     */
    public void editReportAlert(int title, int description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(description)
                .setTitle(title)
                .setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setResult(Activity.RESULT_CANCELED);
                ReportComposeActivity.this.finish();
            }
        }).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Called from the submit thread, so all view work is posted to the UI thread. It undoes
     * StartInsert's overlay and disabled controls, sets RESULT_OK on success or RESULT_CANCELED
     * otherwise with a matching toast, and finishes in both cases.
     */
    public void End(final boolean success) {
        Log.e(TAG, "Stop_loading");
        runOnUiThread(new Runnable() {
            public void run() {
                relative_loading.setVisibility(View.GONE);
                if (rotateLoading.isStart()) {
                    rotateLoading.stop();
                }
                subreportsRecycler.setEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                toolbar.getMenu().findItem(R.id.enviar_menu).setEnabled(true);
                if (success) {
                    setResult(Activity.RESULT_OK);
                    Toast.makeText(getApplicationContext(), R.string.yay_submit_report, Toast.LENGTH_LONG).show();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    Toast.makeText(getApplicationContext(), R.string.ups_parece_que_algo_salio_mal_intentalo_de_nuevo_mas_tarde, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });
    }

    /**
     * Touches views, so it must run on the UI thread, as onActivityResult ensures through
     * runOnUiThread. It disables the subreport list, the home display and the send item so nothing
     * changes while the submit is running.
     */
    public void StartInsert() {
        Log.e(TAG, "Start_loading");
        relative_loading.setVisibility(View.VISIBLE);
        rotateLoading.start();
        // The main container is blurred asynchronously with radius 25 and sampling 2, behind the
        // visible loading indicator.
        Blurry.with(ReportComposeActivity.this).radius(25).sampling(2).async().onto(mainContainer);
        subreportsRecycler.setEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.getMenu().findItem(R.id.enviar_menu).setEnabled(false);
    }
}
