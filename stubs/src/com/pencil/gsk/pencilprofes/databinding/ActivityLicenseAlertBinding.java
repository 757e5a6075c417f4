// Binding class for layout activity_license_alert, written by hand as the data-binding compiler
// would generate it (no data-binding compiler runs in this Maven build): one public final field
// per view id the code uses, named in camelCase from the snake_case id.
package com.pencil.gsk.pencilprofes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import androidx.databinding.ViewDataBinding;

import com.pencil.gsk.pencilprofes.R;

public class ActivityLicenseAlertBinding extends ViewDataBinding {

    /** R.id.btn_contact */
    public final View btnContact;
    /** R.id.btn_exit_director */
    public final View btnExitDirector;
    /** R.id.btn_exit_profe */
    public final View btnExitProfe;
    /** R.id.btn_location */
    public final View btnLocation;
    /** R.id.layout_director (RefreshManager also reads it as a ScrollView) */
    public final ScrollView layoutDirector;
    /** R.id.layout_profesor */
    public final View layoutProfesor;

    protected ActivityLicenseAlertBinding(View root) {
        super(root);
        btnContact = required(root, R.id.btn_contact, "btnContact");
        btnExitDirector = required(root, R.id.btn_exit_director, "btnExitDirector");
        btnExitProfe = required(root, R.id.btn_exit_profe, "btnExitProfe");
        btnLocation = required(root, R.id.btn_location, "btnLocation");
        layoutDirector = (ScrollView) required(root, R.id.layout_director, "layoutDirector");
        layoutProfesor = required(root, R.id.layout_profesor, "layoutProfesor");
    }

    public static ActivityLicenseAlertBinding inflate(LayoutInflater inflater) {
        return new ActivityLicenseAlertBinding(inflater.inflate(R.layout.activity_license_alert, null, false));
    }

    private static View required(View root, int id, String name) {
        View view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return view;
    }
}
