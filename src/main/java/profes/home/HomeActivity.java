/*
 * Runs the home dashboard: onCreate binds the views, loads the stored user into me, copies its
 * fields into the Manager singleton and starts asynchronous sources that fill the screen later.
 * The GroupViewModel observer fills the group spinner; choosing a group, or having just one,
 * stores it in the "userprefs" preferences, enables module tiles through checkModulesAccess and
 * builds web-module buttons through loadOptionsDinamic. Two Firestore snapshot listeners, one for
 * a remote alert and one for the location's license, stay open until onDestroy, and the license
 * listener is what triggers the other modal checks. onResume refreshes badges, counts and the
 * attendance prompt.
 */
package profes.home;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.chauthai.overscroll.RecyclerViewBouncy;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.victor.loading.rotate.RotateLoading;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

import manager.FirebaseManager;
import manager.Manager;

import net.pelravio.pencilprofes.AppCore;
import net.pelravio.pencilprofes.viewmodel.GroupViewModel;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import pencil.logger.Logger;

import profes.attendance.AttendanceActivity;
import profes.attendance.AttendanceAlarm;
import profes.attendance.AttendanceManager;
import profes.camera4kidz.ActivityCamera4kidz;
import profes.database.LocalDatabase;
import profes.directory.DirectoryActivity;
import profes.events.calendar.CalendarActivity;
import profes.files.FoldersActivity;
import profes.fotos.FotosActivity;
import profes.fotos.KidsManager;
import profes.login.HelpActivity;
import profes.tutorials.TutorialsHomeActivity;
import profes.login.LoginActivity;
import profes.login.LoginAgent;
import profes.login.SplashActivity;
import profes.messages.MailTabsActivity;
import profes.messages.MenuMessagesActivity;
import profes.messages.MessagesManager;
import profes.messages.helpers.ContactsAgent;
import profes.model.Event;
import profes.model.KGroup;
import profes.model.Kid;
import profes.model.Location;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.model.MenuItemHome;
import profes.model.User;
import profes.notes.NotesActivity;
import profes.profilepics.ProfilePicsActivity;
import profes.reports.ReportsActivity;
import profes.sync.SyncActivity;
import profes.tools.KSONArray;
import profes.tools.Permissions;
import profes.tools.Utility;
import profes.tools.views.DropItem;
import profes.tools.views.DropdownAdapter;
import profes.util.CameraSwitchDialog;
import profes.util.DefaultCallback;
import profes.util.ImageUtility;
import profes.util.ModalWebview;
import profes.util.ModalWebview2;
import profes.util.NavigatorUtil;

/**
 * Implements the drawer item listener, the shared click listener and HomeAgent.UpdatableDashboard,
 * so the drawer, every registered button and the agent all call back into this one object.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, HomeAgent.UpdatableDashboard {

    private static final String TAG = "HomeActivity";
    /**
     * Public static handle to the activity; onCreate assigns it on every creation, so it refers to
     * the most recently created instance.
     */
    public static HomeActivity INSTANCE;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. They must stay
     * distinct from each other and from the literal 3 that onActivityResult also handles; the
     * permission flow uses its own literal 111 in goCamera and onRequestPermissionsResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 14;
    static final int REQUEST_VIDEO_CAPTURE = 15;
    static final int REQUEST_PROFILE_PICS = 11;
    static final int MEDIA_TYPE_SELECTION = 4;
    /**
     * Local store created in onCreate before me is read; later steps call it for the stored user,
     * pending sync data, afternoon mode and the messages-module check.
     */
    public LocalDatabase db;
    /**
     * The "userprefs" preferences, assigned in onCreate and read by openCameraCondition; several
     * methods open the same file again locally, and getSharedPreferences returns the same store
     * for the same name, so writes through either handle are seen by both.
     */
    SharedPreferences pref;
    /**
     * Filled by the injection call in onCreate; that call must come before ViewModelProviders.of,
     * which would otherwise receive a null factory.
     */
    @Inject
    ViewModelProvider.Factory viewModelFactory;

    //Views
    AlertDialog.Builder alertDialog;
    /**
     * Profile picture in the drawer header; stays null when the header view is missing, and
     * onActivityResult redraws it after the profile picture screen returns OK.
     */
    CircularImageView picture;
    /**
     * Module tiles and badge containers; the messages, camera, activities, classes and covid tiles
     * start disabled in onCreate, and checkModulesAccess raises alpha to 1 and enables the ones
     * whose module is active.
     */
    RelativeLayout rlMessages,
            rlAttendance,
            layout_badge_message_2,
            layout_badge_auditar_2,
            layout_badge_staff_2,
            layoutbgMessage,
            rlCamera,
            rlPhotos,
            rlReports,
            rlDirectory,
            rlNotes,
            rlEvents,
            rlFiles,
            rlClasses,
            rlCovid,
            rlActivities,
            layout_button_messages;
    /**
     * Badge and attendance labels: mailCount, auditCount and staffCount take the counts from
     * getMyMessagesCount, getMyAudit and getAllUnread; bgMessage, bgEvents and bgFiles come from
     * loadbadge; cant_faltas shows the missing-kid total from loadedAttendance.
     */
    TextView auditCount,
            mailCount,
            staffCount,
            cant_faltas,
            bgMessage,
            bgEvents,
            bgFiles,
            bgActivities,
            teacherName,
            no_leidos,
            attendanceTitle,
            attendanceMessage,
            text_fecha_asistencia;
    /**
     * Module buttons; each one routes to onClick, and checkModulesAccess enables them per active
     * module and adds most of them to menuArray for SortButtons.
     */
    Button attendanceBtn,
            reportsBtn,
            covidBtn,
            classesBtn,
            activitiesBtn,
            messagesBtn,
            button_messages_2,
            directoryBtn,
            eventsBtn,
            notesBtn,
            cameraBtn,
            photosBtn,
            filesBtn;
    /**
     * gridDashBoard, gridAsistencia, gridMessages and gridSpinner are hidden in onCreate until the
     * group observer chooses what to show by role and group count; loadOptionsDinamic rebuilds
     * gridModules and SortButtons rebuilds gridMenu.
     */
    GridLayout gridDashBoard,
            gridAsistencia,
            gridModules,
            gridMessages,
            gridMenu,
            gridSpinner;
    /**
     * Shown in onResume only while db reports data waiting to sync; a click opens SyncActivity.
     */
    ImageButton syncButton;
    /**
     * Listener registration from checkMe; onDestroy removes it so alert snapshots stop arriving.
     */
    ListenerRegistration registration;
    /**
     * The remote alert currently on screen; checkMe dismisses it before building a replacement or
     * when the alert no longer applies.
     */
    AlertDialog testDialog;
    Spinner dynamicSpinner;
    RecyclerViewBouncy attendanceRecycler;
    RotateLoading attendanceLoading;
    ImageView attendanceImage, logo_4kidz;
    LinearLayout linear_attendance;
    private HomeAgent agent;
    private FirebaseAuth mAuth;

    /**
     * Set to true by checkModulesAccess when module 6 is active outside afternoon mode; nothing in
     * this class sets it back to false, and onResume needs it to be true before asking for
     * attendance.
     */
    private Boolean isattendance = false;

    /**
     * The stored user loaded in onCreate and reloaded after the profile picture screen; the
     * requests, URLs and role checks below take ids, role, location and token from it.
     */
    private LoggedUser me;
    /**
     * Id of the selected group, set when the spinner selects a group or when only one group
     * exists; empty until then.
     */
    String idGroup = "";
    private GroupViewModel groupViewModel;
    private DashboardAttendanceAdapter attendanceAdapter;
    /**
     * Same object as this, used where a plain Activity is needed inside callbacks and listeners.
     */
    private Activity activity = this;
    /**
     * day is the Calendar.DAY_OF_WEEK taken once in onCreate (1 is Sunday, 7 is Saturday) and
     * tested in onResume; n is set to 1 in onCreate and back to 0 in onResume.
     */
    public int day, n;
    /**
     * Registration of the license listener from validateLicense, removed in onDestroy.
     */
    ListenerRegistration validation;
    private Logger logger;
    /**
     * Handles refresh and location change; onBackPressed asks it whether a refresh is running.
     */
    private RefreshManager refreshManager;

    private MessagesManager messagesManager = new MessagesManager();
    private FirebaseManager firebaseManager = new FirebaseManager();
    KidsManager manager_2;
    /**
     * Buttons paired with sort positions, rebuilt from scratch on each checkModulesAccess call;
     * SortButtons orders gridMenu by these positions.
     */
    ArrayList<MenuItemHome> menuArray;
    /**
     * Groups from the view model observer, handed to the attendance adapter in loadedAttendance
     * together with the missing kids; entries are appended each time the observer runs.
     */
    ArrayList<KGroup> grupos = new ArrayList<>();
    /**
     * Name of the selected group, used as the page title for module buttons and the activities
     * tile; null until a group is selected.
     */
    String groupName;

    /**
     * Exposes the agent created in onCreate; it is null before onCreate has run.
     */
    public HomeAgent getHomeAgent() {
        return agent;
    }

    /**
     * Runs after onCreate and on every return to the foreground, so anonymous sign-in is requested
     * each time; a failure only logs and shows a toast, and nothing else on this screen waits for
     * the result.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // [START initialize_auth]
        mAuth = FirebaseAuth.getInstance();
        // [END initialize_auth]

        //Firebase Auth anonymous
        mAuth.signInAnonymously()
                .addOnCompleteListener(HomeActivity.this, task1 -> {
                    if (task1.isSuccessful()) {
                        Log.d(TAG, "signInAnonymously:success");
                        FirebaseUser user = mAuth.getCurrentUser();
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInAnonymously:failure", task1.getException());
                        Toast.makeText(HomeActivity.this, R.string.autenticacion_fallo, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Order matters here: injection before the view model, db before me, me before everything that
     * reads its fields, and the Manager fields before checkMe and the modal checks, which compare
     * against Manager.myID, myLocation and myVersionCode. Most data arrives later through
     * callbacks, so the method ends with panels hidden and tiles disabled, waiting for groups and
     * license data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((AppCore) getApplication()).getAppComponent().inject(HomeActivity.this);
        // Supplies the group list observed further down; findGroups at the end of onCreate starts
        // the lookup.
        groupViewModel = ViewModelProviders.of(this, viewModelFactory).get(GroupViewModel.class);

        // Set early so code reaching the static handle during the rest of onCreate already sees
        // this instance.
        INSTANCE = HomeActivity.this;
        // Built with this activity; it supplies the logger, badge data and attendance updates, so
        // it must exist before loadbadge and subscribe run.
        agent = new HomeAgent(this);
        logger = agent.logger;

        //Prepare Interface
        cameraBtn = (Button) findViewById(R.id.button_camera);
        photosBtn = (Button) findViewById(R.id.button_fotos);
        rlMessages = (RelativeLayout) findViewById(R.id.attachrl);
        layout_button_messages = (RelativeLayout) findViewById(R.id.layout_button_messages);
        rlAttendance = (RelativeLayout) findViewById(R.id.rl2);
        rlCamera = (RelativeLayout) findViewById(R.id.layout_btn_camera);
        rlPhotos = (RelativeLayout) findViewById(R.id.layout_btn_photos);
        rlReports = (RelativeLayout) findViewById(R.id.layout_btn_reports);
        rlDirectory = (RelativeLayout) findViewById(R.id.layout_btn_directory);
        rlNotes = (RelativeLayout) findViewById(R.id.layout_btn_notes);
        rlEvents = (RelativeLayout) findViewById(R.id.layout_btn_events);
        rlFiles = (RelativeLayout) findViewById(R.id.layout_btn_files);
        rlActivities = (RelativeLayout) findViewById(R.id.layout_btn_activities);
        rlClasses = (RelativeLayout) findViewById(R.id.layout_btn_classes);
        rlCovid = (RelativeLayout) findViewById(R.id.layout_btn_covid);
        gridDashBoard = (GridLayout) findViewById(R.id.grid_layout_1);
        gridAsistencia = (GridLayout) findViewById(R.id.grid_layout_2);
        gridMessages = (GridLayout) findViewById(R.id.grid_layout_3);
        gridSpinner = (GridLayout) findViewById(R.id.grid_layout_4);
        gridModules = (GridLayout) findViewById(R.id.grid_layout_9);
        messagesBtn = (Button) findViewById(R.id.button_messages);
        button_messages_2 = (Button) findViewById(R.id.button_messages_2);
        attendanceBtn = (Button) findViewById(R.id.button_attendance);
        reportsBtn = (Button) findViewById(R.id.button_reports);
        notesBtn = (Button) findViewById(R.id.button_notes);
        filesBtn = (Button) findViewById(R.id.button_files);
        eventsBtn = (Button) findViewById(R.id.button_events);
        directoryBtn = (Button) findViewById(R.id.button_directory);
        activitiesBtn = (Button) findViewById(R.id.button_activities);
        classesBtn = (Button) findViewById(R.id.button_classes);
        covidBtn = (Button) findViewById(R.id.button_covid);
        gridMenu = (GridLayout) findViewById(R.id.grid_layout);
        syncButton = (ImageButton) findViewById(R.id.syncButton);

        //EVENTS
        bgMessage = (TextView) findViewById(R.id.bgmessage);
        bgEvents = (TextView) findViewById(R.id.bgevents);
        bgFiles = (TextView) findViewById(R.id.bgfiles);
        bgActivities = (TextView) findViewById(R.id.bgactivities);
        layoutbgMessage = (RelativeLayout) findViewById(R.id.layout_badge_message);
        no_leidos = (TextView) findViewById(R.id.no_leidos);

        //ATTENDANCE
        attendanceLoading = (RotateLoading) findViewById(R.id.attendanceLoading);
        attendanceImage = (ImageView) findViewById(R.id.img_celebrar);
        attendanceTitle = (TextView) findViewById(R.id.title_attendance_message);
        attendanceMessage = (TextView) findViewById(R.id.message_feliz);
        attendanceRecycler = (RecyclerViewBouncy) findViewById(R.id.recycler_asistencias);
        linear_attendance = (LinearLayout) findViewById(R.id.linear_attendance_message);
        text_fecha_asistencia = (TextView) findViewById(R.id.text_fecha_asistencia);

        cant_faltas = (TextView) findViewById(R.id.cant_faltas);
        mailCount = (TextView) findViewById(R.id.bgmessage2);
        auditCount = (TextView) findViewById(R.id.bgmessage3);
        staffCount = (TextView) findViewById(R.id.bgmessage4);
        layout_badge_message_2 = (RelativeLayout) findViewById(R.id.layout_badge_message_2);
        layout_badge_auditar_2 = (RelativeLayout) findViewById(R.id.layout_badge_auditar_2);
        layout_badge_staff_2 = (RelativeLayout) findViewById(R.id.layout_badge_staff_2);
        logo_4kidz = (ImageView) findViewById(R.id.logo_4kidz);

        //Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Empty title so no title text appears next to the drawer icon.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        //Prepare Retriever
        db = new LocalDatabase(HomeActivity.this);

        // checkdatabase returns true after it has run db.updatedb, and only then is the user asked
        // to refresh. The dialog's OK handler uses refreshManager, which is created later in this
        // method but exists by the time a click can happen.
        if (checkdatabase()) {
            Log.e("BASE DE DATOS: ", "askToUpdatelogout");
            askToUpdatelogout();
        }
        // me must be read before firebase() and every later use of its fields.
        me = db.getMe();
        firebase(true);


        // Fills a missing location name from Firestore document Locations/{me.location} and saves
        // it locally. It runs on a separate thread because Tasks.await blocks and throws when
        // called on the main thread; any failure is printed and ignored, so the name stays empty
        // and the fetch is tried again on the next onCreate.
        if (me.locationName == null || me.locationName.isEmpty()) {
            //Get location name form FIrebase and save local
            Thread getLocationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DocumentSnapshot res = Tasks.await(FirebaseFirestore.getInstance().collection("Locations")
                                .document(String.valueOf(me.location)).get());
                        Location local = new Location();
                        // The document id is parsed as a long; a non-numeric id throws into the
                        // catch before the name is assigned.
                        local.id = Long.parseLong(res.getId());
                        local.name = res.getString("name");

                        me.locationName = local.name;
                        // db.saveMe gets two empty strings for its extra arguments, the same as in
                        // the role lookup below.
                        db.saveMe(me, "", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            getLocationThread.start();
        }

        // Fills a missing role name by reading, from the constant roles document in 0_CONST, the
        // field whose key is the numeric role as text; for me.role 3 the field "3" is read.
        // Threading and failure handling match the location lookup above.
        if (me.roleName == null || me.roleName.isEmpty()) {
            //Get role name form FIrebase and save local
            Thread getLocationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DocumentSnapshot res = Tasks.await(FirebaseFirestore.getInstance().collection("0_CONST")
                                .document("Roles Pencil").get());

                        me.roleName = res.getString(String.valueOf(me.role));

                        db.saveMe(me, "", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            getLocationThread.start();
        }

        // On API 21 and above the status bar gets its own colour: one colour and logo for me.role
        // 1 or 2, another for every other role.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = HomeActivity.this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (me.role == 1 || me.role == 2) {
                window.setStatusBarColor(ContextCompat.getColor(HomeActivity.this, R.color.purple_4kidz));
                logo_4kidz.setImageResource(R.drawable.pencil_logo2);
            } else {
                window.setStatusBarColor(ContextCompat.getColor(HomeActivity.this, R.color.yellow_4kidz));
                logo_4kidz.setImageResource(R.drawable.logo_pencil);
            }
        }

        // Decoded now and placed in the drawer header below; decodeFile returns null when me.photo
        // does not point to a readable image, leaving the picture empty.
        Bitmap bitmap = BitmapFactory.decodeFile(me.photo);

        //DISABLING ALL BUTTONS
        rlMessages.setEnabled(false);
        // These five tiles start disabled; checkModulesAccess enables the ones whose module is
        // active and enables the covid tile once the module list parses.
        rlCamera.setEnabled(false);
        rlActivities.setEnabled(false);
        rlClasses.setEnabled(false);
        rlCovid.setEnabled(false);

        //SETING THE LISTENER
        rlMessages.setOnClickListener(HomeActivity.this);
        // Every listener is this activity, so each click lands in onClick and is told apart by
        // view id; the drawer logo and the badge layouts further down are registered the same way.
        rlCamera.setOnClickListener(HomeActivity.this);
        rlActivities.setOnClickListener(HomeActivity.this);
        rlClasses.setOnClickListener(HomeActivity.this);
        rlCovid.setOnClickListener(HomeActivity.this);
        cameraBtn.setOnClickListener(HomeActivity.this);
        photosBtn.setOnClickListener(HomeActivity.this);
        messagesBtn.setOnClickListener(HomeActivity.this);
        button_messages_2.setOnClickListener(HomeActivity.this);
        attendanceBtn.setOnClickListener(HomeActivity.this);
        directoryBtn.setOnClickListener(HomeActivity.this);
        reportsBtn.setOnClickListener(HomeActivity.this);
        notesBtn.setOnClickListener(HomeActivity.this);
        filesBtn.setOnClickListener(HomeActivity.this);
        eventsBtn.setOnClickListener(HomeActivity.this);
        activitiesBtn.setOnClickListener(HomeActivity.this);
        classesBtn.setOnClickListener(HomeActivity.this);
        covidBtn.setOnClickListener(HomeActivity.this);
        syncButton.setOnClickListener(HomeActivity.this);

        // Taken once, so a screen left open past midnight keeps the earlier weekday for the
        // onResume check.
        this.day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        n = 0;

        refreshManager = new RefreshManager(this);

        // Hidden until the group observer decides which panels apply to the user's role and number
        // of groups.
        gridDashBoard.setVisibility(View.GONE);
        gridAsistencia.setVisibility(View.GONE);
        gridMessages.setVisibility(View.GONE);
        gridSpinner.setVisibility(View.GONE);
        layout_badge_auditar_2.setVisibility(View.GONE);

        // The spinner runs until loadedAttendance stops it.
        attendanceLoading.start();
        attendanceAdapter = new DashboardAttendanceAdapter(this);
        attendanceRecycler.setHasFixedSize(true);
        attendanceRecycler.setAdapter(attendanceAdapter);

        layout_button_messages.setOnClickListener(HomeActivity.this);
        layout_badge_message_2.setOnClickListener(HomeActivity.this);
        layout_badge_auditar_2.setOnClickListener(HomeActivity.this);
        layout_badge_staff_2.setOnClickListener(HomeActivity.this);

        // The morning/afternoon switch is shown only when me.afternoon equals 1; for any other
        // value it is hidden, but the stored afternoon_mode is still read and applied.
        RelativeLayout afternoon_header = (RelativeLayout) findViewById(R.id.afternoon_header);
        pref = getSharedPreferences("userprefs", MODE_PRIVATE);

        if (me.afternoon != 1) {
            afternoon_header.setVisibility(View.GONE);
        }

        Resources res = getResources();
        final Button button_morning = (Button) findViewById(R.id.button_morning);
        final Button button_afternoon = (Button) findViewById(R.id.button_afternoon);
        final int color_white = res.getColor(com.soldaro.pencillib.R.color.white);
        final int color_blue = res.getColor(R.color.blue_classic);

        // Initial look of the two toggle buttons from the stored afternoon_mode, false by default.
        // Both buttons need a left compound drawable in the layout, because index 0 of
        // getCompoundDrawables is null otherwise and the filter calls would throw.
        Boolean afternoonMode = pref.getBoolean("afternoon_mode", false);
        text_fecha_asistencia.setText(Utility.getCurrentFormattedDate());

        if (!afternoonMode) {
            button_morning.setBackgroundResource(R.drawable.rounded_afternoon_btn);
            button_morning.setTextColor(getResources().getColor(com.soldaro.pencillib.R.color.white));
            button_afternoon.setBackgroundResource(R.drawable.rounded_button_white);
            button_afternoon.setTextColor(getResources().getColor(R.color.gray));
            button_afternoon.getCompoundDrawables()[0].clearColorFilter();
            button_morning.getCompoundDrawables()[0].clearColorFilter();

        } else {
            button_afternoon.setBackgroundResource(R.drawable.rounded_button_orange);
            button_afternoon.setTextColor(getResources().getColor(com.soldaro.pencillib.R.color.white));
            button_morning.setBackgroundResource(R.drawable.rounded_button_white);
            button_morning.setTextColor(getResources().getColor(R.color.gray));

            button_afternoon.getCompoundDrawables()[0].setColorFilter(color_white, PorterDuff.Mode.SRC_ATOP);
            button_morning.getCompoundDrawables()[0].setColorFilter(color_blue, PorterDuff.Mode.SRC_ATOP);
        }


        // Switching to morning restyles both buttons and stores false with commit, which writes
        // synchronously. checkModulesAccess is not rerun, so isattendance and menuArray keep the
        // values from its last call until the next group selection.
        button_morning.setOnClickListener((View v) -> {
            button_morning.setBackgroundResource(R.drawable.rounded_afternoon_btn);
            button_morning.setTextColor(getResources().getColor(com.soldaro.pencillib.R.color.white));
            button_afternoon.setBackgroundResource(R.drawable.rounded_button_white);
            button_afternoon.setTextColor(getResources().getColor(R.color.gray));
            button_afternoon.getCompoundDrawables()[0].clearColorFilter();
            button_morning.getCompoundDrawables()[0].clearColorFilter();

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("afternoon_mode", false);
            editor.commit();
        });


        // Mirror of the morning handler: orange background and white tint for afternoon, blue tint
        // for morning, and afternoon_mode stored as true.
        button_afternoon.setOnClickListener((View v) -> {
            button_afternoon.setBackgroundResource(R.drawable.rounded_button_orange);
            button_afternoon.setTextColor(getResources().getColor(com.soldaro.pencillib.R.color.white));
            button_morning.setBackgroundResource(R.drawable.rounded_button_white);
            button_morning.setTextColor(getResources().getColor(R.color.gray));

            button_afternoon.getCompoundDrawables()[0].setColorFilter(color_white, PorterDuff.Mode.SRC_ATOP);
            button_morning.getCompoundDrawables()[0].setColorFilter(color_blue, PorterDuff.Mode.SRC_ATOP);

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("afternoon_mode", true);
            editor.commit();
        });

        //Define the drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar; syncState after addDrawerListener draws the
        // icon for the current open or closed state, and setNavigationIcon then swaps in the
        // custom drawable, with any failure only logged.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle
                (
                        HomeActivity.this,

                        drawer,

                        toolbar,

                        R.string.navigation_drawer_open,

                        R.string.navigation_drawer_close
                );
        drawer.addDrawerListener(toggle);

        toggle.syncState();

        try {
            toolbar.setNavigationIcon(R.drawable.drawer);
        } catch (Exception e) {
            logger.log(e, "HomeActivity -> toolbar.setNavigationIcon()");
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(HomeActivity.this);

        // PackageInfo of this app; its versionCode becomes Manager.myVersionCode, which the alert
        // and modal targeting compare as a string.
        PackageInfo pInfo = null;
        try {
            pInfo = getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Set Manager instants
        Manager.getInstance().mainContext = HomeActivity.this;
        // Copies the user into the Manager singleton. String.valueOf turns a null name or lastname
        // into the text "null", so a missing last name yields a full name like "<name> null".
        Manager.getInstance().loggedUser = me;
        Manager.getInstance().myID = String.valueOf(me.id);
        Manager.getInstance().myName = String.valueOf(me.name);
        Manager.getInstance().myLastname = String.valueOf(me.lastname);
        Manager.getInstance().myFullname = Manager.getInstance().myName + " " + Manager.getInstance().myLastname;
        Manager.getInstance().myLocation = String.valueOf(me.location);
        Manager.getInstance().myFingerprint = Build.FINGERPRINT;
        Manager.getInstance().myVersionCode = String.valueOf(pInfo.versionCode);
        Manager.getInstance().myGroup = String.valueOf(me.group);
        Manager.getInstance().myPhoto = String.valueOf(me.photo);
        Manager.getInstance().myRole = me.role;
        Manager.getInstance().hasAudit = me.hasAudit;
        Manager.getInstance().myTokenAuth = me.token;

        // Header 0 of the navigation view; everything inside is skipped when it is missing, which
        // leaves picture and teacherName null.
        LinearLayout navigationViewHeader = (LinearLayout) navigationView.getHeaderView(0);
        if (navigationViewHeader != null) {
            ImageView logo = (ImageView) navigationViewHeader.findViewById(R.id.daycarePicture);
            // Daycare logo decoded from me.daycarePhoto; clicking it reaches onClick's
            // daycarePicture case, which calls agent.clickDevelopers.
            Bitmap logobit = BitmapFactory.decodeFile(me.daycarePhoto);
            logo.setImageBitmap(logobit);
            logo.setOnClickListener(HomeActivity.this);
            picture = (CircularImageView) navigationViewHeader.findViewById(R.id.picture);
            picture.setImageBitmap(bitmap);
            teacherName = (TextView) navigationViewHeader.findViewById(R.id.name);
            teacherName.setText(me.name + " " + me.lastname);
            TextView teacherCharge = (TextView) navigationViewHeader.findViewById(R.id.charge);
            teacherCharge.setText(me.charge);
        }

        // Registers this activity, which implements HomeAgent.UpdatableDashboard, with the agent;
        // loadedAttendance and the other interface methods near the end of the class are the ones
        // that interface requires.
        agent.subscribe(this);
        // n is 0 on a fresh instance, so this block runs and sets it to 1; onResume, which follows
        // onCreate, sets it back to 0.
        if (this.n == 0) {
            isFinishing();
            this.n = 1;
        }
        //Loading badges
        loadbadge();
        //MODALS
        getmodalNewUser(false);

        //Extras
        sendTokenPush();
        // Only logs. onStart, where anonymous sign-in is requested, runs after onCreate, so on a
        // first launch without a saved session this can report no user.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            //Already Logged in
            Log.i(TAG, currentUser.toString());
        } else {
            //Needs to login
            Log.i(TAG, "no user");
        }

        manager_2 = new KidsManager(this);
        // Both checks run on the shared FirebaseManager; onResume later calls checkIfHavePhoto2 on
        // the same instance.
        firebaseManager.checkMyTokenPush();
        firebaseManager.checkIfHavePhoto();
        // Needs Manager.myID, myLocation and myVersionCode, set above, for its targeting.
        checkMe();

        dynamicSpinner = (Spinner) findViewById(R.id.dynamic_spinner);

        // LiveData delivers this on the main thread each time the group list changes. It rebuilds
        // the spinner, then branches on the count: more than one group shows the spinner and
        // leaves selection to it, exactly one is selected automatically, and zero selects nothing,
        // so the module tiles stay disabled. Color.parseColor throws on a colour string it cannot
        // parse, which aborts the whole callback.
        groupViewModel.getModels().observe(this, roleModels -> {
            // Displaying groups in the Spinner
            List<DropItem> items = new ArrayList<>();

            for (int i = 0; i < roleModels.size(); i++) {
                items.add(new DropItem(roleModels.get(i).getName(), Color.parseColor(roleModels.get(i).getColor()), roleModels.get(i).getId()));
                KGroup k = new KGroup();
                k.id = roleModels.get(i).getId();
                k.name = roleModels.get(i).getName();
                k.color = Color.parseColor(roleModels.get(i).getColor());
                grupos.add(k);
            }

            DropdownAdapter dropdownAdapter = new DropdownAdapter(this, R.layout.fragment_dropdown_2, R.id.group_name, items, null);
            dynamicSpinner.setAdapter(dropdownAdapter);

            if (roleModels.size() > 1) {
                gridSpinner.setVisibility(View.VISIBLE);
            } else if (roleModels.size() == 1) {
                // Stored under group_select and group_name_select exactly as a spinner choice
                // would be; apply writes in the background.
                SharedPreferences pref = getSharedPreferences("userprefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("group_select", roleModels.get(0).getId());
                editor.putString("group_name_select", roleModels.get(0).getName());
                editor.apply();
                this.idGroup = roleModels.get(0).getId();
                this.groupName = roleModels.get(0).getName();
                // checkModulesAccess runs before loadOptionsDinamic, the same order the spinner
                // handler uses.
                checkModulesAccess();
                loadOptionsDinamic(roleModels.get(0).getId(), roleModels.get(0).getName());
            }

            //Get My Auditar numbers
            if (me.role == 1 || me.role == 2) {
                // Roles 1 and 2 get the dashboard: audit, message and staff counts, attendance
                // updates, the location-change menu item only for role 1, and the audit badge only
                // when me.hasAudit. The else branch covers every other role and only shows the
                // messages grid.
                getMyAudit();
                getMyMessagesCount();
                getAllUnread();
                agent.checkAttendanceUpdates(this);
                navigationView.getMenu().findItem(R.id.changeLocation).setVisible(me.role == 1);
                gridDashBoard.setVisibility(View.VISIBLE);
                gridAsistencia.setVisibility(View.VISIBLE);
                layout_badge_auditar_2.setVisibility(me.hasAudit ? View.VISIBLE : View.GONE);
            } else if (me.role != 1 && me.role != 2) {
                gridMessages.setVisibility(View.VISIBLE);
            }

        });

        // Selecting an item recolours its text, stores the group in preferences and fields, then
        // reloads modules. The recolouring walks child 0 of the spinner down to a TextView at
        // index 1 of a LinearLayout inside two RelativeLayouts, so the dropdown layout must keep
        // that nesting or the casts fail. When the spinner has no child view yet, the whole
        // selection, including saving the group, is skipped.
        dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                DropItem selected = (DropItem) parent.getItemAtPosition(position);
                RelativeLayout view = (RelativeLayout) parent.getChildAt(0);

                if (view != null) {
                    RelativeLayout inner = (RelativeLayout) view.getChildAt(0);
                    LinearLayout l = (LinearLayout) inner.getChildAt(0);

                    TextView groupName = (TextView) l.getChildAt(1);
                    groupName.setTextColor(getResources().getColor(R.color.black_text));

                    SharedPreferences pref = getSharedPreferences("userprefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("group_select", selected.getGroupId());
                    editor.putString("group_name_select", selected.getName());
                    editor.apply();
                    HomeActivity.this.idGroup = selected.getGroupId();
                    HomeActivity.this.groupName = selected.getName();
                    checkModulesAccess();
                    loadOptionsDinamic(selected.getGroupId(), selected.getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        // Roles 1, 2 and 11 pass me.location as the second argument, every other role passes null;
        // the observer above is already registered and receives the result.
        if (me.role == 1 || me.role == 2 || me.role == 11) {
            groupViewModel.findGroups(String.valueOf(me.id), String.valueOf(me.location));
        } else {
            groupViewModel.findGroups(String.valueOf(me.id), null);
        }

        // true lets a non-blocking license result run getmodal, checkModal and checkTestCovid.
        validateLicense(true);
    }

    /**
     * Attaches name, last name and email as Crashlytics custom keys so crash reports carry the
     * user; with false nothing is set.
     */
    protected void firebase(Boolean b) {
        if (b) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("NAME", me.name);
            crashlytics.setCustomKey("LASTNAME", me.lastname);
            crashlytics.setCustomKey("EMAIL", me.email);
        }
    }

    /**
     * Listens in real time to alertMsg/android_profes and, on every change, decides whether to
     * show a remote alert dialog. Any earlier dialog is dismissed when the alert no longer
     * applies, when the document is gone, or before a new one replaces it. Snapshot errors only
     * log and leave the current dialog as it is.
     */
    private void checkMe() {
        //Leer modal
        DocumentReference docRef = FirebaseFirestore.getInstance().collection("alertMsg").document("android_profes");
        registration = docRef.addSnapshotListener((snapshot, e) -> {
            if (e != null) {
                Log.w(TAG, "Listen failed.", e);
                return;
            }

            if (snapshot != null && snapshot.exists() && snapshot.getData() != null) {
                //Leer modal
                Boolean showForAll;
                String version;
                ArrayList<String> usuarios, institutos;
                ArrayList<String> version_array = new ArrayList();
                Boolean isAvailable = false;

                if (snapshot.getData().get("SHOW_all") != null) {
                    showForAll = (Boolean) snapshot.getData().get("SHOW_all");
                } else {
                    showForAll = false;
                }

                if (snapshot.getData().get("SHOW_byVersion") != null) {
                    version = (String) snapshot.getData().get("SHOW_byVersion");
                } else {
                    version = "";
                }

                if (snapshot.getData().get("SHOW_byInstitute") != null) {
                    institutos = (ArrayList<String>) snapshot.getData().get("SHOW_byInstitute");
                } else {
                    institutos = new ArrayList<String>();
                }

                if (snapshot.getData().get("SHOW_byUserID") != null) {
                    usuarios = (ArrayList<String>) snapshot.getData().get("SHOW_byUserID");
                } else {
                    usuarios = new ArrayList<String>();
                }

                if (snapshot.getData().get("SHOW_byVersions") != null) {
                    version_array = (ArrayList<String>) snapshot.getData().get("SHOW_byVersions");
                } else {
                    version_array = new ArrayList<String>();
                }

                // Version targeting: a non-empty SHOW_byVersions list wins and matches only an
                // exact version code; otherwise SHOW_byVersion acts as a minimum, matching when
                // the installed code is lower. With installed code 120, SHOW_byVersion "125"
                // matches, while SHOW_byVersions ["118","119"] does not match even if
                // SHOW_byVersion is also set. Integer.parseInt throws if either value is not a
                // number.
                if (version_array != null && !version_array.isEmpty()) {
                    isAvailable = version_array.contains(Manager.getInstance().myVersionCode);
                } else if (version != null && !version.isEmpty() && !Manager.getInstance().myVersionCode.isEmpty() && Integer.parseInt(Manager.getInstance().myVersionCode) < Integer.parseInt(version)) {
                    isAvailable = true;
                }

                // The dialog is skipped only when none of the four conditions holds: SHOW_all
                // false, user id not listed, location not listed and no version match. Any single
                // one is enough to show it.
                if (!showForAll && (!usuarios.contains(Manager.getInstance().myID) && (!institutos.contains(Manager.getInstance().myLocation) && !isAvailable))) {
                    //No mostrar modal, cerrar e ignorar
                    if (testDialog != null) {
                        testDialog.dismiss();
                    }
                } else {
                    //validar modal
                    Boolean continueLogin = (Boolean) snapshot.getData().get("continue");
                    String url = snapshot.getData().get("gotoURL").toString();
                    Boolean hasURL = (Boolean) snapshot.getData().get("hasURL");
                    String title = snapshot.getData().get("title").toString();
                    String msg = snapshot.getData().get("msg").toString();
                    String positive = snapshot.getData().get("positiveTxtBtn").toString();
                    String negative = snapshot.getData().get("negativeTxtBtn").toString();
                    Boolean cancelable = (Boolean) snapshot.getData().get("cancelable");

                    if (testDialog != null) {
                        testDialog.dismiss();
                    }

                    alertDialog = new AlertDialog.Builder(HomeActivity.this);
                    alertDialog.setTitle(title);
                    alertDialog.setCancelable(cancelable);
                    alertDialog.setMessage(msg);

                    // The positive button opens gotoURL in a browser when hasURL is true. Then,
                    // when continue is false, both buttons finish the activity and call
                    // System.exit(0), which stops the whole process; when it is true they only
                    // close the dialog. The negative button never opens the URL.
                    alertDialog.setPositiveButton(positive, (dialog, id) -> {
                        if (hasURL) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }

                        if (continueLogin) {
                            testDialog.dismiss();
                        } else {
                            finish();
                            System.exit(0);
                            moveTaskToBack(true);
                        }
                    });

                    alertDialog.setNegativeButton(negative, (dialog, id) -> {
                        if (continueLogin) {
                            testDialog.dismiss();
                        } else {
                            finish();
                            System.exit(0);
                            moveTaskToBack(true);
                        }
                    });
                    // testDialog keeps the shown dialog so the next snapshot can dismiss it.
                    testDialog = alertDialog.create();
                    testDialog.show();
                }

                Log.d(TAG, "Current data: " + snapshot.getData());

            } else {
                Log.d(TAG, "Current data: null");

                if (testDialog != null) {
                    testDialog.dismiss();
                }
            }
        });
    }

    /**
     * One-shot check for web modals. ModalMsg/android_profes holds the targeting fields and a goto
     * reference to the content document; the modal opens only if that content document exists, has
     * no usersDismiss entry for me.id, and a targeting condition holds. A failure of the first
     * read only logs; failures of the nested reads have no handler here.
     */
    private void checkModal() {
        FirebaseFirestore firebaseDb = FirebaseFirestore.getInstance();

        firebaseDb.collection("ModalMsg").document("android_profes").get().addOnSuccessListener(snapshot -> {
            if (snapshot != null && snapshot.exists() && snapshot.getData() != null) {

                DocumentReference doc = snapshot.getDocumentReference("goto");

                doc.get().addOnSuccessListener(docSnapshot -> {
                    if (docSnapshot != null && docSnapshot.exists()) {

                        docSnapshot.getReference().collection("usersDismiss").document(String.valueOf(me.id)).get().addOnSuccessListener(docSnap -> {
                            // A dismissal record under the content document for this user
                            // suppresses the modal entirely, whatever the targeting says.
                            if (docSnap == null || !docSnap.exists()) {

                                Boolean showForAll;
                                ArrayList<String> usuarios, institutos;
                                ArrayList<String> version_array;

                                if (snapshot.get("SHOW_all") != null) {
                                    showForAll = snapshot.getBoolean("SHOW_all");
                                } else {
                                    showForAll = false;
                                }

                                if (snapshot.get("SHOW_byInstitute") != null) {
                                    institutos = (ArrayList<String>) snapshot.get("SHOW_byInstitute");
                                } else {
                                    institutos = new ArrayList<String>();
                                }

                                if (snapshot.get("SHOW_byUserID") != null) {
                                    usuarios = (ArrayList<String>) snapshot.get("SHOW_byUserID");
                                } else {
                                    usuarios = new ArrayList<String>();
                                }

                                // Unlike checkMe, SHOW_byVersion here is a list of exact version
                                // codes.
                                if (snapshot.get("SHOW_byVersion") != null) {
                                    version_array = (ArrayList<String>) snapshot.get("SHOW_byVersion");
                                } else {
                                    version_array = new ArrayList<String>();
                                }

                                // Any one condition shows the modal: SHOW_all, the user id, the
                                // location, or the exact version code.
                                if (showForAll || usuarios.contains(Manager.getInstance().myID) || institutos.contains(Manager.getInstance().myLocation) || version_array.contains(Manager.getInstance().myVersionCode)) {

                                    String url = docSnapshot.getString("gotoURL");
                                    // Query parameters go through Uri.Builder, so values are
                                    // encoded. With sendParams true and paramName and
                                    // paramLocation false, the URL gains id, userid (both me.id)
                                    // and rol, e.g. ?id=42&userid=42&rol=<role name>; paramName
                                    // adds staff, nombre and apellido, paramLocation adds location
                                    // and colegio.
                                    Uri.Builder builder = Uri.parse(url).buildUpon();

                                    Boolean send_params = docSnapshot.getBoolean("sendParams");
                                    if (send_params != null && send_params) {
                                        builder.appendQueryParameter("id", String.valueOf(me.id));
                                        builder.appendQueryParameter("userid", String.valueOf(me.id));

                                        if (docSnapshot.get("paramName") != null && docSnapshot.getBoolean("paramName")) {
                                            builder.appendQueryParameter("staff", me.name + " " + me.lastname);

                                            builder.appendQueryParameter("nombre", me.name);
                                            builder.appendQueryParameter("apellido", me.lastname);
                                        }

                                        if (docSnapshot.get("paramLocation") != null && docSnapshot.getBoolean("paramLocation")) {
                                            builder.appendQueryParameter("location", me.locationName);
                                            builder.appendQueryParameter("colegio", me.locationName);
                                        }

                                        builder.appendQueryParameter("rol", me.roleName);
                                    }

                                    // remember and cancelable come from the targeting document and
                                    // MODAL_VERSION is the content document's id; all reach
                                    // ModalWebview as extras, with EXTERNAL set to "2".
                                    Boolean remember = snapshot.getBoolean("remember");
                                    Boolean cancelable = snapshot.getBoolean("cancelable");

                                    Intent intent = new Intent(activity, ModalWebview.class);
                                    intent.putExtra("URL", builder.build().toString());
                                    intent.putExtra("EXTERNAL", "2");
                                    intent.putExtra("MODAL_VERSION", docSnapshot.getId());
                                    intent.putExtra("REMEMBER", remember);
                                    intent.putExtra("CANCELABLE", cancelable);
                                    startActivity(intent);
                                }

                            }
                        });
                    }
                });
            }

        }).addOnFailureListener(e -> {
            Log.w(TAG, "Listen failed.", e);
        });
    }

    /**
     * Listens to Locations/{me.location} and looks for license entries whose idModule is "145".
     * Each such entry's dates are formatted as yyyy-MM-dd and parsed back, so an endDate of today
     * at 09:00 stays valid for the rest of today. Inactive, not yet started or expired shows the
     * license alert; otherwise the alert is closed. With several matching entries the last one
     * decides.
     */
    private void validateLicense(boolean isTest) {
        //Valida licencia
        DocumentReference docRef = FirebaseFirestore.getInstance().collection("Locations").document(String.valueOf(me.location));
        // The listener fires again on every change of the location document, and because isTest is
        // captured, each non-blocking result reruns the three modal checks.
        validation = docRef.addSnapshotListener((snapshot, e) -> {
            if (e != null) {
                Log.w(TAG, "Listen failed.", e);
                return;
            }

            // A missing document changes nothing, so the alert keeps whatever state it had.
            if (snapshot != null && snapshot.exists() && snapshot.getData() != null) {
                int open = 0;
                ArrayList<Map> modules = new ArrayList<>();
                if (snapshot != null && snapshot.getData().get("licenses") != null) {
                    modules = (ArrayList<Map>) snapshot.getData().get("licenses");
                }

                for (Map values : modules
                ) {
                    if (values.containsKey("idModule")) {
                        if (values.get("idModule").toString().equals("145")) {

                            try {
                                SimpleDateFormat formatter = new SimpleDateFormat(
                                        "yyyy-MM-dd");

                                Boolean active = (Boolean) values.get("active");
                                // Formatting then parsing reduces both sides to midnight, so
                                // before and after compare whole days.
                                Date currentTime = formatter.parse(formatter.format(new Date()));
                                Date startDate = formatter.parse(formatter.format(((Timestamp) values.get("startDate")).toDate()));
                                Date endDate = formatter.parse(formatter.format(((Timestamp) values.get("endDate")).toDate()));

                                // A missing startDate or endDate throws above, and a null active
                                // throws here; the catch then leaves open at 0, and the entry is
                                // treated as valid below.
                                if (!active || currentTime.before(startDate) || currentTime.after(endDate)) {
                                    openCloseLicenseAlert(true, isTest);
                                } else {
                                    openCloseLicenseAlert(false, isTest);
                                }
                                open = 1;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // No license list, or no usable entry for the module, counts as allowed: the alert
                // is closed and the modals may run.
                if (modules.isEmpty() || open == 0) {
                    openCloseLicenseAlert(false, isTest);
                }

                Log.d(TAG, "Current data: " + snapshot.getData());
            }
        });
    }

    /**
     * b true shows the license alert through NavigatorUtil; false closes it and, only when isTest
     * is true, starts getmodal, checkModal and checkTestCovid. checkModal and checkTestCovid are
     * started from nowhere else in this class.
     */
    private void openCloseLicenseAlert(boolean b, boolean isTest) {
        if (b) {
            NavigatorUtil.INSTANCE.showScreenLicenseAlert(this);
        } else {
            NavigatorUtil.INSTANCE.closeScreenLicenseAlert();
            if (isTest) {
                getmodal();
                checkModal();
                checkTestCovid();
            }
        }
    }

    /**
     * Sends the push token to the backend with a PUT on a separate thread, because OkHttp's
     * execute is a blocking network call and Android forbids network access on the main thread.
     * Timing goes to logger and the status to logcat; failures are printed and not retried.
     */
    private void sendTokenPush() {
        Thread sendTokenPush = new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                JSONObject params = new JSONObject();
                // getToken can return null before a token has been generated; JSONObject.put with
                // a null value removes the key, so the body then has no token field.
                String pushtoken = FirebaseInstanceId.getInstance().getToken();

                String appBundle = getApplicationContext().getPackageName();

                // Fields are joined with "~", e.g. "Android~13~<brand>~<model>".
                String deviceInformation = "Android" + "~" + Build.VERSION.RELEASE
                        + "~" + Build.BRAND + "~" + Build.MODEL;

                params.put("token", pushtoken);
                params.put("userId", me.id);
                params.put("deviceType", "Android");
                params.put("deviceInformation", deviceInformation);
                params.put("app_bundle", appBundle);

                String params_json = params.toString();
                RequestBody body = RequestBody.create(JSON, params_json);
                String url = "https://lts.school-app.example/refresh-fcm";

                Log.i(TAG, "update token url: " + url);
                Log.i(TAG, "Params: " + params_json);
                logger.logRequest(url, params_json);
                long start = System.currentTimeMillis();
                // FirebasePerfOkHttpClient.execute runs the call while recording it for
                // Performance Monitoring.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder()
                        .url(url)
                        .put(body)
                        .build()
                    ));
                // The body is read fully before the end time is taken, so the logged duration
                // includes the download.
                String result = response.body().string();
                long end = System.currentTimeMillis();
                logger.logResponse(url, response.code(), result.length(), end - start);
                Log.i(TAG, "Code of response: " + response.code());

                if (response.isSuccessful()) {
                    Log.i(TAG, "Response isSuccessful!");
                } else {
                    Log.i(TAG, "Response fail! error code: " + response.code());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        sendTokenPush.start();
    }

    /**
     * Non-cancelable prompt shown when checkdatabase reports an upgrade; OK starts
     * refreshManager.refresh with any exception only printed, and Later just closes.
     */
    private void askToUpdatelogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.refresh)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    try {
                        refreshManager.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(R.string.later, (dialog, id) -> {
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the opposite of db.checkchange: when that is false, db.updatedb runs and true is
     * returned so onCreate asks the user to refresh; when it is true nothing runs and false is
     * returned.
     */
    private boolean checkdatabase() {
        if (db.checkchange()) {
            Log.e("BASE DE DATOS: ", "TRUE");
            return false;
        } else {
            Log.e("BASE DE DATOS: ", "False");
            db.updatedb();
            return true;
        }
    }

    /**
     * Rebuilds the web-module buttons for a group. The grid is cleared at once, then two reads
     * follow: ModalsManager/{me.daycare} must exist with active true, and its groups subcollection
     * must hold a document whose id equals groupId and whose excludeStaff list does not include
     * me.id. The try covers only the synchronous part; exceptions thrown later inside the
     * listeners are not caught by it.
     */
    private void loadOptionsDinamic(final String groupId, final String groupName) {
        try {
            gridModules.removeAllViews();

            FirebaseFirestore firebaseDb = FirebaseFirestore.getInstance();

            firebaseDb.collection("ModalsManager").document(String.valueOf(me.daycare)).get().addOnSuccessListener(docSnap -> {
                if (docSnap.exists()) {
                    String nameStaffModule = "btnStaff";
                    // active must be present: a missing field yields null and unboxing it throws
                    // inside the listener.
                    Boolean active = docSnap.getBoolean("active");

                    if (active) {
                        firebaseDb.collection("ModalsManager").document(String.valueOf(me.daycare))
                                .collection("groups").get()
                                .addOnSuccessListener(groupsSnap -> {

                                    for (DocumentSnapshot child : groupsSnap.getDocuments()
                                    ) {

                                        // excludeStaff must exist on the matching group document;
                                        // for other documents the id test fails first and contains
                                        // is not reached.
                                        List<String> excludeStaff = (List<String>) child.get("excludeStaff");

                                        if (groupId.equals(child.getId()) && !excludeStaff.contains(String.valueOf(me.id))) {
                                            // Copying into a TreeMap orders the keys as strings,
                                            // so buttons appear in key order: btnStaff1,
                                            // btnStaff10, btnStaff2 come out in that sequence, not
                                            // numerically.
                                            Map<String,Object> group = new TreeMap<>(child.getData());
                                            List<String> key = new ArrayList<>();

                                            for (String keyss : group.keySet()
                                            ) {
                                                if (keyss.startsWith(nameStaffModule)) {
                                                    key.add(keyss);
                                                }
                                            }

                                            // Each key starting with btnStaff is a map describing
                                            // one button; only entries whose active parses as true
                                            // are drawn. The map must contain active, url,
                                            // withParams, colorStart, colorEnd, icon and name,
                                            // since each is read with toString.
                                            for (String keyss : group.keySet()
                                            ) {
                                                if (keyss.startsWith(nameStaffModule)) {
                                                    Map<String, Object> values = (Map<String, Object>) group.get(keyss);
                                                    Boolean btnStaff = Boolean.parseBoolean(values.get("active").toString());

                                                    if (btnStaff) {

                                                        View view = this.getLayoutInflater().inflate(R.layout.layout_button, null);
                                                        Button button = view.findViewById(R.id.button_module);
                                                        // With withParams true the session values are
                                                        // appended by plain concatenation, unencoded and
                                                        // after a "?", so url must not already carry a
                                                        // query; withParams false uses url unchanged.
                                                        String urlWithParams = values.get("url") + "?currentDaycare=" + me.daycare + "&location=" + me.location + "&loggedUserId=" + me.id + "&loggedUserRole=" + me.role + "&device=Android&token=" + me.token;

                                                        if (!Boolean.parseBoolean(values.get("withParams").toString())) {
                                                            urlWithParams = values.get("url").toString();
                                                        }

                                                        // A left-to-right gradient is applied only when both
                                                        // colours are non-empty; Color.parseColor throws on
                                                        // an invalid colour.
                                                        if (!values.get("colorStart").toString().isEmpty() && !values.get("colorEnd").toString().isEmpty()) {
                                                            int colorOrigin = Color.parseColor(values.get("colorStart").toString());
                                                            int colorDest = Color.parseColor(values.get("colorEnd").toString());

                                                            GradientDrawable gd = new GradientDrawable(
                                                                    GradientDrawable.Orientation.LEFT_RIGHT,
                                                                    new int[]{colorOrigin, colorDest});
                                                            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                                                            gd.setGradientRadius(90f);
                                                            gd.setCornerRadius(10f);
                                                            view.setBackground(gd);
                                                        }

                                                        if (!values.get("icon").toString().isEmpty()) {
                                                            // icon 2 to 5 choose a drawable, any other number or
                                                            // an empty string falls back to info_2; a
                                                            // non-numeric icon throws NumberFormatException.
                                                            switch (Integer.parseInt(values.get("icon").toString())) {
                                                                case 2:
                                                                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stayhome, 0, 0, 0);
                                                                    break;
                                                                case 3:
                                                                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.encuesta, 0, 0, 0);
                                                                    break;
                                                                case 4:
                                                                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.book_open, 0, 0, 0);
                                                                    break;
                                                                case 5:
                                                                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.book_close, 0, 0, 0);
                                                                    break;
                                                                default:
                                                                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.info_2, 0, 0, 0);
                                                            }
                                                        } else {
                                                            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.info_2, 0, 0, 0);
                                                        }

                                                        button.setText(values.get("name").toString());
                                                        String finalUrl = urlWithParams;
                                                        // The inflated container and its button both open
                                                        // the same page in ModalWebview2, the container
                                                        // through this anonymous listener and the button
                                                        // through HomeModuleClickListener, with the group
                                                        // name as title and VIDEO false.
                                                        view.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                Intent intent2 = new Intent(getApplicationContext(), ModalWebview2.class);
                                                                intent2.putExtra("TITLE", groupName);
                                                                intent2.putExtra("URL", finalUrl);
                                                                intent2.putExtra("EXTERNAL", "");
                                                                intent2.putExtra("VIDEO", false);
                                                                startActivity(intent2);
                                                            }
                                                        });
                                                        button.setOnClickListener(new HomeModuleClickListener(this, groupName, urlWithParams));

                                                        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                                                        // Each button spans two columns and stretches across
                                                        // them.
                                                        layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
                                                        layoutParams.setGravity(Gravity.FILL_HORIZONTAL);
                                                        gridModules.addView(view, layoutParams);

                                                    }
                                                }
                                            }

                                            // Only the first matching group document is used.
                                            break;
                                        }
                                    }
                                });
                    }

                }
            });
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fills badges from two sources. countInboxUnseen delivers the unread inbox total, shown in
     * bgMessage with its container hidden for zero or less. agent.loadbadge fills agent.badge with
     * strings of the form count/other; entry 1 feeds events and entry 2 files, each showing the
     * part before "/". Example: "3/10" shows 3, while "0/10" hides the badge with INVISIBLE so its
     * space stays reserved.
     */
    private void loadbadge() {
        DefaultCallback callback = new DefaultCallback() {
            @Override
            public void onFinishProcess(boolean hasSucceeded, Object result) {
                // A result that is not an Integer fails the cast and is silently ignored.
                if (hasSucceeded && result != null) {
                    try {
                        int numBadge = (int) result;
                        bgMessage.setText("" + numBadge);
                        if(numBadge <= 0){
                            layoutbgMessage.setVisibility(View.GONE);
                        }else{
                            layoutbgMessage.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        this.messagesManager.countInboxUnseen(callback, me.id);
        this.agent.loadbadge((hasSucceeded, result) -> {
            if (hasSucceeded)
                runOnUiThread(() -> {
                    // The size checks skip entries the agent did not supply, so a list of two
                    // updates only events.
                    if (agent.badge == null) return;
                    if (agent.badge.size() >= 2) {
                        String[] count = agent.badge.get(1).split("/");
                        bgEvents.setText(count[0]);
                        if (count[0].equals("0")) bgEvents.setVisibility(View.INVISIBLE);
                        else bgEvents.setVisibility(View.VISIBLE);
                    }
                    if (agent.badge.size() >= 3) {
                        String[] count = agent.badge.get(2).split("/");
                        bgFiles.setText(count[0]);
                        if (count[0].equals("0")) bgFiles.setVisibility(View.INVISIBLE);
                        else bgFiles.setVisibility(View.VISIBLE);
                    }
                });
        });
    }

    /**
     * Back is ignored while refreshManager reports a refresh, so the screen cannot be left
     * mid-refresh.
     */
    @Override
    public void onBackPressed() {
        if (!refreshManager.isRefreshing())
            super.onBackPressed();
    }

    /**
     * Handles drawer items, then closes the drawer for every item. Returning false means
     * NavigationView does not mark the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // lang and code are parallel arrays: the label at index i belongs to the code at index i,
        // so both must keep the same order and a length of 7, which the loop below hardcodes.
        String[] lang = {"Español (Chile)", "Español (Colombia)", "Español (Argentina)", "Español (México)", "Español (España)", "English", "Português (Brasil)"};
        String[] code = {"es", "es_CO", "es_AR", "es_MX", "es_ES", "en", "pt"};
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.newKid:
                getmodalNewUser(true);
                break;
            case R.id.changeLanguage:
                SharedPreferences pref = getSharedPreferences("userprefs", MODE_PRIVATE);
                String code_language = pref.getString("code_language", "es");

                // Finds the stored code's index; an unknown code leaves i at 7, reset to 0 below.
                // Example: stored "es_AR" gives i = 2, preselecting the Argentina entry.
                int i = 0;
                for (i = 0; i < 7; i++) {
                    if (code[i].equals(code_language)) {
                        break;
                    }
                }
                // Unknown language code: preselect the first entry
                if (i >= 7) {
                    i = 0;
                }

                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(getString(R.string.seleccione_idioma))
                        .setSingleChoiceItems(lang, i, null)
                        .setPositiveButton(R.string.accept, (dialog, whichButton) -> {
                            // Reads the checked row when Accept is pressed, since the choice
                            // listener is null. A changed code is written with commit, which
                            // completes before SplashActivity starts, and this activity finishes;
                            // an unchanged code only closes the dialog.
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (!code_language.equals(code[selectedPosition])) {
                                pref.edit().putString("code_language", code[selectedPosition]).commit();
                                Intent intent2 = new Intent(getApplicationContext(), SplashActivity.class);
                                startActivity(intent2);
                                finish();
                            }
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss())
                        .show();
                break;
            // Failures of the location change are only printed.
            case R.id.changeLocation:
                Log.i(TAG, "onNavigationItemSelected:changeLocation");
                try {
                    refreshManager.changeLocation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Started for a result so onActivityResult can reload me and the header picture.
            case R.id.profile_pics:
                startActivityForResult(new Intent(HomeActivity.this, ProfilePicsActivity.class), REQUEST_PROFILE_PICS);
                break;
            case R.id.cameraSwitcher:
                showCameraSwitcher();
                break;
            case R.id.help:
                startActivity(new Intent(HomeActivity.this, HelpActivity.class));
                break;
            case R.id.tutorials:
                startActivity(new Intent(HomeActivity.this, TutorialsHomeActivity.class));
                break;
            case R.id.update:
                try {
                    refreshManager.refresh();
                } catch (Exception e) {
                    logger.log(e, "HomeActivity.onNavigationItemSelected():update -> refreshManager.refresh()");
                    e.printStackTrace();
                }
                break;
            case R.id.logout:
                Log.i(TAG, "logout");
                logout();
                break;
            default:
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    private void showCameraSwitcher() {
        CameraSwitchDialog dialog = new CameraSwitchDialog(HomeActivity.this);
        // Touching outside does not close the camera switch dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void logout() {
        // Only the positive button logs out; the negative one just closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    logoutClick();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setMessage(R.string.deseas_cerrar_sesion).setPositiveButton(R.string.aceptar, dialogClickListener)
                .setNegativeButton(R.string.cancelar, dialogClickListener).show();
    }

    /**
     * Logs out through a new LoginAgent; on success it opens LoginActivity and finishes this
     * screen, on failure nothing visible happens.
     */
    private void logoutClick() {
        LoginAgent agent = new LoginAgent(activity);
        agent.logout(new DefaultCallback() {
            @Override
            public void onFinishProcess(boolean hasSucceeded, Object errorMenssage) {
                if (hasSucceeded) {
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Runs after onCreate and each time the user comes back here. It calls checkIfHavePhoto2,
     * refreshes badges and the sync button, reprograms the attendance alarm, may prompt for
     * attendance, and for roles 1 and 2 reloads audit, message and staff counts and lets the agent
     * reload its data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        firebaseManager.checkIfHavePhoto2();
        loadbadge();

        if (this.n != 0) {
            this.n = 0;
        }
        syncButton.setVisibility(db.hasPendingDataToSync() ? View.VISIBLE : View.GONE);
        AttendanceAlarm.programNextAttendanceAlarm(this, db);

        // Prompts only on weekdays (day not 1, Sunday, or 7, Saturday), for roles other than 10,
        // and when checkModulesAccess has set isattendance; askForAttendance itself also skips
        // roles 1 and 2 and afternoon mode.
        if (this.day != 7 && this.day != 1 && this.me.role != 10 && isattendance) {
            askForAttendance();
        }

        if (this.me.role == 1 || this.me.role == 2) {
            getMyAudit();
            getMyMessagesCount();
            getAllUnread();

            agent.loadDataIfNeeded();
        }
    }

    /**
     * AttendanceManager decides whether to ask. Both answers call setDidAskForAttendanceToday
     * before closing, and yes also opens AttendanceActivity; the dialog cannot be dismissed
     * without answering.
     */
    private void askForAttendance() {
        if (db.isInAfternoonMode() || this.me.role == 1 || this.me.role == 2) {
            return;
        }
        final AttendanceManager attendanceManager = new AttendanceManager(this);
        if (!attendanceManager.needsToAskForAttendance()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hello_teacher)
                .setMessage(R.string.today_did_all_kids_come_2)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        attendanceManager.setDidAskForAttendanceToday();
                        dialog.cancel();
                        Intent intentFio = new Intent(getApplicationContext(), AttendanceActivity.class);
                        startActivity(intentFio);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        attendanceManager.setDidAskForAttendanceToday();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds the permission to the list when it is not yet granted and returns false only when a
     * rationale should be shown. Below API 23 the permission is always added and true returned, so
     * every call there ends up in the request list.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        else {
            permissionsList.add(permission);
        }
        return true;
    }

    /**
     * Only request code 111 is handled, and only grantResults[0], the first permission requested,
     * is checked; the array follows the order of the request built in goCamera. A denial shows a
     * dialog whose OK opens the app's permission settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 111: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraCondition();
                } else {
                    showMessageOKCancel(getString(R.string.camera_permissions_blocked),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Permissions.openPermissionSettings(HomeActivity.this);
                                }
                            });
                }
            }
        }
    }

    /**
     * Collects missing permissions in the order read storage, write storage, camera, audio. If any
     * are missing they are requested with code 111 and the camera opens later from
     * onRequestPermissionsResult; otherwise it opens at once. Below API 23 addPermission fills the
     * list every time, so that branch always takes the request path.
     */
    public void goCamera() {
        // Check Permissions
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsMissed = new ArrayList<>();

        if (!addPermission(permissionsMissed, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read Files");
        if (!addPermission(permissionsMissed, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write Files");
        if (!addPermission(permissionsMissed, Manifest.permission.CAMERA))
            permissionsNeeded.add("Camera");
        if (!addPermission(permissionsMissed, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Audio");

        if (permissionsMissed.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsMissed.toArray(new String[permissionsMissed.size()]),
                        111);
            } else {
                // If Permissions Management is not available
                Permissions.verifyPermissions(HomeActivity.this);
                ActivityCompat.requestPermissions(this, permissionsMissed.toArray(new String[permissionsMissed.size()]),
                        111);
            }
        } else {
            openCameraCondition();
        }
    }

    /**
     * camera_choise "1" uses the system camera; "0", the default, and any other value open the
     * in-app camera activity.
     */
    private void openCameraCondition() {

        String camera_type = pref.getString("camera_choise", "0");

        switch (camera_type) {
            case "0":

                startActivity(new Intent(getApplicationContext(), ActivityCamera4kidz.class));
                break;
            case "1":
                dialogCamera();
                break;
            default:
                startActivity(new Intent(getApplicationContext(), ActivityCamera4kidz.class));
        }
    }

    private void dialogCamera() {
        takePictureNativeCamera();
    }

    /**
     * Single-button dialog; okListener receives the OK click.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(HomeActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Dispatches every registered click by view id; ids without a case do nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button_camera:
            case R.id.layout_btn_camera:
                goCamera();
                break;
            case R.id.syncButton:
                Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
                startActivity(intent);
                break;
            case R.id.attachrl:
            case R.id.button_messages:
                // For users outside roles 1 and 2, the messages tile is blocked with a toast when
                // db says the messages module cannot be used.
                if (!db.canUseMessagesModule() && me.role != 1 && me.role != 2) {
                    Toast.makeText(getApplicationContext(), getString(R.string.mensajes_disable1) + " " + getString(R.string.mensajes_disable2), Toast.LENGTH_LONG).show();
                    break;
                }
                Intent intent2 = MailTabsActivity.init(getApplicationContext(), me.id, getString(R.string.mensajes), "0");
                startActivity(intent2);
                break;
            case R.id.layout_button_messages:
            case R.id.button_messages_2:
                Intent intent_m = new Intent(getApplicationContext(), MenuMessagesActivity.class);
                startActivity(intent_m);
                break;
            case R.id.button_reports:
                Intent intent4 = new Intent(getApplicationContext(), ReportsActivity.class);
                startActivity(intent4);
                break;
            case R.id.button_attendance:
                Intent intent5 = new Intent(getApplicationContext(), AttendanceActivity.class);
                startActivity(intent5);
                break;
            case R.id.button_fotos:
                Intent intent6 = new Intent(getApplicationContext(), FotosActivity.class);
                startActivity(intent6);
                break;
            case R.id.button_notes:
                Intent intent7 = new Intent(getApplicationContext(), NotesActivity.class);
                startActivity(intent7);
                break;
            case R.id.button_files:
                Intent intent8 = new Intent(getApplicationContext(), FoldersActivity.class);
                startActivity(intent8);
                break;
            case R.id.daycarePicture:
                agent.clickDevelopers(this);
                break;
            case R.id.button_directory:
                Intent intent_32 = new Intent(getApplicationContext(), DirectoryActivity.class);
                startActivity(intent_32);
                break;
            case R.id.button_events:
                Intent intent_9 = new Intent(getApplicationContext(), CalendarActivity.class);
                startActivity(intent_9);
                break;
            case R.id.button_covid:
            case R.id.layout_btn_covid:

                // Session values are concatenated into the page's query without encoding, the same
                // pattern checkTestCovid uses.
                String composeUrl = "currentDaycare="+me.daycare+"&location="+me.location+"&loggedUserId="+me.id+"&loggedUserRole="+me.role+"&token="+me.token;

                Intent intent10 = new Intent(this, ModalWebview2.class);
                intent10.putExtra("TITLE", getString(R.string.test_covid));
                intent10.putExtra("URL", "https://testcovid.school-app.example/#/home?"+composeUrl);
                intent10.putExtra("EXTERNAL","");
                intent10.putExtra("VIDEO", false);
                startActivity(intent10);
                break;
            case R.id.button_activities:
            case R.id.layout_btn_activities:

                // Same values plus device=Android. The page title is groupName, which is null
                // until a group has been selected; VIDEO is true here, unlike the other web pages.
                String composeUrl2 = "currentDaycare="+me.daycare+"&location="+me.location+"&loggedUserId="+me.id+"&loggedUserRole="+me.role+"&device=Android&token="+me.token;

                Intent intent9 = new Intent(getApplicationContext(), ModalWebview2.class);
                intent9.putExtra("TITLE", groupName);
                intent9.putExtra("URL", "https://activities.school-app.example/#/home?"+composeUrl2);
                intent9.putExtra("EXTERNAL","");
                intent9.putExtra("VIDEO", true);
                startActivity(intent9);
                break;

            case R.id.layout_badge_message_2:
                // The badge tiles open mail through pseudo-groups: id -100 for messages and -200
                // for audit, the same keys getMyMessagesCount and getMyAudit use in
                // Manager.allUnread and that openMailFor recognises.
                KGroup grupo = new KGroup(String.valueOf(-100),"Mensajes");
                grupo.director = new User(me.id);
                openMailFor(grupo);
                break;
            case R.id.layout_badge_auditar_2:
                KGroup grupo_2 = new KGroup(String.valueOf(-200),"Auditoría");
                grupo_2.director = new User(me.id);
                openMailFor(grupo_2);
                break;
            case R.id.layout_badge_staff_2:
                Intent intent_mail2 = new Intent(getApplicationContext(), MenuMessagesActivity.class);
                startActivity(intent_mail2);
                break;
        }
    }

    /**
     * Loads the auto-enrollment modal data, then on the main thread: when the kid count is not "0"
     * and this is the startup call, the regular modal from getmodal is shown; otherwise, including
     * every menu call with true, the auto-enrollment page opens with TYPE "auto". Exceptions, such
     * as a null count, are only printed.
     */
    private void getmodalNewUser(Boolean isNexUser) {

        ContactsAgent agent = new ContactsAgent(this);

        agent.loadModalAutoEnrollment((hasSucceeded, errorMenssage) -> {
            activity.runOnUiThread(() -> {
                if (hasSucceeded) {
                    try {
                        if (!agent.countKids.equals("0") && !isNexUser) {

                            getmodal();

                        } else {
                            Intent intent2 = new Intent(activity, ModalWebview.class);
                            intent2.putExtra("URL", agent.mUrl);
                            intent2.putExtra("EXTERNAL", agent.mexternal);
                            intent2.putExtra("COUNTKIDS", agent.countKids);
                            intent2.putExtra("TYPE", "auto");
                            startActivity(intent2);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        });
    }

    /**
     * Loads the regular modal and opens ModalWebview with its URL and EXTERNAL value and empty
     * COUNTKIDS and TYPE; nothing happens when loading fails.
     */
    private void getmodal() {

        ContactsAgent agent = new ContactsAgent(this);

        agent.loadModal((hasSucceeded, errorMenssage) -> {
            activity.runOnUiThread(() -> {
                if (hasSucceeded) {
                    try {
                        Intent intent2 = new Intent(activity, ModalWebview.class);
                        intent2.putExtra("URL", agent.mUrl);
                        intent2.putExtra("EXTERNAL", agent.mexternal);
                        intent2.putExtra("COUNTKIDS", "");
                        intent2.putExtra("TYPE", "");
                        startActivity(intent2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        });
    }

    /**
     * Enables module tiles from the JSON array stored under user_modules; it reads only
     * preferences, not the selected group. Each object with status 1 turns on the tiles for its
     * app_module_id and adds buttons to menuArray with their sort position. It never disables
     * anything, so tiles enabled by an earlier call stay enabled.
     */
    public void checkModulesAccess() {
        menuArray = new ArrayList<>();

        SharedPreferences pref = getSharedPreferences("userprefs", MODE_PRIVATE);
        String modules = pref.getString("user_modules", "");
        boolean afternoonMode = pref.getBoolean("afternoon_mode", false);

        try {
            // If parsing throws, the catch skips everything below, including the covid tile.
            KSONArray arr = new KSONArray(modules);
            for (int i = 0; i < arr.length(); i++) {
                if (Integer.valueOf(arr.getJSONObject(i).getInt("status")) == 1) {
                    // Positions used by SortButtons: camera 0, photos 1, attendance 3, reports 4,
                    // notes 5, files 6, events 7, directory 9, activities 10, classes 11, covid
                    // 12. Ids without a case are ignored.
                    int status = Integer.valueOf(arr.getJSONObject(i).getInt("app_module_id"));
                    switch (status) {
                        case 1: //Fotos
                            rlCamera.setAlpha(1);
                            rlPhotos.setAlpha(1);

                            rlCamera.setEnabled(true);
                            cameraBtn.setEnabled(true);
                            photosBtn.setEnabled(true);

                            menuArray.add(new MenuItemHome(0, cameraBtn));
                            menuArray.add(new MenuItemHome(1, photosBtn));
                            break;
                        case 2: //Messages
                            rlMessages.setAlpha(1);
                            rlMessages.setEnabled(true);
                            layout_button_messages.setAlpha(1);
                            messagesBtn.setEnabled(true);
                            button_messages_2.setEnabled(true);
                            break;
                        case 3: //Reportes
                            rlReports.setAlpha(1);
                            reportsBtn.setEnabled(true);
                            menuArray.add(new MenuItemHome(4, reportsBtn));
                            break;
                        case 4: //Eventos
                            rlEvents.setAlpha(1);
                            eventsBtn.setEnabled(true);
                            menuArray.add(new MenuItemHome(7, eventsBtn));
                            break;
                        case 5: //Files
                            rlFiles.setAlpha(1);
                            filesBtn.setEnabled(true);
                            menuArray.add(new MenuItemHome(6, filesBtn));
                            break;
                        case 6: //FIO
                            rlAttendance.setAlpha(1);
                            attendanceBtn.setEnabled(true);
                            // In afternoon mode the attendance tile is enabled but neither added
                            // to the menu nor marked for the attendance prompt.
                            if (!afternoonMode) {
                                menuArray.add(new MenuItemHome(3, attendanceBtn));
                                isattendance = true;
                            }
                            break;
                        case 7: //Directorio
                            rlDirectory.setAlpha(1);
                            directoryBtn.setEnabled(true);
                            menuArray.add(new MenuItemHome(9, directoryBtn));
                            break;
                        case 8: //Notes
                            rlNotes.setAlpha(1);
                            notesBtn.setEnabled(true);
                            menuArray.add(new MenuItemHome(5, notesBtn));
                            break;
                        case 35: //Activities
                            rlActivities.setAlpha(1);
                            rlActivities.setEnabled(true);
                            activitiesBtn.setEnabled(true);
                            menuArray.add(new MenuItemHome(10, activitiesBtn));
                            break;
                        case 36: //Classes
                            rlClasses.setAlpha(1);
                            rlClasses.setEnabled(true);
                            classesBtn.setEnabled(true);
                            menuArray.add(new MenuItemHome(11, classesBtn));
                            break;
                    }

                }

            }
            // After a successful parse the covid tile is always enabled and listed, even for an
            // empty module list.
            rlCovid.setAlpha(1);
            rlCovid.setEnabled(true);
            covidBtn.setEnabled(true);
            menuArray.add(new MenuItemHome(12, covidBtn));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for a TestCovid document created today by this user; the day bounds are today's date
     * at 00:00:00 and 23:59:59 in local time. When the query returns nothing, the test page opens
     * with SCREEN "test"; query failures are only logged.
     */
    private void checkTestCovid() {
        try {
            String dateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date start = formatter.parse(dateString + " 00:00:00");
            Date end = formatter.parse(dateString + " 23:59:59");

            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

            firebaseFirestore.collection("TestCovid").whereEqualTo("idStaff", String.valueOf(me.id))
                    .whereGreaterThanOrEqualTo("create", start).whereLessThanOrEqualTo("create", end).get().addOnSuccessListener(snapshot -> {
                if (snapshot != null && snapshot.getDocuments().isEmpty()) {
                    String compose = "currentDaycare="+me.daycare+"&location="+me.location+"&loggedUserId="+me.id+"&loggedUserRole="+me.role+"&token="+me.token;

                    Intent intent = new Intent(this, ModalWebview2.class);
                    intent.putExtra("TITLE", getString(R.string.test_covid));
                    intent.putExtra("SCREEN", "test");
                    intent.putExtra("URL", "https://testcovid.school-app.example/#/home?"+compose);
                    intent.putExtra("VIDEO", false);
                    startActivity(intent);
                }
            })
                    .addOnFailureListener(e -> {
                        Log.w(TAG, "Listen failed.", e);
                    });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requires checkModulesAccess to have built menuArray. Sorts ascending by position with a
     * subtraction comparator, fine for these small values, then re-adds each view to gridMenu;
     * addView throws when a view still has another parent, in which case the view's root is tried
     * instead.
     */
    public void SortButtons() {
        Log.e("Array_views menuArray", "" + menuArray.size());

        gridMenu.removeAllViews();
        Collections.sort(menuArray, (item1, item2) -> item1.position - item2.position);
        Log.i(TAG, menuArray.toString());

        for (MenuItemHome menuItemHome : menuArray) {
            try {
                gridMenu.addView(menuItemHome.view);
            } catch (Exception e) {
                gridMenu.addView(menuItemHome.view.getRootView());
            }
        }
    }

    /**
     * Disables every child of gridMenu; messagesBtn is disabled inside the loop, so with an empty
     * grid it stays as it was.
     */
    public void disableViews() {
        for (int i = 0; i < gridMenu.getChildCount(); i++) {
            gridMenu.getChildAt(i).setEnabled(false);
            messagesBtn.setEnabled(false);
        }
    }

    /**
     * Ignores every result other than RESULT_OK, so cancelled captures and screens have no effect.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_PROFILE_PICS: {
                // Reloads me after the profile picture screen and redraws the header; picture is
                // null when the drawer header was missing.
                me = this.db.getMe();
                Bitmap bitmap = BitmapFactory.decodeFile(me.photo);
                picture.setImageBitmap(bitmap);
                break;
            }
            case MEDIA_TYPE_SELECTION: {
                // "first" takes a photo and "second" a video; the option extra must be present,
                // because switching on a null string throws.
                String optionSelected = data.getStringExtra("option");
                Log.i(TAG, "data_type: " + optionSelected);

                switch (optionSelected) {
                    case "first":
                        takePictureNativeCamera();
                        break;
                    case "second":
                        takeVideoNativeCamera();
                        break;
                }

                break;
            }
            case REQUEST_IMAGE_CAPTURE:
                Toast.makeText(this, R.string.llego_una_foto, Toast.LENGTH_LONG).show();
                // The capture result intent goes to importPhoto, which reads its data Uri.
                Intent photoImported = data;
                importPhoto(photoImported);
                break;

            case REQUEST_VIDEO_CAPTURE:
                Toast.makeText(this, R.string.llego_un_video, Toast.LENGTH_LONG).show();
                break;
            // Request code 3 with close set to true logs out.
            case 3:
                Boolean closeApp = data.getBooleanExtra("close", false);

                if (closeApp == true) {
                    logoutClick();
                }
        }
    }

    /**
     * Stores a captured photo as a local Memory record for this user and group with fixed
     * defaults: orientation "L", type 0, status 0, no kids and no caption, dated now in the short
     * date format. The toast reports whether db.insert succeeded.
     */
    private void importPhoto(Intent data) {
        String imagePath = ImageUtility.getFileNameByUri(this, data.getData());
        Log.i(TAG, "SAVE PHOTO PATH---->>>" +imagePath);
        Date date = new Date(System.currentTimeMillis());

        Memory memory = new Memory();
        memory.taker = me.id;
        memory.group = me.group;
        memory.orientation = "L";
        memory.date = Utility.getStringFromDate(date, Utility.SHORT_DATE_FORMAT);
        memory.type = 0;
        memory.path = imagePath;
        memory.status = 0;
        memory.kids = "";
        memory.caption = "";

        boolean hasSaved = db.insert(memory);

        if (hasSaved) {
            Toast.makeText(this, R.string.foto_guardada, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.error_al_tomar_foto, Toast.LENGTH_SHORT).show();
        }
    }

    private void takePictureNativeCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    private void takeVideoNativeCamera() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is in seconds, so clips stop at 10 seconds.
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
    }

    /**
     * Removes both snapshot listeners so no alert or license callback reaches a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (registration != null) {
            registration.remove();
        }
        if (validation != null) {
            validation.remove();
        }
    }

    /**
     * Required by HomeAgent.UpdatableDashboard; this screen does nothing with group results.
     */
    @Override
    public void loadedGroups(final ArrayList<KGroup> groups) {

    }

    /**
     * Required by the same interface; event results are not used here.
     */
    @Override
    public void loadedEvents(final ArrayList<Event> events) {

    }

    /**
     * Updates the attendance panel from the missing-kid list. Zero missing with everybodyHere true
     * shows the celebration message, zero missing otherwise shows the pending message, and any
     * missing kids show the list instead. UI work is posted with runOnUiThread so the method can
     * be called from any thread.
     */
    @Override
    public void loadedAttendance(final ArrayList<Kid> missingKids, final boolean everybodyHere) {
        Log.i(TAG, "loadedAttendance([" + missingKids.size() + "]," + everybodyHere + ")");
        runOnUiThread(() -> attendanceLoading.stop());
        finishLoader();

        runOnUiThread(() -> {
            cant_faltas.setText(String.format("%d", missingKids.size()));

            if (missingKids.size() == 0) {
                if (everybodyHere) {
                    attendanceImage.setImageResource(R.drawable.party);
                    attendanceTitle.setText(R.string.excelente);
                    attendanceMessage.setText(R.string.message_excelente);
                    attendanceRecycler.setVisibility(View.GONE);
                    linear_attendance.setVisibility(View.VISIBLE);
                } else {
                    attendanceImage.setImageResource(R.drawable.event_empty);
                    attendanceTitle.setText(R.string.asistencia_pendiente);
                    attendanceMessage.setText(R.string.message_aun_falta);
                    attendanceRecycler.setVisibility(View.GONE);
                    linear_attendance.setVisibility(View.VISIBLE);
                }
            } else {
                attendanceRecycler.setVisibility(View.VISIBLE);
                linear_attendance.setVisibility(View.GONE);
            }

            try {
                // grupos goes along with the kids; adapter errors are only printed.
                attendanceAdapter.updateData(missingKids, grupos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows the number of audit items and stores it in Manager.allUnread under "-200"; only users
     * with me.hasAudit are updated.
     */
    private void getMyAudit() {
        this.messagesManager.getAllMyAudit((hasSucceeded, result) -> runOnUiThread(() -> {
            if (hasSucceeded && result != null) {
                if (me.hasAudit) {
                    ArrayList listAudits = (ArrayList) result;
                    int unread = listAudits.size();
                    auditCount.setText(String.format("%s", listAudits.size()));

                    Manager.getInstance().allUnread.put(String.valueOf(-200), "" + unread);
                }
            }
        }));
    }

    /**
     * Stores the unread total under "-100" in Manager.allUnread and shows it in mailCount; a
     * non-Integer result is ignored.
     */
    private void getMyMessagesCount() {
        DefaultCallback callback = (hasSucceeded, result) -> runOnUiThread(() -> {
            if(hasSucceeded && result != null){
                try {
                    int countAll = (int)result;
                    Manager.getInstance().allUnread.put(String.valueOf(-100), "" + countAll);
                    mailCount.setText(String.format("%s", countAll));
                }catch(Exception ex){
                }
            }
        });
        this.messagesManager.getAllMyUnread(callback, me.id);
    }

    /**
     * Opens the mail tabs for a group: ids -100 and -200 get fixed titles, any other group the
     * director's name. group.director must be set, because its id is read for every group.
     */
    public void openMailFor(KGroup group){
        String groupName = null;
        if(group.id.equals(String.valueOf(-100))){
            groupName = "Mis mensajes";
        }else if(group.id.equals(String.valueOf(-200))){
            groupName = "Auditoría";
        }else {
            groupName = group.director.getName();
        }
        int directorId = group.director.id;
        Intent msgIntent = new Intent(this, MailTabsActivity.class);
        msgIntent.putExtra("title", groupName);
        msgIntent.putExtra("mailuser", directorId);
        msgIntent.putExtra("bundleGroup", group.id);
        startActivity(msgIntent);
    }

    /**
     * Shows the unread count that loadBadgeByUser returns for this user and location in
     * staffCount; a non-Integer result is ignored.
     */
    private void getAllUnread() {
        DefaultCallback callback = (hasSucceeded, result) -> runOnUiThread(() -> {
            if(hasSucceeded && result != null){
                try {
                    int countAll = (int)result;
                    staffCount.setText(String.format("%s", countAll));
                }catch(Exception ex){
                }
            }
        });
        this.messagesManager.loadBadgeByUser(String.valueOf(me.id), String.valueOf(me.location),callback);
    }

    /**
     * Called by loadedAttendance; does no work here.
     */
    @Override
    public void finishLoader() {
    }

}
