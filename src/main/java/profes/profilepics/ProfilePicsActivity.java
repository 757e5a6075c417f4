/*
 * Shows the signed-in user's photo and a grid of kids, and lets either photo be replaced. A tap on
 * the user's photo or on a kid opens SelectionDialog; its answer leads to the gallery picker or to
 * the camera, and both paths end in Crop_Circular, whose resulting path is stored through the
 * agent's insertPP. The request codes route each result through onActivityResult in the order
 * selection, camera (optional), crop. The chosen kid id and the camera output Uri are also written
 * to shared preferences, so the flow can continue when the activity has been recreated and its
 * fields are empty.
 */
package profes.profilepics;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.pelravio.pencilprofes.AppCore;
import net.pelravio.pencilprofes.domain.clazz.Kid;
import net.pelravio.pencilprofes.viewmodel.KidViewModel;

import pencil.logger.Logger;

import profes.camera.Crop_Circular;
import profes.fotos.KidsManager;
import profes.model.KGroup;
import profes.model.LoggedUser;
import profes.model.MessageAttach;
import profes.model.ProfilePic;
import profes.tools.ImagesUtility;
import profes.tools.Utility;
import profes.tools.views.DropItem;
import profes.tools.views.DropdownAdapter;
import profes.util.CallbackSelect;
import profes.util.SelectionDialog;

//muestra el perfil actual del docente y permite cambiarlo

public class ProfilePicsActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {


    public static final String TAG = "ProfilePicsActivity";

    /**
     * Distinct request codes so that onActivityResult can tell which launched activity is
     * returning.
     */
    static final int MEDIA_TYPE_SELECTION_PP = 55;
    static final int BRING_PICTURE_FROM_CAMERA_PP = 66;
    static final int CONFIRM_SUBMIT_PP = 77;
    static final int BRING_PICTURE_FROM_CROPER = 88;

    Toolbar toolbar;

    LoggedUser currentUser;
    KidsManager manager;
    CircularImageView profilePic;
    TextView nameProfile;

    Spinner dynamicSpinner;
    GridView profilesGrid;

    KidPPAdapter kidsPPAdapter;

    /**
     * Read once in onCreate and used only to decide whether the group spinner is set up.
     */
    private Boolean afternoonMode;
    private static final String USER_PREFERENCES = "userprefs";
    /**
     * Target of the current photo change. Null means the user's own photo, unless a kid id can be
     * restored from preferences when the crop result arrives.
     */
    private Kid currentKid;
    /**
     * Content Uri that the camera writes into. It is also saved under "imageUri" because the field
     * is empty if the activity is recreated while the camera is open.
     */
    private Uri imageUri;
    /**
     * Loaded from the "group_select" preference at the end of onCreate and passed to the view
     * model to choose which kids are listed.
     */
    private String currentGroup = "";

    /**
     * Replaced on each view model emission. onItemClick indexes it with the grid position, which
     * relies on the adapter holding a copy in the same order.
     */
    private List<Kid> kids = new ArrayList<>();

    @Inject
    ViewModelProvider.Factory viewModelFactory;
    private KidViewModel kidViewModel;
    private Logger logger;
    ProfilePicsAgent agent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profilepics);
        ((AppCore) getApplication()).getAppComponent().inject(this);
        kidViewModel = ViewModelProviders.of(this, viewModelFactory).get(KidViewModel.class);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_profile_pics);

        toolbar.setTitleTextColor(getResources().getColor(R.color.font_gray));
        toolbar.setBackgroundColor(getResources().getColor(R.color.almost_white));
        // A failure to set the navigation icon is swallowed so that the toolbar setup still
        // completes.
        try {
            toolbar.setNavigationIcon(R.drawable.arrow_back_gray);
        } catch (Exception e) {
            //ignore
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Status bar colouring uses APIs that exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue_4kidz));
        }


        agent = new ProfilePicsAgent(this);

        //obtengo el usuario actual
        currentUser = agent.getMe();
        manager = new KidsManager(this);

        logger = new Logger(this, currentUser, 11);

        //Referencias al XML e inicializaciones
        profilesGrid = (GridView) findViewById(R.id.griv_view_perfil);
        profilePic = (CircularImageView) findViewById(R.id.foto_perfil);
        nameProfile = (TextView) findViewById(R.id.text_perfil);
        profilesGrid.requestFocus();
        SharedPreferences sharedPreferences = getSharedPreferences("userprefs", MODE_PRIVATE);


        // Runs on every emission of the kid list. For each kid, a locally stored picture that is
        // non-null and non-empty replaces the photo from the model, and a new adapter is built
        // over a copy of the list. The copy holds the same Kid objects, so a later setPhoto on one
        // of them is seen by the grid.
        kidViewModel.getModels().observe(this, kids -> {
            this.kids = kids;
            for (Kid kid : kids) {
                ProfilePic pp = agent.getPP(currentUser.id, kid.getId());
                if (pp != null && pp.photo != null && !pp.photo.isEmpty()) {
                    kid.setPhoto(pp.photo);
                }
            }
            kidsPPAdapter = new KidPPAdapter(manager, this, this, new ArrayList<>(kids));

            profilesGrid.setAdapter(kidsPPAdapter);
        });

        //los listeners y demases...
        profilePic.setOnClickListener(this);
        profilesGrid.setOnItemClickListener(this);

        // Needs currentUser, which was loaded above.
        setUserData();

        afternoonMode = manager.db.isInAfternoonMode();

        //SPINNER
        if ((manager.me.role == 10) | (manager.me.role == 11) | (afternoonMode)) {

            dynamicSpinner = (Spinner) findViewById(R.id.dynamic_spinner);
            ArrayList<KGroup> groups = manager.getAllGroups();

            List<DropItem> items = new ArrayList<>();

            //Agrego solo los que tengan alumnos
            for (int i = 0; i < groups.size(); i++) {
                ArrayList<profes.model.Kid> students = manager.getKidsOfGroupWithoutChange(groups.get(i).id);
                if (students.size() > 0) {
                    items.add(new DropItem(groups.get(i).name, groups.get(i).color, String.valueOf(groups.get(i).id)));
                }
            }


            DropdownAdapter adapter = new DropdownAdapter(this, R.layout.fragment_dropdown, R.id.group_name, items, manager);
            dynamicSpinner.setAdapter(adapter);

            dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    DropItem dr = (DropItem) adapterView.getItemAtPosition(position);
                    // Walks a fixed view path inside the spinner's first child to recolour its
                    // second text view, so a change to the dropdown layout makes these casts
                    // throw.
                    LinearLayout padre = (LinearLayout) ((RelativeLayout) ((RelativeLayout) adapterView.getChildAt(0)).getChildAt(0)).getChildAt(0);
                    ((TextView) padre.getChildAt(1)).setTextColor(getResources().getColor(R.color.gray));

                    // The kids manager is switched only when a different group is picked, so
                    // selecting the current group again does nothing.
                    if (dr.getGroupId() != manager.currentGroup) {
                        manager.changeKidsOfGroup(dr.getGroupId());
                        if (kidsPPAdapter != null) {
                            kidsPPAdapter.updateKids();
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }


        currentGroup = sharedPreferences.getString("group_select", "");

        // Called after the observer is registered, so the loaded list reaches the grid through
        // that observer.
        kidViewModel.findKids(currentGroup);

    }


    @Override
    public void onBackPressed() {

        // The result is always OK with an empty intent; the caller gets no data back. The
        // toolbar's home button does the same below.
        setResult(RESULT_OK, new Intent());
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK, new Intent());
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void setUserData() {

        if (currentUser != null) {
            // The user's photo is a local file path. Picasso's memory cache is bypassed both ways,
            // so a new picture saved at the same path is read again instead of an old bitmap being
            // shown.
            File file = new File(currentUser.photo);
            nameProfile.setText(currentUser.name + " " + currentUser.lastname);
            Picasso.with(getApplicationContext()).load(file).fit().centerInside().placeholder(R.drawable.blank).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(profilePic);
        }
    }


    @Override
    public void onClick(View view) {

        int id = view.getId(); //id del clickeado

        // Only the profile photo is handled here. currentKid is not cleared, so a kid left set
        // from an earlier flow stays the target.
        if (id == R.id.foto_perfil) { //foto
            Intent goSelection = new Intent(ProfilePicsActivity.this, SelectionDialog.class);
            goSelection.putExtra("firstOption", R.string.upload_picture);
            goSelection.putExtra("secondOption", R.string.take_picture);
            startActivityForResult(goSelection, MEDIA_TYPE_SELECTION_PP);

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Kid taps are acted on only when external storage is mounted; otherwise the tap does
        // nothing and shows no message.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            currentKid = kids.get(position);
            if (currentKid != null) {
                Intent goSelection = new Intent(ProfilePicsActivity.this, SelectionDialog.class);
                goSelection.putExtra("firstOption", R.string.upload_picture);
                goSelection.putExtra("secondOption", R.string.take_picture);

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit() writes synchronously, so the id is stored before the dialog starts and
                // can be restored if this activity is recreated meanwhile.
                editor.putString("currentkidId", currentKid.getId());
                editor.commit();

                Log.i(TAG, "KID ID " + currentKid.getId());
                startActivityForResult(goSelection, MEDIA_TYPE_SELECTION_PP);
            } else {
                Toast.makeText(this, R.string.ups_ha_ocurrido_un_error_por_favor_intentalo_de_nuevo_mas_tarde, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);

        // Cancelled or failed results are ignored at every step.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case MEDIA_TYPE_SELECTION_PP:
                    // The dialog returns "first" or "second", which handleSelection maps to
                    // gallery or camera.
                    handleSelection(data.getStringExtra("option"));
                    break;

                case BRING_PICTURE_FROM_CAMERA_PP:
                    // After a recreation the field is empty, so the Uri saved by the camera launch
                    // is read back from preferences.
                    if (imageUri == null) {
                        imageUri = Uri.parse(sharedPreferences.getString("imageUri", ""));
                    }
                    String picturePath = ImagesUtility.getPath(imageUri, this);

                    final Intent crop = new Intent(this, Crop_Circular.class);
                    crop.putExtra("memory_path", picturePath);
                    crop.putExtra("camera_photos", false);

                    if (currentKid != null) {
                        // Both extras use the key "id", so the second put replaces the first and
                        // the cropper receives the kid id.
                        crop.putExtra("id", currentGroup);
                        crop.putExtra("id", currentKid.getId());
                    }

                    startActivityForResult(crop, BRING_PICTURE_FROM_CROPER);

                    break;

                case BRING_PICTURE_FROM_CROPER:
                    Log.i(TAG, "BRING_PICTURE_FROM_CROPER");
                    // The cropper returns the path of the cropped image under "photo".
                    String path = data.getStringExtra("photo");

                    // currentKid is empty here when the activity was recreated, so the id saved by
                    // onItemClick is used instead. The preference may hold an Integer or a String
                    // under the same key, and each type is read with its own getter. The key is
                    // then emptied so that a later flow is not applied to this kid again.
                    if (currentKid == null) {
                        currentKid = new Kid();
                        Map<String, ?> keysPrefs = sharedPreferences.getAll();
                        if (keysPrefs.get("currentkidId") instanceof Integer) {
                            currentKid.setId(String.valueOf(sharedPreferences.getInt("currentkidId", 0)));
                        } else if (keysPrefs.get("currentkidId") instanceof String) {
                            currentKid.setId(sharedPreferences.getString("currentkidId", "0"));
                        }
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("currentkidId", "");
                        editor.commit();
                    }


                    // An empty id means the picture is the user's own. For example, a stored id of
                    // "" leads to a Kid with id "", so this branch shows and saves the user's
                    // photo.
                    if (currentKid == null || currentKid.getId().equals("")) {

                        Log.i(TAG, path);
                        try {
                            File imgFile = new File(path);
                            Bitmap myBitmap = BitmapFactory.decodeFile(
                                    imgFile.getAbsolutePath());


                            // decodeFile returns null for an unreadable file, in which case the
                            // blank drawable is shown instead.
                            if (myBitmap != null) {
                                profilePic.setImageBitmap(myBitmap);
                            } else {
                                profilePic.setImageResource(R.drawable.blank);
                            }

                            // The user id is passed both as the owner and, as a string, as the
                            // target id.
                            agent.insertPP(path, currentUser.id, String.valueOf(currentUser.id));


                        } catch (Exception e) {
                            Toast.makeText(this, R.string.lo_sentimos, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // The photo is set on the in-memory Kid so that the grid shows it after
                        // onResume refreshes it. Only a Kid taken from the grid is shared with the
                        // adapter's list; one rebuilt from preferences changes only the stored
                        // record.
                        currentKid.setPhoto(path);
                        agent.insertPP(path, currentUser.id, currentKid.getId());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("currentkidId", "");
                        editor.commit();
                        // Clearing both the field and the preference makes the next crop apply to
                        // the user's photo unless a kid is tapped again.
                        currentKid = null;

                    }


                    break;

            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // onActivityResult runs before onResume, so this refresh picks up a kid photo that was
        // just set by the cropper.
        if (kidsPPAdapter != null) {
            kidsPPAdapter.notifyDataSetChanged();
        }

    }


    private void handleSelection(String option) {
        // Any other value is ignored and the flow stops.
        switch (option) {
            case "first":
                openGallery();
                break;

            case "second":
                goCamera();
                break;
        }
    }


    private void openGallery() {

        Utility.SelectPhotos(this, new CallbackSelect() {
            @Override
            public void ReturnFiles(final ArrayList<AlbumFile> photos) {

                // The body is posted straight back to the UI thread, so the crop activity is
                // started from there.
                Thread t1 = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ProfilePicsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Only the first selected file is cropped, and an empty
                                    // selection ends the flow.
                                    if (!photos.isEmpty()) { //Fotos selecionadas existentes

                                        final Intent crop = new Intent(ProfilePicsActivity.this, Crop_Circular.class);
                                        crop.putExtra("memory_path", photos.get(0).getPath());
                                        crop.putExtra("camera_photos", false);

                                        if (currentKid != null) {
                                            crop.putExtra("id", currentGroup);
                                            crop.putExtra("id", currentKid.getId());
                                        }

                                        startActivityForResult(crop, BRING_PICTURE_FROM_CROPER);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            logger.log(e, TAG + ".openGallery()");
                            e.printStackTrace();
                        }
                    }

                });

                t1.start();

            }


            @Override
            public void ReturnFiles(MessageAttach array_files) {

            }

            @Override
            public void Cancel(String result) {
                // A cancelled pick only logs the reason, so the photo stays unchanged.
                Log.e(TAG, result);
            }


        }, 3);
    }

    /**
     * Collects each of the four permissions that is not yet granted, then either asks for them or
     * opens the camera. With none missing on API 22 or newer, an empty MediaStore row supplies the
     * Uri the camera writes to; below API 22 the gallery is opened instead.
     */
    private void goCamera() {
        List<String> permissionsList = new ArrayList<String>();
        List<String> permissionsNeeded = new ArrayList<String>();

        if (!addPermission(permissionsList, android.Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read Files");

        if (!addPermission(permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write Files");

        if (!addPermission(permissionsList, android.Manifest.permission.CAMERA))
            permissionsNeeded.add("Camera");

        if (!addPermission(permissionsList, android.Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Audio");

        // Before Marshmallow addPermission adds nothing, so execution goes straight to the camera
        // or gallery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (permissionsList.size() > 0) {
                // Both branches show the same dialog and request the same list. For example, with
                // only the two storage permissions missing and no rationale needed,
                // permissionsList holds those two, permissionsNeeded stays empty, and the else
                // branch requests them.
                if (permissionsNeeded.size() > 0) {
                    // Need Rationale
                    String message = getString(R.string.message_permisos);
                    showMessageOKCancel(message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                                111);
                                }
                            });
                    return;
                } else {
                    String message = getString(R.string.message_permisos);
                    showMessageOKCancel(message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                                111);

                                }
                            });
                    return;
                }

            } else {

                // LLAMAR A LA CAMARA

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    ContentValues values = new ContentValues();
                    // The Uri is saved before the camera starts, so onActivityResult can restore
                    // it if this activity is destroyed meanwhile.
                    imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("imageUri", imageUri.toString());
                    editor.commit();

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, BRING_PICTURE_FROM_CAMERA_PP);
                } else {
                    openGallery();
                }
            }
            // Android < 6
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ContentValues values = new ContentValues();
                imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("imageUri", imageUri.toString());
                editor.commit();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, BRING_PICTURE_FROM_CAMERA_PP);
            } else {
                openGallery();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 111: {

                // Only the first entry in grantResults is checked, so the camera can open while
                // other requested permissions are still denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // LLAMAR A LA CAMARA
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        ContentValues values = new ContentValues();
                        imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("imageUri", imageUri.toString());
                        editor.commit();

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, BRING_PICTURE_FROM_CAMERA_PP);

                    } else {
                        openGallery();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permisos_camera,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Adds the permission to the list whenever it is not granted. Returns false only when it is
     * not granted and the system says a rationale should be shown, and true in every other case,
     * including before Marshmallow.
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
        return true;
    }


    /**
     * The dialog has only an OK button, so dismissing it by other means closes it without
     * requesting any permission.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

}
