/*
 * Shows a grid of kids, each cell with a circular photo, first and last name, and a border colour
 * that marks whether the kid is selected. getView reuses cells through a GridKidReport holder kept
 * in the view tag. The holder stores the cell's position so that a tap can find the matching Kid.
 * A tap plays a bounce on the photo, opens ContactDetailsActivity with that kid's data as extras,
 * and then tells the outer item-click listener. The attendance icon is hidden whenever no report
 * data is found for the kid.
 */
package profes.directory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.pelravio.pencilprofes.domain.clazz.Kid;

import profes.fotos.KidsManager;
import profes.model.ReportData;
import profes.tools.views.MyBounceInterpolator;

/**
 * Reads the caller's kids list directly rather than a copy, so the grid reflects that list as it
 * stands when the views are rebuilt.
 */
public class KidDirectoryAdapter extends BaseAdapter {
    private static final String TAG = "KidReportAdapter";
    public ArrayList<Kid> kids;
    private KidsManager manager;
    public int takerid;
    private Activity context;
    private AdapterView.OnItemClickListener listener;

    public KidDirectoryAdapter(KidsManager manager, Activity context, AdapterView.OnItemClickListener listener, int id, ArrayList<Kid> kids) {
        this.manager = manager;
        this.context = context;
        this.listener = listener;
        this.kids = kids;
        takerid = id;
    }


    @Override
    public int getCount() {
        return kids.size();
    }

    @Override
    public Object getItem(int position) {
        return kids.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable when the list is reordered or items
        // are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridKidReport row = null;
        // A new cell is inflated and given a holder only when there is nothing to recycle;
        // otherwise the holder saved in the tag is reused, so every field below must be reset on
        // each bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_grid_kid_att, null, false);
            row = new GridKidReport(convertView);
            convertView.setTag(row);
        } else {
            row = (GridKidReport) convertView.getTag();
        }

        // Updated on every bind because a recycled holder may still hold the position of another
        // kid, and onClick reads this value.
        row.position = position;
        Kid kid = (Kid) getItem(position);
        // Always set in both states: red when the kid is selected, transparent otherwise, so a
        // recycled cell never keeps the previous kid's border.
        row.picture.setBorderColor(kid.getSelected() ? context.getResources().getColor(R.color.red_4kidz) : context.getResources().getColor(android.R.color.transparent));

        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        ArrayList<ReportData> data = new ArrayList<>();
        if (data.size() > 0) {
            Log.i(TAG, "LA DATA DEL NIÑO ES MAYOR A 0 entonces colocamelo en pending");
            //el niño si fue tomado
            for (ReportData reportData : data) {
                if (reportData.date.equals(date)) {
                    if (reportData.status == 0) {
                        //el niño esta en puesto pendiente
                        row.icon.setImageResource(R.drawable.pending_icon);
                        row.icon.setColorFilter(ContextCompat.getColor(context, com.soldaro.pencillib.R.color.transparent), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    } else if (reportData.status == 1) {
                        //el niño ya salio
                        row.icon.setImageResource(R.drawable.check_circle);
                        row.icon.setColorFilter(ContextCompat.getColor(context, R.color.green_4kidz), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    }
                    row.icon.setVisibility(View.VISIBLE);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }).start();

                }
            }
        } else {

            // Recycled cells may have shown the icon for another kid, so it is hidden explicitly
            // when there is no report data.
            row.icon.setVisibility(View.GONE);
        }


        row.name.setText(kid.getName());
        row.lastName.setText(kid.getLastName());

        try {
            // Paths under the device's external storage prefix are loaded as a local File, and
            // anything else is passed to Picasso as a string. Both use the blank drawable as
            // placeholder and on error. A null photo makes contains throw, which lands in the
            // catch and shows the blank image.
            if (kid.getPhoto().contains("/storage/emulated/0/")) {
                Picasso.with(context).load(new File(kid.getPhoto())).placeholder(R.drawable.blank).error(R.drawable.blank).into(row.picture);
            } else {
                Picasso.with(context).load(kid.getPhoto()).placeholder(R.drawable.blank).error(R.drawable.blank).into(row.picture);
            }
        } catch (Exception e) {
            e.printStackTrace();

            row.picture.setImageResource(R.drawable.blank);
        }
        return convertView;
    }

    public void updateKids() {
    }

    public class GridKidReport
            implements View.OnClickListener {

        public int position;

        public TextView name;
        public TextView lastName;
        public ImageView icon;
        public CircularImageView picture;

        public GridKidReport(View v) {
            picture = (CircularImageView) v.findViewById(R.id.picture);
            name = (TextView) v.findViewById(butterknife.R.id.title);
            lastName = (TextView) v.findViewById(R.id.subtitle);
            icon = (ImageView) v.findViewById(R.id.icon_attendance);
            // The whole cell is clickable, not just the photo.
            v.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Nothing happens on tap when the adapter was built with a null listener, so neither
            // the animation nor the details screen runs.
            if (listener != null) {

                final Animation bounce = AnimationUtils.loadAnimation(context, R.anim.bounce);
                bounce.setInterpolator(new MyBounceInterpolator(0.01, 20));
                picture.startAnimation(bounce);

                Kid kid = kids.get(position);
                Intent intent = new Intent(context, ContactDetailsActivity.class);

                // Extras are added only for a non-null kid; the activity is started either way.
                if (kid != null) {
                    intent.putExtra("id", kid.getId());
                    intent.putExtra("cc", kid.getCedula());
                    intent.putExtra("photo", kid.getPhoto());
                    intent.putExtra("name", kid.getName());
                    intent.putExtra("lastname", kid.getLastName());
                    Log.i(TAG, "KID ID " + kid.getId());
                    Log.i(TAG, "manager.currentGroup " + manager.currentGroup);

                }
                context.startActivity(intent);
                // The outer listener is called after the details activity has been started, with a
                // null parent and the position passed as both position and id.
                listener.onItemClick(null, v, position, position);
            }
        }

    }

}
