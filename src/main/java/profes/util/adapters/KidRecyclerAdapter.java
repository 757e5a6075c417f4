/*
 * Shows a RecyclerView of kid photos drawn from KidsManager, with one circular image per kid. It
 * starts with the manager's full list. reportChange replaces that list with the kids linked to one
 * report id and refreshes the view. Binding loads each kid's photo through Picasso with a blank
 * placeholder.
 */
package profes.util.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import profes.fotos.KidsManager;
import profes.model.Kid;

public class KidRecyclerAdapter extends RecyclerView.Adapter<KidRecyclerAdapter.kidHolder> {

    private static final String TAG = "KidRecyclerAdapter";
    private ArrayList<Kid> kids;
    private Activity context;
    private KidsManager manager;

    /**
     * The list is taken once here; later changes to the manager's list are not seen until
     * reportChange rebuilds it.
     */
    public KidRecyclerAdapter(Activity context, KidsManager manager) {
        this.manager = manager;
        this.context = context;
        this.kids = manager.getCurrentKidsMultiple();
    }

    /**
     * For each kid, the report ids stored for that kid's id are compared with currentId, and the
     * kid is kept when one matches. A kid appears once for each matching id, so duplicate ids in
     * the returned list add that kid repeatedly. If no kid matches, the list becomes empty.
     */
    public void reportChange(int currentId) {

        ArrayList<Kid> kidsFiltered = new ArrayList<Kid>();
        ArrayList<Integer> kidIds = new ArrayList<Integer>();
        Log.i(TAG, "CURRENT REPORT " + currentId);
        for (Kid kid : manager.getCurrentKidsMultiple()) {
            kidIds = new ArrayList<>();
            kidIds = manager.db.getReportIds(String.valueOf(kid.id));
            for (int idsKid : kidIds) {

                Log.i(TAG, "ID DE LOS REPORTES DEL NI\u00d1O--> " + idsKid);
                if (idsKid == currentId) {
                    Log.i(TAG, "CURRENT REPORT ES IGUAL AL DEL KID " + currentId);
                    kidsFiltered.add(kid);
                }
            }
        }
        // The list is swapped before notifyDataSetChanged so that the refresh reads the filtered
        // list.
        this.kids = kidsFiltered;
        notifyDataSetChanged();

        Log.i(TAG, String.valueOf(kids.size()));

    }

    @NonNull
    @Override
    public kidHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_grid_view, parent, false);
        kidHolder holder = new kidHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull kidHolder holder, int position) {
        // Only the picture is bound, because the holder hides the title and subtitle.
        final Kid kid = kids.get(position);
        try {
            // Photo strings containing the device storage prefix are loaded as local files; any
            // other string goes to Picasso as given. Placeholder and error both show the blank
            // image.
            if (kid.getPhoto().contains("/storage/emulated/0/")) {
                Picasso.with(context).load(new File(kid.getPhoto())).placeholder(R.drawable.blank).error(R.drawable.blank).into(holder.picture);
            } else {
                Picasso.with(context).load(kid.getPhoto()).placeholder(R.drawable.blank).error(R.drawable.blank).into(holder.picture);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Picasso.with(context).load(R.drawable.blank).into(holder.picture);
        }
    }

    @Override
    public int getItemCount() {
        // Guards against a null list by reporting no rows.
        if (kids == null) {
            return 0;
        }

        return kids.size();
    }

    public class kidHolder  extends RecyclerView.ViewHolder{
        public TextView title, subtitle;
        public CircularImageView picture;

        public kidHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            picture = (CircularImageView) itemView.findViewById(R.id.picture);
            //we hide the title and subtitle, we just need the image
            title.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            // Layout params take pixel values, so the image is set to 70 by 70 pixels whatever the
            // screen density.
            picture.getLayoutParams().height = 70;
            picture.getLayoutParams().width = 70;

        }
    }
}
