/*
 * RecyclerView adapter for the location picker: it marks the user's current location and starts a
 * location change when another row is tapped. Rows come first from the local database and can be
 * replaced with setLocations. A tap sends the dismiss listener code 1, then calls
 * LoginAgent.changeLocation on a worker thread with the host's progress listener and this adapter
 * as callback. onFinishProcess sends code 2 and opens HomeActivity on success, or shows a toast
 * otherwise. Hosts learn of each step only through DismissListener codes.
 */
package profes.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;

import profes.database.LocalDatabase;
import profes.home.HomeActivity;
import profes.model.Location;
import profes.model.LoggedUser;
import profes.tools.ProgressListener;
import profes.util.DefaultCallback;

public class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.LocationCell> implements DefaultCallback
{
    private static final String TAG = "LocationsAdapter";
    private ArrayList<Location> locations;
    private LoggedUser me;
    /**
     * Holds every holder ever created, so unselectAll can clear the radio icon on each one,
     * recycled holders included.
     */
    private ArrayList<LocationCell> locationCells = new ArrayList<>();
    private Activity context;
    private ProgressListener progressListener;
    private LoginAgent agent;
    /**
     * Shared by all cells, so only one change runs at a time. onFinishProcess resets it, and so
     * does a tap on the location already selected, which starts no change.
     */
    private boolean isChoosingLocation;
    private DismissListener dismissListener;
    public interface DismissListener{
        void onDismissLocationSelector(int option);
    }

    public LocationsAdapter(Activity context, ProgressListener progressListener, DismissListener dismissListener)
    {
        this.progressListener = progressListener;
        this.dismissListener = dismissListener;
        this.context = context;
        agent = new LoginAgent(context);
        this.locations = agent.getDatabase().getLocations();
        // Holds the user's current location id, which onBindViewHolder compares to mark the
        // selected row.
        me = agent.getMe();
    }

    /**
     * Replaces the list as a whole and rebinds every row; the list passed in is kept as is, not
     * copied.
     */
    public void setLocations(ArrayList<Location> locations){
        this.locations = locations;
        notifyDataSetChanged();
    }

    public LocalDatabase getDb(){
        return agent.getDatabase();
    }

    public LoggedUser getMe(){
        return me;
    }

    public class LocationCell extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        public TextView name;
        private View background;
        public Location location;
        private ImageView checkBox;
        /**
         * Mirrors the radio icon; a tap on a selected row counts as choosing the current location
         * again.
         */
        private boolean isSelected;
        private DefaultCallback defaultCallback;
        private ProgressListener progressListener;

        public LocationCell(View v, DefaultCallback defaultCallback, ProgressListener progressListener)
        {
            super(v);
            this.defaultCallback = defaultCallback;
            this.progressListener = progressListener;
            this.name                   = v.findViewById(R.id.name);
            this.checkBox                = v.findViewById(R.id.checkBox);
            this.background             = v.findViewById(R.id.contentCell);
            this.background.setOnClickListener(this);
        }

        public void setSelected(boolean isSelected){
            this.isSelected = isSelected;
            if(this.isSelected){
                checkBox.setImageResource(R.drawable.radio_on);
            }
            else{
                checkBox.setImageResource(R.drawable.radio_off);
            }
        }

        @Override
        public void onClick(View v) {
            if(!isChoosingLocation)
            {
                isChoosingLocation = true;
                // A tap on the selected row clears the lock at once and sends code 3, because no
                // change and no callback will follow.
                if(isSelected){
                    isChoosingLocation = false;
                    dismissListener.onDismissLocationSelector(3);
                    return;
                }
                // Clears every cell, then highlights and checks this one before the worker thread
                // starts, so the choice shows at once.
                unselectAll();
                background.setBackgroundResource(R.color.gray_soft);
                setSelected(true);
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        dismissListener.onDismissLocationSelector(1);//to show loading
                        // The long id is narrowed to int for the agent, and this adapter gets the
                        // result in onFinishProcess.
                        agent.changeLocation((int) location.id, location.name, progressListener, defaultCallback);
                    }
                }).start();
            }
        }
    }

    @Override
    public LocationCell onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.cell_location, null);
        LocationCell c = new LocationCell(v, this, progressListener);
        locationCells.add(c);
        return c;
    }

    @Override
    public void onBindViewHolder(LocationCell holder, int position)
    {
        Location l = locations.get(position);
        holder.location = l;
        holder.name.setText(l.name);
        // Sets the radio icon on every bind, so a recycled holder doesn't keep an old check.
        holder.setSelected(l.id == me.location);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    private void unselectAll(){
        // Each failure is swallowed so that one cell can't stop the rest from being cleared.
        for(LocationCell locationCell: locationCells){
            try{
                locationCell.setSelected(false);
            }
            catch (Exception ignored){}
        }
    }

    @Override
    public void onFinishProcess(boolean hasSucceeded, Object rawResult)
    {
        // Expects an Integer result code; on success, code 2 is sent to the dismiss listener
        // before HomeActivity starts.
        int result = (Integer) rawResult;
        switch (result){
            case LoginAgent.RESULT_OK:
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        dismissListener.onDismissLocationSelector(2);
                        context.startActivity(new Intent(context, HomeActivity.class));
                    }
                });
                break;
            default:
                Toast.makeText(context, R.string.fallo_al_cargar, Toast.LENGTH_SHORT).show();
        }
        // Runs after either branch and unlocks the cells for the next tap.
        isChoosingLocation = false;
    }
}
