/*
 * Runs the app's photo, video and profile-picture flows end to end under Robolectric, driving real
 * screens by clicks and checking the local database, toasts, outgoing intents and the stub
 * server's stored data. Each test gets a fresh AppHost built from seed data in setUp, with storage
 * mounted and a back camera that has a 480p recording profile; the HostCamera shadow is switched
 * on per test so the app's own camera receives real JPEG bytes. Most tests follow one path:
 * capture (captureWithSystemCamera or recordClip), read untagged memories from LocalDatabase,
 * openFotos, tag with tapKidCell, mark ready, finish FotosActivity, then syncFromHome and inspect
 * StubServer.dump. host.external collects intents sent to other apps and is cleared just before
 * the action whose intents a test checks.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RadioButton;

import com.google.android.material.navigation.NavigationView;
import com.pekiz.gsk.pekizprofes.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import profes.camera.Crop_Circular;
import profes.camera4kidz.ActivityCamera4kidz;
import profes.fotos.FotosActivity;
import profes.fotos.KidsSearcherActivity;
import profes.profilepics.ProfilePicsActivity;
import profes.sync.SyncActivity;
import profes.sync.SyncVideo;
import profes.util.ModalWebview2;
import profes.util.SelectionDialog;
import profes.database.LocalDatabase;
import profes.home.HomeActivity;
import profes.model.Memory;
import profes.util.CameraSwitchDialog;
import testsupport.AppHost;
import testsupport.StubServer;

/** Camera, photos and videos tagged and uploaded, profile pictures. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /**
     * The app under test for one test only; setUp replaces it and tearDown closes it.
     */
    private AppHost host;

    /** The device's back camera hands the app a real JPEG (Robolectric's own camera gives no bytes). */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, handed back in the JPEG callback so the app sees the same
         * instance it called takePicture on.
         */
        @RealObject Camera real;

        /**
         * Fires the shutter callback and then the JPEG callback synchronously, skipping null ones;
         * the raw callback is never called. Each shot is a 640 by 480 JPEG, which the app-camera
         * test expects stored at width 320.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(jpegBytes(640, 480), real);
        }
    }

    /**
     * The order matters only in that the host must exist before the shadows are set; the camera
     * and profile are both registered under camera id 0 so the app's camera can both shoot and
     * record.
     */
    @Before
    public void setUp() {
        host = AppHost.withSeedData();
        // the device has its storage mounted, with free space
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A 480p profile describing a 720 by 480 video, so the recorder has a size and bit rate to
        // configure for camera 0.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 2_000_000, 30, 720, 480, 3, 96_000, 44_100, 1));
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failing test too, so a failure does not leave the host open.
        host.close();
    }

    // ------------------------------------------------------------------ the camera

    @Test
    public void systemCameraChosenInTheDrawerStoresTheCapturedPhotoUntagged() throws IOException {
        // The system camera is picked in the drawer, so tapping the tile must send an
        // image-capture intent to another app instead of opening the app's camera.
        HomeActivity home = host.home();
        chooseCamera(home, R.id.camera_native);
        Intent capture = tapCameraTile(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        File shot = jpegFile("DCIM_0001.jpg");
        // Delivers the system camera's answer as if it came back for that same intent, with the
        // file's URI as data.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // Lets the main looper run the result handling, the database write and the toast.
        host.advance(300);

        assertEquals("Foto guardada", ShadowToast.getTextOfLatestToast());
        // Status 0 is the untagged state; the stored path must be the exact file the camera
        // returned.
        ArrayList<Memory> untagged = memories(home, 0);
        assertEquals(1, untagged.size());
        assertEquals(shot.getAbsolutePath(), untagged.get(0).path);
        assertEquals("", untagged.get(0).kids);
    }

    @Test
    public void cameraRefusedPermissionExplainsAndOpensNothing() {
        HomeActivity home = host.home();
        // Denies the camera permission before the tap, so the app has to ask for it.
        shadowOf(host.app).denyPermissions(android.Manifest.permission.CAMERA);
        // Cleared so the size check below counts only intents caused by this tap.
        host.external.clear();
        home.findViewById(R.id.layout_btn_camera).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The answer below is sent with the same request code, so the app treats it as the reply
        // to its own request.
        assertEquals(111, asked.requestCode);
        assertEquals(java.util.Arrays.asList(android.Manifest.permission.CAMERA), java.util.Arrays.asList(asked.requestedPermissions));
        // the user refuses
        home.onRequestPermissionsResult(111, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        host.advance(300);
        // The message is read from any dialog showing; the whole list of texts is the failure
        // message.
        assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().toString().contains("Los permisos de cámara están bloqueados"));
        // only the system's permission screen was asked for: no camera
        assertTrue(host.top() + " " + host.external, host.top() == home && host.external.size() == 1
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(host.external.get(0).getAction()));
    }

    @Test
    @Config(shadows = HostCamera.class)
    public void appCameraTakesAPhotoAndAShortVideoAsUntaggedMemories() throws Exception {
        HomeActivity home = host.home();
        host.external.clear();
        home.findViewById(R.id.layout_btn_camera).performClick();
        // With no camera chosen in the drawer, the tile opens the app's own camera; waitForScreen
        // gives up after 5000 ms and returns null.
        ActivityCamera4kidz camera = host.waitForScreen(ActivityCamera4kidz.class, 5000);
        assertNotNull("the app's camera opens by default", camera);

        // HostCamera answers this with a 640 by 480 JPEG.
        camera.findViewById(R.id.camera_shutter).performClick();
        host.advance(200);
        assertEquals("Foto guardada", ShadowToast.getTextOfLatestToast());

        camera.findViewById(R.id.camera_record).performClick();
        // A real sleep, not host.advance, with 200 ms of margin over the 3 s minimum.
        Thread.sleep(3200); // a clip shorter than 3 s is not kept
        camera.findViewById(R.id.camera_record).performClick();
        host.advance(200);

        // One photo and one clip, both untagged.
        ArrayList<Memory> untagged = memories(home, 0);
        assertEquals(2, untagged.size());
        // The order of the two memories is not assumed: the photo is picked by type and the other
        // one must be the video.
        Memory photo = untagged.get(0).type == Memory.TYPE_PHOTO ? untagged.get(0) : untagged.get(1);
        Memory video = photo == untagged.get(0) ? untagged.get(1) : untagged.get(0);
        assertEquals(Memory.TYPE_VIDEO, video.type);
        // half size, JPEG
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        // Reads only the image's size without decoding its pixels.
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(photo.path, o);
        // Half of the 640-pixel width that HostCamera produced.
        assertEquals(320, o.outWidth);
        assertTrue(AppHost.visibleTexts(camera).toString(), AppHost.visibleTexts(camera).toString().contains("2"));
    }


    // ------------------------------------------------------------------ tag and publish

    @Test
    public void taggedPhotoWithCaptionIsMarkedReadyAndSyncUploadsItWithKidsAndCaption() throws IOException {
        // The system camera is used so the photo comes from jpegFile, with no HostCamera needed.
        HomeActivity home = host.home();
        captureWithSystemCamera(home, "DCIM_0002.jpg");
        FotosActivity fotos = openFotos(home);

        // Tagging a kid fills the tagged-kids label with that kid's full name.
        tapKidCell(fotos, "Mateo");
        ((EditText) fotos.findViewById(R.id.caption_text)).setText("Jugando en el arenero");
        assertTrue(((TextView) fotos.findViewById(R.id.fotos_tagged_kids)).getText().toString().contains("Mateo Vidal"));
        fotos.findViewById(R.id.fotos_ready).performClick();
        host.advance(200);

        // Marking ready moves the memory out of the untagged list, so exactly one ready and none
        // untagged remain.
        ArrayList<Memory> ready = memories(fotos, Memory.READY_FOR_SYNC);
        assertEquals(1, ready.size());
        // Locally the kids are a JSON array of id strings; on the server the same id is a number,
        // as checked below.
        assertEquals("[\"101\"]", ready.get(0).kids);
        assertEquals(0, memories(fotos, Memory.NOT_TAGGED).size());

        // syncFromHome asserts Home is on top, so FotosActivity is closed first.
        fotos.finish();
        // Sync finishes when the server's memories dump holds the caption.
        syncFromHome(home, () -> StubServer.dump("memories").contains("Jugando en el arenero"));
        String memory = memoryOnServer("Jugando en el arenero");
        assertTrue(memory, memory.contains("\"kids\":[101]") && memory.contains("\"type\":\"P\""));
        // After the upload the local memory's status becomes already-synced.
        assertEquals("uploaded", 1, memories(home, Memory.ALREADY_SYNCED).size());
    }

    @Test
    @Config(shadows = HostCamera.class)
    public void videoTaggedForTheGroupGoesToStorageAndTheServerHoldsItWithTheKids() throws Exception {
        HomeActivity home = host.home();
        // recordClip leaves one untagged clip with content on disk.
        Memory clip = recordClip(home);

        FotosActivity fotos = openFotos(home);
        // The trim button shows because the shown memory is a video.
        assertEquals(View.VISIBLE, fotos.findViewById(R.id.fotos_cut_video).getVisibility());
        tapKidCell(fotos, null); // the group cell tags every kid of the group
        ((EditText) fotos.findViewById(R.id.caption_text)).setText("Cantando");
        fotos.findViewById(R.id.fotos_ready).performClick();
        host.advance(200);
        fotos.finish();

        syncFromHome(home, () -> StubServer.dump("memories").contains("Cantando"));
        String memory = memoryOnServer("Cantando");
        // Both group kids are tagged; the pattern accepts the ids in either order.
        assertTrue(memory, memory.contains("\"type\":\"V\"") && memory.matches(".*\"kids\":\\[(100,101|101,100)\\].*"));
        String name = new File(clip.path).getName();
        // The server record holds the storage address built from the upload folder and the clip's
        // own file name, and the blob store holds the same address.
        assertTrue(memory, memory.contains("pencil-videos.s3.amazonaws.com/FolderAndroid/" + name));
        assertTrue(StubServer.dump("blobs").contains("pencil-videos.s3.amazonaws.com/FolderAndroid/" + name));
    }

    @Test
    public void kidsAreTaggedFromTheSearchAndNothingIsReadyUntagged() throws IOException {
        HomeActivity home = host.home();
        captureWithSystemCamera(home, "DCIM_0003.jpg");
        FotosActivity fotos = openFotos(home);
        // Ready stays disabled while the memory has no kid.
        assertTrue("ready needs a kid", !fotos.findViewById(R.id.fotos_ready).isEnabled());

        fotos.findViewById(R.id.fotos_search_kid).performClick();
        KidsSearcherActivity search = host.waitForScreen(KidsSearcherActivity.class, 5000);
        assertNotNull(search);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // The search lists the location's kids only once its rows are laid out, which may take up
        // to 10 s.
        assertTrue("kids of the location listed", host.waitFor(() -> rowWithText(list, "Valentina") != null, 10_000));
        ((EditText) search.findViewById(R.id.searchBox)).setText("Vale");
        host.advance(300);
        assertEquals(null, rowWithText(list, "Sofía"));
        rowWithText(list, "Valentina").performClick();
        // Choosing a row returns to FotosActivity with that kid tagged.
        host.waitForScreen(FotosActivity.class, 5000);
        host.advance(200);

        assertTrue(((TextView) fotos.findViewById(R.id.fotos_tagged_kids)).getText().toString().contains("Valentina"));
        // Two taps on the same cell tag and then untag it, so only the searched kid's id remains.
        tapKidCell(fotos, "Sofía");
        tapKidCell(fotos, "Sofía"); // a second tap untags
        fotos.findViewById(R.id.fotos_ready).performClick();
        host.advance(200);
        assertEquals("[\"102\"]", memories(fotos, Memory.READY_FOR_SYNC).get(0).kids);
    }

    @Test
    public void editedPhotoReplacesTheTakenOne() throws IOException {
        HomeActivity home = host.home();
        captureWithSystemCamera(home, "DCIM_0005.jpg");
        FotosActivity fotos = openFotos(home);
        // Kept to check below that the edit wrote a new file and removed this one.
        String before = memories(fotos, 0).get(0).path;
        fotos.findViewById(R.id.edit_button).performClick();
        profes.fotos.EditPictures edit = host.waitForScreen(profes.fotos.EditPictures.class, 5000);
        assertNotNull(edit);
        edit.findViewById(R.id.rotar).performClick();
        // Saving returns to FotosActivity.
        shadowOf(edit).clickMenuItem(R.id.guardar_menu);
        assertTrue(host.waitFor(() -> host.top() == fotos, 5000));

        ArrayList<Memory> untagged = memories(fotos, 0);
        assertEquals(1, untagged.size());
        // The saved edit gets a new path and the taken file is deleted.
        assertTrue(before + " -> " + untagged.get(0).path + " " + ShadowToast.getTextOfLatestToast(), !untagged.get(0).path.equals(before) && !new File(before).exists());
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(untagged.get(0).path, o);
        // jpegFile makes a 64 by 48 image, so a quarter turn gives width 48.
        assertEquals("turned a quarter", 48, o.outWidth);
    }

    @Test
    @Config(shadows = HostCamera.class)
    public void trimmedVideoReplacesTheRecordedClip() throws Exception {
        HomeActivity home = host.home();
        Memory clip = recordClip(home);
        FotosActivity fotos = openFotos(home);
        trim(fotos, clip);

        ArrayList<Memory> untagged = memories(fotos, 0);
        assertEquals(1, untagged.size());
        assertEquals(Memory.TYPE_VIDEO, untagged.get(0).type);
        // The trimmed clip is a new file that exists, and the recorded one is deleted.
        assertTrue(untagged.get(0).path, !untagged.get(0).path.equals(clip.path) && new File(untagged.get(0).path).exists());
        assertTrue(!new File(clip.path).exists());
    }

    @Test
    @Config(shadows = HostCamera.class)
    public void trimmedVideoOnTheSecondPageLeavesTheFirstPagesCaption() throws Exception {
        HomeActivity home = host.home();
        Memory clip = recordClip(home);
        // One second later gives the photo a newer time, so it is page 0 and the clip page 1.
        Thread.sleep(1100);   // a photo a second later is newer: page 0, the clip page 1
        home.findViewById(R.id.layout_btn_camera).performClick();
        ActivityCamera4kidz camera = host.waitForScreen(ActivityCamera4kidz.class, 5000);
        camera.findViewById(R.id.camera_shutter).performClick();
        host.advance(200);
        camera.findViewById(R.id.camera_close).performClick();
        host.advance(300);
        FotosActivity fotos = openFotos(home);
        EditText caption = fotos.findViewById(R.id.caption_text);
        ViewPager pager = fotos.findViewById(R.id.photos_pager);
        // Each page keeps its own caption; this one belongs to the photo.
        caption.setText("Foto del patio");
        pager.setCurrentItem(1);
        host.advance(200);
        assertEquals(View.VISIBLE, fotos.findViewById(R.id.fotos_cut_video).getVisibility());
        caption.setText("Video del patio");
        trim(fotos, clip);

        // Back from the trim, the caption field still shows the video's caption, not the photo's.
        assertEquals("Video del patio", caption.getText().toString());
        // Item 1 is expected to hold the photo now, with the caption typed on page 0 kept.
        pager.setCurrentItem(1);
        host.advance(200);
        assertEquals("Foto del patio", caption.getText().toString());
    }

    /** Trims the clip on the shown page with the trimmer's defaults and waits to be back. */
    private void trim(FotosActivity fotos, Memory clip) {
        // what the device's player and extractor read from the clip
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(clip.path);
        // The player reports an 8000 ms clip for this path; the extractor gets one 720 by 480 AVC
        // track with 4096 bytes of data.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(source, new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(8000, 0));
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(source, android.media.MediaFormat.createVideoFormat("video/avc", 720, 480), new byte[4096]);
        fotos.findViewById(R.id.fotos_cut_video).performClick();
        profes.fotos.CutVideosGallery cut = host.waitForScreen(profes.fotos.CutVideosGallery.class, 5000);
        assertNotNull(cut);
        // Gives the trimmer time to lay out its timeline.
        host.advance(300);
        // allViews walks depth first, so the loop keeps the last button under the timeline; cancel
        // comes before save, so the last one is save.
        View ok = null;
        for (View v : allViews(cut.findViewById(R.id.timeLine)))
            if (v instanceof android.widget.Button) ok = v; // cancel, then save
        ok.performClick();
        // Waits up to 10 s for FotosActivity to be back on top.
        assertTrue("the trim returns", host.waitFor(() -> host.top() == fotos, 10_000));
    }

    @Test
    public void photoSyncWithoutNetworkKeepsTheMemoryPending() throws IOException {
        HomeActivity home = host.home();
        captureWithSystemCamera(home, "DCIM_0004.jpg");
        FotosActivity fotos = openFotos(home);
        tapKidCell(fotos, "Mateo");
        fotos.findViewById(R.id.fotos_ready).performClick();
        host.advance(200);
        fotos.finish();
        host.advance(500);
        // With the stub server stopped, the sync attempt cannot reach it; the finally restarts it
        // even when a click throws.
        StubServer.stop();
        try {
            home.findViewById(R.id.syncButton).performClick();
            SyncActivity sync = host.waitForScreen(SyncActivity.class, 5000);
            sync.findViewById(R.id.sinc_button).performClick();
            // Five seconds for the sync attempt to fail.
            host.advance(5000);
        } finally {
            StubServer.start();
        }
        // The memory stays ready for sync and its file is kept for the next try.
        assertEquals(1, memories(home, Memory.READY_FOR_SYNC).size());
        assertTrue(new File(memories(home, Memory.READY_FOR_SYNC).get(0).path).exists());
    }

    // ------------------------------------------------------------------ a video from the Activities module

    @Test
    public void videoPickedInTheActivitiesModuleIsUploadedBySyncVideo() throws IOException {
        HomeActivity home = host.home();
        // The activities tile opens the modal web view.
        home.findViewById(R.id.layout_btn_activities).performClick();
        ModalWebview2 modal = host.waitForScreen(ModalWebview2.class, 5000);
        assertNotNull(modal);
        host.external.clear();
        modal.findViewById(R.id.modal2_upload_video).performClick();
        host.advance(200);
        // Uploading a video asks another app through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());

        // A 30,000-byte file of zeros in the app's Movies folder stands as the picked video.
        File dir = new File(host.app.getExternalFilesDir(null), "Movies");
        dir.mkdirs();
        File video = new File(dir, "VID_actividad.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[30_000]);
        // The answer is delivered for the chooser intent that was sent.
        shadowOf(modal).receiveResult(host.external.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // SyncVideo opens to upload and must return to the modal within 30 s.
        assertNotNull(host.waitForScreen(SyncVideo.class, 5000));
        assertTrue(host.waitFor(() -> host.top() == modal, 30_000));
        host.advance(300);
        assertEquals("Video subido", ShadowToast.getTextOfLatestToast());
        // The activities video goes to its own storage folder under the same file name.
        assertTrue(StubServer.dump("blobs").contains("pencil-activities.s3.amazonaws.com/FolderAndroid/VID_actividad.mp4"));
    }

    // ------------------------------------------------------------------ profile pictures

    @Test
    public void ownProfilePictureFromTheCameraIsCroppedUploadedAndShownInHome() throws IOException {
        HomeActivity home = host.home();
        ProfilePicsActivity pics = openProfilePics(home);
        // Tapping one's own picture opens the source choice dialog.
        pics.findViewById(R.id.foto_perfil).performClick();
        takePictureThroughSelection(pics);

        // Leaving the profile screen must bring Home back on top.
        pics.onBackPressed();
        host.advance(500);
        assertTrue(host.top() == home);
        NavigationView nav = home.findViewById(R.id.nav_view);
        android.graphics.drawable.Drawable header = ((android.widget.ImageView) nav.getHeaderView(0).findViewById(R.id.picture)).getDrawable();
        // Home's drawer header shows the cropped bitmap, whose width the test expects to be 300.
        assertTrue("Home's header shows the cropped photo: " + header, header instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) header).getBitmap().getWidth() == 300);
        // Sync is done when the users dump no longer holds that path string for user 11.
        syncFromHome(home, () -> !StubServer.dump("users").contains("fotos/personal/11.png"));
        // The user's record is still on the server after the upload.
        assertTrue(StubServer.dump("users").contains("\"id\":11"));
    }

    @Test
    public void kidsProfilePictureFromTheGalleryIsUploadedForThatKid() throws IOException {
        HomeActivity home = host.home();
        ProfilePicsActivity pics = openProfilePics(home);
        GridView grid = pics.findViewById(R.id.griv_view_perfil);
        // The grid lists two kids once its adapter is set, which may take up to 10 s.
        assertTrue("the group's kids", host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 10_000));
        int mateo = -1;
        // Matches the item's string form or the texts of a fresh cell; the last matching index
        // wins.
        for (int k = 0; k < grid.getAdapter().getCount(); k++)
            if (String.valueOf(grid.getAdapter().getItem(k)).contains("Mateo") || textsOf(grid.getAdapter().getView(k, null, grid)).contains("Mateo")) mateo = k;
        assertTrue(mateo >= 0);
        // Clicks by position through the grid's item listener, not on the cell view.
        grid.performItemClick(grid.getAdapter().getView(mateo, null, grid), mateo, mateo);

        // from the gallery this time
        SelectionDialog choose = host.waitForScreen(SelectionDialog.class, 5000);
        host.external.clear();
        // The first option picks from the gallery.
        choose.findViewById(R.id.first_option).performClick();
        assertTrue(host.waitFor(() -> !host.external.isEmpty(), 5000));
        Intent pick = host.external.get(0);
        // The gallery pick is a get-content intent.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result is delivered to whatever activity is on top, which is the one that sent the
        // pick.
        shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpegFile("IMG_galeria.jpg"))));
        cropAndReturn(pics);
        pics.onBackPressed();
        host.advance(500);
        // Only the chosen kid's path string leaves the kids dump; the other kid's stays.
        syncFromHome(home, () -> !StubServer.dump("kids").contains("fotos/ninos/101.png"));
        assertTrue(StubServer.dump("kids").contains("fotos/ninos/100.png"));
    }

    // ------------------------------------------------------------------ helpers

    /** Drawer -> "Elige la cámara" -> the choice -> Aceptar. */
    private void chooseCamera(HomeActivity home, int choice) {
        // Opens the camera switcher through its drawer menu item, as the drawer would.
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.cameraSwitcher, 0);
        host.advance(200);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must be the camera switcher and showing, or the clicks below would hit the
        // wrong views.
        assertTrue("the camera switcher shows, was " + d, d instanceof CameraSwitchDialog && d.isShowing());
        ((RadioButton) d.findViewById(choice)).performClick();
        d.findViewById(R.id.aceptar_camera).performClick();
        host.advance(200);
    }

    /** Taps the camera tile; returns the intent the app sent to another app (the system camera). */
    private Intent tapCameraTile(HomeActivity home) {
        // Cleared so exactly one intent, the tile's, is expected below.
        host.external.clear();
        assertTrue("camera tile enabled", home.findViewById(R.id.layout_btn_camera).isEnabled());
        home.findViewById(R.id.layout_btn_camera).performClick();
        host.advance(300);
        assertEquals(host.external.toString(), 1, host.external.size());
        return host.external.get(0);
    }


    /**
     * Chooses the system camera, taps the tile and answers the capture with a new JPEG file,
     * leaving one more untagged photo.
     */
    private void captureWithSystemCamera(HomeActivity home, String name) throws IOException {
        chooseCamera(home, R.id.camera_native);
        Intent capture = tapCameraTile(home);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpegFile(name))));
        host.advance(300);
    }

    /** The app's camera records a clip longer than the minimum; the device's recorder wrote it. */
    private Memory recordClip(HomeActivity home) throws Exception {
        // With HostCamera set, the tile opens the app's own camera.
        home.findViewById(R.id.layout_btn_camera).performClick();
        ActivityCamera4kidz camera = host.waitForScreen(ActivityCamera4kidz.class, 5000);
        camera.findViewById(R.id.camera_record).performClick();
        // The clip must last more than 3 s to be kept.
        Thread.sleep(3200);
        camera.findViewById(R.id.camera_record).performClick();
        host.advance(200);
        // The new clip is taken as the first untagged memory; callers record it with no other
        // untagged memory.
        Memory clip = memories(home, 0).get(0);
        // Fills the clip's file with 20,000 bytes so later reads and the upload have content.
        java.nio.file.Files.write(new File(clip.path).toPath(), new byte[20_000]);
        // Closing the camera returns to Home.
        camera.findViewById(R.id.camera_close).performClick();
        host.advance(300);
        return clip;
    }

    private FotosActivity openFotos(HomeActivity home) {
        // Lets pending work on Home finish before opening the photos screen.
        host.advance(300);
        home.findViewById(R.id.button_fotos).performClick();
        FotosActivity fotos = host.waitForScreen(FotosActivity.class, 5000);
        assertNotNull(fotos);
        GridView grid = fotos.findViewById(R.id.fotos_kids_grid);
        // At least three cells: the group cell plus the group's kids.
        assertTrue("the group's kids", host.waitFor(() -> grid.getAdapter().getCount() >= 3, 10_000));
        return fotos;
    }

    /** Taps the grid cell whose texts hold the name; null taps the group cell (the first). */
    private void tapKidCell(FotosActivity fotos, String name) {
        GridView grid = fotos.findViewById(R.id.fotos_kids_grid);
        for (int k = 0; k < grid.getAdapter().getCount(); k++) {
            // A fresh cell from getView with no view to reuse; its click goes to the adapter's own
            // listener.
            View cell = grid.getAdapter().getView(k, null, grid);
            if (name == null ? k == 0 : textsOf(cell).contains(name)) {
                cell.performClick();
                host.advance(100);
                return;
            }
        }
        // No cell matched, so the test fails naming the missing kid.
        throw new AssertionError("no cell " + name);
    }

    /**
     * Syncs from Home and waits up to 40 s for the caller's check on the server.
     */
    private void syncFromHome(HomeActivity home, java.util.function.BooleanSupplier done) {
        host.advance(500);
        assertTrue("Home on top", host.top() == home);
        // The sync icon shows only when something is waiting to upload.
        assertTrue("the sync icon shows", host.waitFor(() -> home.findViewById(R.id.syncButton).getVisibility() == View.VISIBLE, 5000));
        home.findViewById(R.id.syncButton).performClick();
        SyncActivity sync = host.waitForScreen(SyncActivity.class, 5000);
        assertNotNull(sync);
        sync.findViewById(R.id.sinc_button).performClick();
        assertTrue("the server holds it", host.waitFor(done, 40_000));
        // Lets the app record the result locally after the server has it.
        host.advance(1000);
    }

    /**
     * Returns the first server memory whose JSON holds the caption, or null when none does.
     */
    private static String memoryOnServer(String caption) {
        com.google.gson.JsonArray all = com.google.gson.JsonParser.parseString(StubServer.dump("memories")).getAsJsonArray();
        for (com.google.gson.JsonElement e : all)
            if (e.toString().contains(caption)) return e.toString();
        return null;
    }

    /**
     * Opens the profile pictures screen through its drawer menu item and waits for it to load.
     */
    private ProfilePicsActivity openProfilePics(HomeActivity home) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.profile_pics, 0);
        ProfilePicsActivity pics = host.waitForScreen(ProfilePicsActivity.class, 5000);
        assertNotNull(pics);
        host.advance(500);
        return pics;
    }

    /** SelectionDialog -> "Tomar Foto" -> the system camera writes the photo -> Crop_Circular -> crop. */
    private void takePictureThroughSelection(ProfilePicsActivity pics) {
        SelectionDialog choose = host.waitForScreen(SelectionDialog.class, 5000);
        assertNotNull(choose);
        host.external.clear();
        // The second option takes a photo with the system camera.
        choose.findViewById(R.id.second_option).performClick();
        assertTrue(host.waitFor(() -> !host.external.isEmpty(), 5000));
        Intent capture = host.external.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app tells the camera where to write; a 400 by 400 JPEG is registered at that URI so
        // the app reads it back.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(host.app.getContentResolver()).registerInputStream(out, new java.io.ByteArrayInputStream(jpegBytes(400, 400)));
        // The result carries no data because the photo was written to the output URI.
        shadowOf(pics).receiveResult(capture, Activity.RESULT_OK, new Intent());
        cropAndReturn(pics);
    }

    /**
     * Waits for the circular crop screen, crops, and waits up to 5 s for the profile screen to be
     * on top.
     */
    private void cropAndReturn(ProfilePicsActivity pics) {
        Crop_Circular crop = host.waitForScreen(Crop_Circular.class, 5000);
        assertNotNull(crop);
        host.advance(300);
        crop.findViewById(R.id.crop_circular).performClick();
        assertTrue("the crop returns", host.waitFor(() -> host.top() == pics, 5000));
        host.advance(300);
    }

    /**
     * Only rows already laid out as children are searched; returns null when none holds the text.
     */
    private static View rowWithText(RecyclerView list, String text) {
        for (int k = 0; k < list.getChildCount(); k++)
            if (textsOf(list.getChildAt(k)).contains(text)) return list.getChildAt(k);
        return null;
    }

    /**
     * Lists the view and every descendant in depth-first order, parents before their children.
     */
    private static java.util.List<View> allViews(View v) {
        java.util.List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) out.addAll(allViews(((android.view.ViewGroup) v).getChildAt(k)));
        return out;
    }

    /**
     * Joins the text of every TextView in the tree, each followed by '|'; a cell with texts "A"
     * and "B" gives "A|B|", so contains matches part of a name.
     */
    private static String textsOf(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) b.append(textsOf(((android.view.ViewGroup) v).getChildAt(k)));
        return b.toString();
    }

    /**
     * A new LocalDatabase on each call, listing the current user's memories with the given status.
     */
    private static ArrayList<Memory> memories(Activity a, int status) {
        LocalDatabase db = new LocalDatabase(a);
        return db.getMemories(db.getMe().id, status);
    }

    /**
     * Writes a 64 by 48 JPEG in the app's DCIM folder, creating the folder if needed.
     */
    private File jpegFile(String name) throws IOException {
        File dir = new File(host.app.getExternalFilesDir(null), "DCIM");
        dir.mkdirs();
        File f = new File(dir, name);
        java.nio.file.Files.write(f.toPath(), jpegBytes(64, 48));
        return f;
    }

    static byte[] jpegBytes(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // A gradient: red grows with x, green with y, blue is fixed; for width 64, x = 32 gives
        // red 32 * 255 / 64 = 127.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            // Writing to memory is not expected to fail, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
