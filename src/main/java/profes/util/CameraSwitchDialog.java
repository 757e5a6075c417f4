/*
 * Full-screen dialog that lets the user pick one of two camera options and stores the choice in
 * the "userprefs" SharedPreferences under "camera_choise". onCreate restores the saved value into
 * the radio buttons. The accept button writes "1" for camera or "0" for camera_2 and then closes
 * the dialog. Everything onCreate reads relies on c, which only the Activity constructor sets.
 */
package profes.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;

import com.pekiz.gsk.pekizprofes.R;

public class CameraSwitchDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "CameraSwitchDialog";
    public Activity c;
    public Dialog d;
    Button aceptar, cancelar;
    RadioButton camera, camera_2;

    public CameraSwitchDialog() {
        super(null);
    }

    public CameraSwitchDialog(Activity a) {
        // Uses a full-screen theme with no title, and keeps the Activity for colors and
        // preferences.
        super(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_camera_switcher);

        // The status bar color can only be set from Lollipop on, so older devices keep the theme's
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(c, com.pekiz.gsk.pekizprofes.R.color.blue_4kidz));
        }

        camera = findViewById(R.id.camera_native);
        camera_2 = findViewById(R.id.camera_4kidz);
        aceptar = findViewById(R.id.aceptar_camera);
        cancelar = findViewById(R.id.cancelar_camera);

        final SharedPreferences pref = c.getSharedPreferences("userprefs", Context.MODE_PRIVATE);

        // A missing key, or any value other than "1" or "0", leaves both buttons unchecked.
        if (pref.contains("camera_choise")) {
            if (pref.getString("camera_choise", "").equals("1")) {
                camera.setChecked(true);
            } else if (pref.getString("camera_choise", "").equals("0")) {
                camera_2.setChecked(true);
            }
        }

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept does nothing when neither button is checked, so the dialog stays open
                // until a choice is made or cancel is pressed. commit writes synchronously, so the
                // value is stored before the listener returns.
                if (camera.isChecked()) {
                    dismiss();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("camera_choise", "1");
                    editor.commit();
                }
                if (camera_2.isChecked()) {
                    dismiss();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("camera_choise", "0");
                    editor.commit();
                }

            }
        });

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Keeps the two buttons in step: a change on either one toggles the other.
        switch (buttonView.getId()) {
            case R.id.camera_4kidz:
                camera.toggle();
                break;
            case R.id.camera_native:
                camera_2.toggle();
                break;
        }

    }
}
