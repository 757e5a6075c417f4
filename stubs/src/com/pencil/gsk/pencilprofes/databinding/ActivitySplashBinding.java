// Binding class for layout activity_splash, written by hand as the data-binding compiler would
// generate it (no data-binding compiler runs in this Maven build). The layout's views have no ids
// the code uses; only the root is exposed.
package com.pencil.gsk.pencilprofes.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.pencil.gsk.pencilprofes.R;

public class ActivitySplashBinding extends ViewDataBinding {

    protected ActivitySplashBinding(View root) {
        super(root);
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return new ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false));
    }
}
