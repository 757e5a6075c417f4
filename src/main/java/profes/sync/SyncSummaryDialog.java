/*
 * Shows a bottom sheet that the user cannot dismiss by back, outside touch or dragging,
 * summarizing a sync run across six categories (reports, observations, attendance, photos, videos,
 * profile pictures) from a SyncManager passed in the fragment arguments. onCreateDialog sizes the
 * sheet to three quarters of the screen height. It then has visualElements bind the row views into
 * index-aligned arrays, and config fills them from the manager's totals. The host activity learns
 * the outcome through SummaryFinishListener: true for the finish button, false for retry.
 */
package profes.sync;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pekiz.gsk.pekizprofes.R;

public class SyncSummaryDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final String TAG = "ChangePasswordDialog";

    private SyncManager manager;

    /**
     * Each array is indexed by category in the same order as synchTotals in config and the title
     * arrays: 0 reports, 1 observations, 2 attendance, 3 photos, 4 videos, 5 profile pictures.
     */
    private View[] masterViews = new View[6];
    /**
     * Per row, [0] is the uploaded/total count, [1] the success label and [2] the error label. Row
     * 2 is replaced by null in visualElements because attendance has no text views, so every
     * access checks for null first.
     */
    private TextView[][] textViews = new TextView[6][3];
    private ImageView[] statusIcons = new ImageView[6];

    private BottomSheetBehavior behavior;

    /**
     * Any state change, such as a drag toward collapsed or hidden, is immediately pushed back to
     * expanded, which keeps the sheet open at full height.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Requires manager and the view arrays to be filled first. Example: total 5 and uploaded 3
     * shows "3/5", "3 Reportes sincronizados con éxito" and "2 Reportes con error". Total 4 and
     * uploaded 4 shows "4/4", a check icon and a white background, and hides both labels.
     */
    private void config(){
        final int[][] synchTotals = new int[][]
                {
                        {manager.totalReports, manager.uploadedReports},
                        {manager.totalObservations, manager.uploadedObservations},
                        {manager.totalAttendance, manager.uploadedAttendance},
                        {manager.totalPhotos, manager.uploadedPhotos},
                        {manager.totalVideos, manager.uploadedVideos},
                        {manager.totalProfilePictures, manager.uploadedProfilePictures}
                };

        for (int i = 0; i < masterViews.length; i++) {
            // A category with nothing to sync is hidden entirely, whatever its uploaded count.
            if (synchTotals[i][0] == 0) {
                masterViews[i].setVisibility(View.GONE);
            }
            else{
                if (textViews[i] != null) {
                    textViews[i][0].setText(synchTotals[i][1] + "/" + synchTotals[i][0]);
                }

                if (synchTotals[i][0] == synchTotals[i][1]){
                    statusIcons[i].setImageResource(R.drawable.icon_verficate);
                    masterViews[i].setBackgroundColor(Color.WHITE);

                    if (textViews[i] != null) {
                        textViews[i][1].setVisibility(View.GONE);
                        textViews[i][2].setVisibility(View.GONE);
                    }
                }
                else{
                    // On a partial result the icon and background keep what the layout defines;
                    // only the label texts change.
                    if (textViews[i] != null) {
                        textViews[i][1].setText(synchTotals[i][1] + " " + CORRECT_TITLES[i]);
                        textViews[i][2].setText((synchTotals[i][0] - synchTotals[i][1]) + " " + ERROR_TITLES[i]);
                    }
                }
            }
        }
    }

    /**
     * onClick calls it for both buttons, so the host activity must implement
     * SummaryFinishListener.
     */
    private SummaryFinishListener listener;

    public interface SummaryFinishListener {
        void onSummaryFinish(boolean finished);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes the cast throw; the exception is
        // printed and listener stays null.
        try {
            listener = (SummaryFinishListener) context;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Index-aligned with synchTotals; config prefixes each text with a count, either the uploaded
     * number or the difference total minus uploaded.
     */
    final String[] CORRECT_TITLES = { "Reportes sincronizados con éxito", "Observaciones sincronizadas con éxito", "Asistencias sincronizadas con éxito", "Fotos sincronizadas con éxito", "Videos sincronizados con éxito", "Fotos de perfil sincronizadas con éxito" };
    final String[] ERROR_TITLES = { "Reportes con error", "Observaciones con error", "Asistencias con error", "Fotos con error", "Videos con error", "Fotos con error" };

    /**
     * Looks up the rows in the inflated layout and stores them in the index-aligned arrays; it
     * must run before config, which reads them.
     */
    private void visualElements(View view){
        masterViews[0] = view.findViewById(R.id.reports);
        masterViews[1] = view.findViewById(R.id.observations);
        masterViews[2] = view.findViewById(R.id.attendance);
        masterViews[3] = view.findViewById(R.id.photos);
        masterViews[4] = view.findViewById(R.id.videos);
        masterViews[5] = view.findViewById(R.id.pp);

        statusIcons[0] = view.findViewById(R.id.reportsStatus);
        statusIcons[1] = view.findViewById(R.id.observationsStatus);
        statusIcons[2] = view.findViewById(R.id.attendanceStatus);
        statusIcons[3] = view.findViewById(R.id.photosStatus);
        statusIcons[4] = view.findViewById(R.id.videosStatus);
        statusIcons[5] = view.findViewById(R.id.ppStatus);

        textViews[0][0] = view.findViewById(R.id.reportsCount);
        textViews[0][1] = view.findViewById(R.id.reportsCorrectLabel);
        textViews[0][2] = view.findViewById(R.id.reportsErrorLabel);

        textViews[1][0] = view.findViewById(R.id.observationsCount);
        textViews[1][1] = view.findViewById(R.id.observationsCorrectLabel);
        textViews[1][2] = view.findViewById(R.id.observationsErrorLabel);

        textViews[2] = null;

        textViews[3][0] = view.findViewById(R.id.photosCount);
        textViews[3][1] = view.findViewById(R.id.photosCorrectLabel);
        textViews[3][2] = view.findViewById(R.id.photosErrorLabel);

        textViews[4][0] = view.findViewById(R.id.videosCount);
        textViews[4][1] = view.findViewById(R.id.videosCorrectLabel);
        textViews[4][2] = view.findViewById(R.id.videosErrorLabel);

        textViews[5][0] = view.findViewById(R.id.ppCount);
        textViews[5][1] = view.findViewById(R.id.ppCorrectLabel);
        textViews[5][2] = view.findViewById(R.id.ppErrorLabel);

        view.findViewById(R.id.finish).setOnClickListener(this);

        // Retry is hidden once the manager reports everything finished, leaving only the finish
        // button.
        if (manager.hasFinishAll()) {
            view.findViewById(R.id.retry).setVisibility(View.GONE);
        }
        else {
            view.findViewById(R.id.retry).setOnClickListener(this);
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The SyncManager arrives serialized under the "MANAGER" key; visualElements and config
        // both dereference it, so the argument is required.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("MANAGER")) {
            manager = (SyncManager) bundle.getSerializable("MANAGER");
        }

        // An empty onBackPressed makes the back key do nothing while the sheet is shown.
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
            }
        };

        final View view = View.inflate(getActivity(), R.layout.dialog_sync_summary, null);

        dialog.setContentView(view);

        // The parent exists only after setContentView; it is the bottom-sheet container whose
        // layout params carry the BottomSheetBehavior.
        View parent = (View) view.getParent();
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(parent);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        final CoordinatorLayout.Behavior mBottomSheetBehavior = params.getBehavior();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Three quarters of the screen height, e.g. 1920 px gives 1440 px, used both as the peek
        // height and as the container's fixed height.
        final int slide = (int) (displayMetrics.heightPixels * 0.75);
        bottomSheetBehavior.setPeekHeight(slide);
        // behavior and mBottomSheetBehavior are the same object as bottomSheetBehavior, so the
        // callback ends up registered once; assigning behavior here is what lets the callback call
        // setState.
        if (params.getBehavior() instanceof BottomSheetBehavior) {
            behavior = (BottomSheetBehavior) params.getBehavior();
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);
            ((BottomSheetBehavior) mBottomSheetBehavior)
                    .setBottomSheetCallback(mBottomSheetBehaviorCallback);
            // After the first layout pass the listener removes itself and applies the peek height
            // once more, so it holds for the laid-out sheet.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                         ViewTreeObserver.OnGlobalLayoutListener() {
                                                                             @Override
                                                                             public void onGlobalLayout() {
                                                                                 //Will call this method when layout prepared
                                                                                 view.getViewTreeObserver().removeGlobalOnLayoutListener
                                                                                         (
                                                                                                 this);
                                                                                 int heightExpandedBottomSheet = slide;
                                                                                 ((BottomSheetBehavior) mBottomSheetBehavior)
                                                                                         .setPeekHeight
                                                                                                 (
                                                                                                         heightExpandedBottomSheet);
                                                                             }
                                                                         }
            );
        }
        // Fixing the container height makes the sheet stop at 75% of the screen instead of
        // wrapping its content.
        params.height = slide;
        parent.setLayoutParams(params);

        // Together with the expand-forcing callback and the back override, these keep the summary
        // open until a button is pressed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        visualElements(view);
        config();

        return dialog;
    }

    @Override
    public void onClick(View view) {
        // The sheet is dismissed before the listener runs for either button; a click from any
        // other id dismisses without notifying.
        dismiss();
        switch (view.getId()) {
            case R.id.finish:
                listener.onSummaryFinish(true);
                break;
            case R.id.retry:
                listener.onSummaryFinish(false);
                break;
        }
    }
}
