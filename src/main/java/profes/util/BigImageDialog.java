package profes.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen view of one photo (a URL or a local path), zoomable; a tap on the close button or
 * back dismisses it.
 */
public class BigImageDialog extends DialogFragment {

    private static final String ARG_PHOTO_URL = "photo_url";

    public static BigImageDialog newInstance(String photoUrl) {
        BigImageDialog dialog = new BigImageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_URL, photoUrl);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_big_image, container, false);
        final PhotoView image = view.findViewById(R.id.big_image);
        final ProgressBar loading = view.findViewById(R.id.big_image_loading);
        view.findViewById(R.id.big_image_close).setOnClickListener(v -> dismiss());

        String photoUrl = getArguments() == null ? null : getArguments().getString(ARG_PHOTO_URL);
        if (photoUrl == null || photoUrl.trim().isEmpty()) {
            loading.setVisibility(View.GONE);
            image.setImageResource(R.drawable.blank);
            return view;
        }
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                loading.setVisibility(View.GONE);
            }
        };
        loading.setVisibility(View.VISIBLE);
        File file = new File(photoUrl);
        if (file.exists()) {
            Picasso.with(getContext()).load(file).error(R.drawable.blank).into(image, callback);
        } else {
            Picasso.with(getContext()).load(photoUrl).error(R.drawable.blank).into(image, callback);
        }
        return view;
    }
}
