/*
 * Reloads the user's data or changes their location from inside an activity, and covers the screen
 * with a blur and a spinning animation while the work runs. refresh checks connectivity and free
 * storage, then hands this object to LoginAgent.reloadData as both progress listener and
 * completion callback. onFinishProcess then reopens LoginActivity, or removes the overlay when
 * there is no connection. changeLocation opens ChooseLocationDialog with this object as listener,
 * and onDismissLocationSelector reacts to the codes the adapter sends. Both paths share the
 * refreshing flag, and each UI change is posted with runOnUiThread because some callbacks arrive
 * from worker threads.
 */
package profes.home;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.pekiz.gsk.pekizprofes.R;

import jp.wasabeef.blurry.Blurry;

import profes.login.ChooseLocationDialog;
import profes.login.LocationsAdapter;
import profes.login.LoginActivity;
import profes.login.LoginAgent;
import profes.messages.helpers.ContactsAgent;
import profes.tools.ProgressListener;
import profes.tools.Utility;
import profes.util.Connectivity;
import profes.util.DefaultCallback;
import profes.util.NavigatorUtil;

public class RefreshManager implements DefaultCallback, ProgressListener, LocationsAdapter.DismissListener
{
    private static final String TAG = "RefreshManager";
    /**
     * True from the moment a reload or location change starts until onFinishProcess runs or the
     * current location is picked again (option 3).
     */
    private boolean refreshing;
    private Activity context;
    private LottieAnimationView ballanimation;
    private RelativeLayout mainContainer;
    private RelativeLayout linear_progress;
    private ProgressBar progressLine;
    private ScrollView layoutDirector;

    /**
     * Decides whether onDismissLocationSelector starts the blur: only the value 0 does, and
     * changeLocation sets it to 1 before the dialog opens.
     */
    private int refreshType;

    /**
     * Looks the views up in the activity's current layout, so the activity must have set its
     * content view before this is built; layoutDirector is the only view null-checked before use.
     */
    public RefreshManager(Activity context) {
        this.context = context;
        ballanimation = context.findViewById(R.id.animate_pelota);
        mainContainer = context.findViewById(R.id.relativeBlur);
        linear_progress = context.findViewById(R.id.relative_progress);
        progressLine = context.findViewById(R.id.progress_line);
        layoutDirector = context.findViewById(R.id.layout_director);
    }


    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * The flag is set once the connectivity and storage checks pass, so it stays false when
     * either check fails and only a message is shown.
     */
    public void refresh() throws Exception {
        Log.i(TAG, "refresh()");
        if(Connectivity.checkConnectivity(context)) {
            if(Connectivity.hasEnoughtMemoryAvailable()) {
                refreshing = true;
                // The blur and the spinner go up before the reload starts, and the director layout
                // is swapped for the progress layout until removeBlur reverses it.
                blurStart();
                lottieBallStart();
                linear_progress.setVisibility(View.VISIBLE);
                if(layoutDirector != null) {
                    layoutDirector.setVisibility(View.GONE);
                }
                LoginAgent agent = new LoginAgent(context);
                // Passes this object twice: as the ProgressListener that feeds setProgress and
                // setIndeterminate, and as the DefaultCallback whose onFinishProcess ends the
                // refresh.
                agent.reloadData(this, this);
            }
            else {
                Utility.showMessage(context, "Oops! parece que no tienes suficiente espacio libre en tu equipo. Es necesario eliminar informaci\u00f3n (app, fotos, m\u00fasica, etc)", "Aceptar", this);
            }
        }
        else{
            Utility.showMessage(context, "Oops! parece que no tienes conexi\u00f3n!", "Aceptar", this);
        }
    }

    /**
     * Draws a blur of radius 25 over mainContainer from a snapshot scaled down by 2, computed
     * asynchronously and faded in over 50 ms.
     */
    private void blurStart(){
        Blurry.with(context)
                .radius(25)
                .sampling(2)
                .async()
                .animate(50)
                .onto(mainContainer);
    }

    private void lottieBallStart(){
        // Images used by spinner.json are read from the sync assets folder, so the folder is set
        // before the animation is loaded.
        ballanimation.setImageAssetsFolder("sync");
        ballanimation.setAnimation("spinner.json");
        ballanimation.playAnimation();
    }


    @Override
    public void onFinishProcess(boolean hasSucceeded, final Object result) {
        Log.i(TAG, "onFinishProcess()");
        // Posted to the UI thread because the agent may report from a worker thread; result must
        // be a LoginAgent result code boxed as an Integer.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    ballanimation.pauseAnimation();
                    // Only RESULT_NO_CONNECTION keeps this screen and removes the overlay;
                    // RESULT_OK and every other code start LoginActivity and finish this one, the
                    // others after a credentials toast.
                    switch ((Integer) result) {
                        case LoginAgent.RESULT_OK:
                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                            context.finish();
                            break;
                        case LoginAgent.RESULT_NO_CONNECTION:
                            Toast.makeText(context, R.string.no_connection_short, Toast.LENGTH_SHORT).show();
                            removeBlur();
                            break;
                        default:
                            Toast.makeText(context, R.string.saved_credentials_not_valid, Toast.LENGTH_SHORT).show();
                            Intent intent1 = new Intent(context, LoginActivity.class);
                            context.startActivity(intent1);
                            context.finish();
                            break;
                    }
                    // If the cast or any call above throws, the catch skips this line and
                    // refreshing stays true.
                    refreshing = false;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void removeBlur(){
        // A helper thread waits 500 ms, then deletes the blur from mainContainer and from its
        // parent on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {}
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Blurry.delete(mainContainer);
                        Blurry.delete((ViewGroup) mainContainer.getParent());
                    }
                });
            }
        }).start();
        // Runs at once, about 500 ms before the blur is deleted, and restores the director layout
        // that refresh hid.
        linear_progress.setVisibility(View.GONE);
        if(layoutDirector != null) {
            layoutDirector.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setIndeterminate(final boolean value) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                progressLine.setIndeterminate(value);
            }
        });
    }

    @Override
    public void setProgress(final double value, String action) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Turns a 0..1 fraction into whole percent by truncation, so 0.375 becomes 37 and
                // 0.999 becomes 99.
                progressLine.setProgress((int) ((value * 100)));
            }
        });
    }

    /**
     * Runs the same checks and shows the same messages as refresh; returns true only when both
     * connectivity and free storage pass.
     */
    private boolean validateIfCanMakeOperations(){
        if(Connectivity.checkConnectivity(context)) {
            if(Connectivity.hasEnoughtMemoryAvailable()) {
                return true;
            }
            else {
                Utility.showMessage(context, "Oops! parece que no tienes suficiente espacio libre en tu equipo. Es necesario eliminar informaci\u00f3n (app, fotos, m\u00fasica, etc)", "Aceptar", this);
            }
        }
        else{
            Utility.showMessage(context, "Oops! parece que no tienes conexi\u00f3n!", "Aceptar", this);
        }
        return false;
    }

    /**
     * Kept so onDismissLocationSelector can close the dialog; it stays null until changeLocation
     * passes its checks.
     */
    private ChooseLocationDialog chooseLocationDialog;

    public void changeLocation() throws Exception
    {
        Log.i(TAG, "changeLocation()");
        refreshType = 1;
        if(validateIfCanMakeOperations()){
            chooseLocationDialog = new ChooseLocationDialog(context, this, this);
            chooseLocationDialog.show();
        }
    }

    // 1: location change started, 2: location changed, 3: current location chosen again
    @Override
    public void onDismissLocationSelector(int option) {
        switch (option)
        {
            // Option 1 comes from a cell's worker thread, so the spinner and the dismiss are
            // posted to the UI thread; the blur starts only while refreshType is 0.
            case 1:
                refreshing = true;
                if(chooseLocationDialog != null){
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            switch (refreshType)
                            {
                                case 0:
                                    blurStart();
                                    break;
                            }
                            lottieBallStart();
                            chooseLocationDialog.dismiss();
                        }
                    });
                }
                break;
            // Releases the shared contacts agent before finishing, and catches a failed release so
            // the singleton is still cleared.
            case 2:
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ContactsAgent.INSTANCE != null){
                            try {
                                ContactsAgent.release();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            ContactsAgent.INSTANCE = null;
                        }
                        context.finish();

                        // When the host is LicenseAlertActivity, the home activity registered in
                        // NavigatorUtil is finished as well and its reference is cleared.
                        if(context instanceof LicenseAlertActivity){
                            if(NavigatorUtil.INSTANCE.getHomeActivity() != null){
                                NavigatorUtil.INSTANCE.getHomeActivity().finish();
                                NavigatorUtil.INSTANCE.setHomeActivity(null);
                            }
                        }
                    }
                });
                break;
            // The location already in use was tapped again, so no change runs; the flag is cleared
            // and the dialog just closes.
            case 3:
                refreshing = false;
                if(chooseLocationDialog != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            chooseLocationDialog.dismiss();
                        }
                    });
                }
                break;
        }
    }
}
