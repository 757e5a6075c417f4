package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import profes.camera4kidz.ActivityCamera4kidz;
import profes.database.LocalDatabase;
import profes.home.HomeActivity;
import profes.model.Memory;
import profes.util.CameraSwitchDialog;
import testsupport.AppHost;
import testsupport.StubServer;

/** Jobs 20, 21, 37 and 39: camera, photos and videos tagged and uploaded, profile pictures. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    private AppHost host;

    /** The device's back camera hands the app a real JPEG (Robolectric's own camera gives no bytes). */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(jpegBytes(640, 480), real);
        }
    }

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        host = new AppHost();
        // the device has free space
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 900_000, 900_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 900_000, 900_000);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        host.close();
    }

    // ------------------------------------------------------------------ job 20: the camera

    @Test
    public void systemCameraChosenInTheDrawerStoresTheCapturedPhotoUntagged() throws IOException {
        HomeActivity home = home();
        chooseCamera(home, R.id.camera_native);
        Intent capture = tapCameraTile(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        File shot = jpegFile("DCIM_0001.jpg");
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        host.advance(300);

        assertEquals("Foto guardada", ShadowToast.getTextOfLatestToast());
        ArrayList<Memory> untagged = memories(home, 0);
        assertEquals(1, untagged.size());
        assertEquals(shot.getAbsolutePath(), untagged.get(0).path);
        assertEquals("", untagged.get(0).kids);
    }

    @Test
    @Config(shadows = HostCamera.class)
    public void appCameraTakesAPhotoAndAShortVideoAsUntaggedMemories() throws Exception {
        HomeActivity home = home();
        host.external.clear();
        home.findViewById(R.id.layout_btn_camera).performClick();
        ActivityCamera4kidz camera = host.waitForScreen(ActivityCamera4kidz.class, 5000);
        assertNotNull("the app's camera opens by default", camera);

        camera.findViewById(R.id.camera_shutter).performClick();
        host.advance(200);
        assertEquals("Foto guardada", ShadowToast.getTextOfLatestToast());

        camera.findViewById(R.id.camera_record).performClick();
        Thread.sleep(3200); // a clip shorter than 3 s is not kept
        camera.findViewById(R.id.camera_record).performClick();
        host.advance(200);

        ArrayList<Memory> untagged = memories(home, 0);
        assertEquals(2, untagged.size());
        Memory photo = untagged.get(0).type == Memory.TYPE_PHOTO ? untagged.get(0) : untagged.get(1);
        Memory video = photo == untagged.get(0) ? untagged.get(1) : untagged.get(0);
        assertEquals(Memory.TYPE_VIDEO, video.type);
        // half size, JPEG
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(photo.path, o);
        assertEquals(320, o.outWidth);
        assertTrue(AppHost.visibleTexts(camera).toString(), AppHost.visibleTexts(camera).toString().contains("2"));
    }

    // ------------------------------------------------------------------ helpers

    private HomeActivity home() {
        Activity a = host.loginAs("maestra@pequenospasos.example", "Maestra2026");
        HomeActivity home = host.waitForScreen(HomeActivity.class, 10_000);
        assertNotNull("Home after login, was " + a, home);
        host.advance(1500);
        return home;
    }

    /** Drawer -> "Elige la cámara" -> the choice -> Aceptar. */
    private void chooseCamera(HomeActivity home, int choice) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.cameraSwitcher, 0);
        host.advance(200);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("the camera switcher shows, was " + d, d instanceof CameraSwitchDialog && d.isShowing());
        ((RadioButton) d.findViewById(choice)).performClick();
        d.findViewById(R.id.aceptar_camera).performClick();
        host.advance(200);
    }

    /** Taps the camera tile; returns the intent the app sent to another app (the system camera). */
    private Intent tapCameraTile(HomeActivity home) {
        host.external.clear();
        assertTrue("camera tile enabled", home.findViewById(R.id.layout_btn_camera).isEnabled());
        home.findViewById(R.id.layout_btn_camera).performClick();
        host.advance(300);
        assertEquals(host.external.toString(), 1, host.external.size());
        return host.external.get(0);
    }

    private static ArrayList<Memory> memories(Activity a, int status) {
        LocalDatabase db = new LocalDatabase(a);
        return db.getMemories(db.getMe().id, status);
    }

    private File jpegFile(String name) throws IOException {
        File dir = new File(host.app.getExternalFilesDir(null), "DCIM");
        dir.mkdirs();
        File f = new File(dir, name);
        java.nio.file.Files.write(f.toPath(), jpegBytes(64, 48));
        return f;
    }

    static byte[] jpegBytes(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
