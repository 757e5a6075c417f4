/*
 * Dialog listing the locations the user can switch to, filled first from the local database
 * through LocationsAdapter and then replaced by the list read from Firestore. A worker thread
 * reads the Staff document keyed by the user id and follows each id in its location array to a
 * Locations document. It then posts the collected list to the adapter on the UI thread. Progress
 * and dismiss events pass straight through to the adapter, and the cancel button only dismisses.
 */
package profes.login;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;

import profes.database.LocalDatabase;
import profes.model.Location;
import profes.model.LoggedUser;
import profes.tools.ProgressListener;

public class ChooseLocationDialog extends Dialog implements View.OnClickListener
{
    private RecyclerView recycler;
    private RelativeLayout cancelBtn;
    private LocationsAdapter adapter;

    public ChooseLocationDialog(final Activity context, final ProgressListener progressListener, LocationsAdapter.DismissListener dismissListener)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the layout itself visible, without the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_select_location);

        LocalDatabase db = new LocalDatabase(context);
        final LoggedUser user = db.getMe();

        cancelBtn = findViewById(R.id.cancelBtn);
        recycler = findViewById(R.id.recycler);

        adapter = new LocationsAdapter(context, progressListener, dismissListener);
        recycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapter);

        cancelBtn.setVisibility(View.VISIBLE);

        cancelBtn.setOnClickListener(this);

        // Tasks.await blocks until each read finishes and must not run on the main thread, so the
        // reads happen here, one after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Location> locations = new ArrayList<>();
                    FirebaseFirestore firebase = FirebaseFirestore.getInstance();
                    DocumentSnapshot staffDoc = Tasks.await(firebase.collection("Staff").document(String.valueOf(user.id)).get());
                    ArrayList<String> staffLocationIds = (ArrayList<String>) staffDoc.get("location");
                    for(String locationId: staffLocationIds){
                        DocumentSnapshot locationsDoc = Tasks.await(firebase.collection("Locations").document(locationId).get());
                        Location location = new Location();
                        // Location ids are taken from Firestore document ids and must be numeric;
                        // a non-numeric id, or a Staff document without a location array, throws
                        // here and the local list stays on screen.
                        location.id = Long.parseLong(locationsDoc.getId());
                        location.name = locationsDoc.getString("name");
                        locations.add(location);
                    }
                    context.runOnUiThread(() -> adapter.setLocations(locations));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancelBtn){
            dismiss();
        }
    }
}
