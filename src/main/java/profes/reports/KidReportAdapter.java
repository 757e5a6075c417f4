/*
 * Backs a grid of kids on the reports screen, showing each kid's photo, name and a badge for
 * today's report data. Taps go either to report composition or to multi-selection. Attendance
 * comes from the AttendanceManager by the same position as the kid list, so both lists must be in
 * the same order; absent kids are drawn in grayscale and cannot be tapped. Report rows come from
 * the KidsManager's database, and drawing a cell also deletes that kid's rows from other days. In
 * multiple mode, taps build selectedKids and set each Kid's selected flag, which getView reads
 * back to draw a red border.
 */
package profes.reports;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

import profes.attendance.AttendanceManager;
import profes.database.LocalDatabase;
import profes.fotos.KidsManager;
import profes.model.KidAttendance;
import profes.model.ReportData;
import profes.tools.views.MyBounceInterpolator;
import profes.util.GrayscaleTransformation;

public class KidReportAdapter extends BaseAdapter {

    private static final String TAG = "KidReportAdapter";

    private KidsManager manager;
    private AttendanceManager manager2;
    private Activity context;
    private AdapterView.OnItemClickListener listener;
    /**
     * Switches taps between toggling selection (true) and opening the report composer (false, the
     * default).
     */
    Boolean isMultiple = false;

    public ArrayList<Kid> kids;
    /**
     * Kids picked in multiple mode. onClick and selectAlert keep this list in step with each Kid's
     * selected flag.
     */
    public ArrayList<Kid> selectedKids = new ArrayList<>();
    /**
     * Taker id used to check a kid's existing report data at selection time.
     */
    public int takerid;


    public KidReportAdapter(KidsManager manager, AttendanceManager manager2, Activity context, AdapterView.OnItemClickListener listener,int id , ArrayList<Kid> kids) {
        this.manager = manager;
        this.manager2 = manager2;
        this.context = context;
        this.listener = listener;
        this.kids = kids;
        this.takerid = id;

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
        // The position doubles as the item id, which onClick also passes to the listener.
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GridKidReport myHolder;

        // Standard view recycling: a new cell stores its holder as the tag and a reused cell gets
        // it back. The position is updated in both cases because recycled holders move between
        // rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_grid_kid_att, null);

            myHolder = new GridKidReport(convertView);
            convertView.setTag(myHolder);
        } else {
            myHolder = (GridKidReport) convertView.getTag();
        }
        myHolder.position = position;

        final Kid kid = (Kid) getItem(position);
        // Attendance is read by position, not by kid id, so it relies on the attendance list
        // matching the order of kids.
        final KidAttendance kidAttendance = manager2.getKidAttendance(position);
        if (kidAttendance.didAttend){
            // The red border appears only for a kid who attended and is selected; an absent kid
            // never shows a border, even if selected.
            myHolder.picture.setBorderColor(kid.getSelected() ? context.getResources().getColor(R.color.red_4kidz) : context.getResources().getColor(android.R.color.transparent));
        } else {
            myHolder.picture.setBorderColor(context.getResources().getColor(android.R.color.transparent));
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        // Today as yyyy-MM-dd in the device locale, compared as text against each report's date.
        String fechaoficial = formatter.format(date);

        ArrayList<ReportData> reportData = getPendingReports(manager.db, kid.getId());

        if (reportData.size() > 0) {
            int size = reportData.size();
            Log.i(TAG, "LA DATA DEL NIÑO ES MAYOR A 0 entonces colocamelo en pending");
            boolean isDirty = false;
            // Only today's rows stay in the count. Each row from another date is deleted on its
            // own background thread and subtracted from size. A row from today with status 0 and
            // valid 1 makes the badge pending. Example: two rows from earlier days plus one from
            // today with status 0 and valid 1 gives size 1 and a visible pending icon.
            for (final ReportData r : reportData){
                if (r.date.equals(fechaoficial)) {
                    if(r.status == 0 && r.valid == 1)
                        isDirty = true;
                } else{
                    //ELIMINAR ESTE REGISTRO
                    size--;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                manager.db.delete(r);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();


                }
            }
            // Pending rows get the pending icon with a transparent tint; otherwise the badge is a
            // green check.
            if(isDirty){
                myHolder.icon.setImageResource(R.drawable.pending_icon);
                myHolder.icon.setColorFilter(ContextCompat.getColor(context, com.soldaro.pencillib.R.color.transparent), PorterDuff.Mode.SRC_ATOP);
            }

            else{
                //CORRECTA
                myHolder.icon.setImageResource(R.drawable.check_circle);
                myHolder.icon.setColorFilter(ContextCompat.getColor(context, R.color.green_4kidz), PorterDuff.Mode.SRC_ATOP);
            }


            // Example: if every row was from an earlier date, size drops to 0 and the badge is
            // hidden, even though the check image was set.
            myHolder.icon.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        } else{
            myHolder.icon.setVisibility(View.GONE);
        }
        myHolder.name.setText(kid.getName());
        myHolder.lastName.setText(kid.getLastName());

        try {
            // A path under the primary external storage root is loaded as a File; anything else
            // goes to Picasso as a URI string.
            if (kid.getPhoto().contains("/storage/emulated/0/")) {
                if (kidAttendance.didAttend){
                    Picasso.with(context)
                            .load(new File(kid.getPhoto()))
                            .placeholder(R.drawable.blank)
                            .error(R.drawable.blank)
                            .into(myHolder.picture);
                } else{
                    // Absent kids get the grayscale transformation. Every branch shows the blank
                    // drawable while loading and on error.
                    Picasso.with(context)
                            .load(new File(kid.getPhoto()))
                            .placeholder(R.drawable.blank)
                            .error(R.drawable.blank)
                            .transform(new GrayscaleTransformation())
                            .into(myHolder.picture);
                }
            } else{
                if (kidAttendance.didAttend)
                    Picasso.with(context)
                            .load(kid.getPhoto())
                            .placeholder(R.drawable.blank)
                            .error(R.drawable.blank)
                            .into(myHolder.picture);
                else
                    Picasso.with(context)
                            .load(kid.getPhoto())
                            .placeholder(R.drawable.blank)
                            .error(R.drawable.blank)
                            .transform(new GrayscaleTransformation())
                            .into(myHolder.picture);
            }


        } catch (Exception e) {
            // An exception here, such as a null photo string, leaves the blank image in place.
            e.printStackTrace();
            myHolder.picture.setImageResource(R.drawable.blank);
        }

        return convertView;
    }

    /**
     * Holder for one grid cell. It also handles taps on the cell, using the position getView last
     * assigned.
     */
    public class GridKidReport implements View.OnClickListener {
        public CircularImageView picture;
        public TextView name;
        public TextView lastName;
        public ImageView icon;
        public int position;

        public GridKidReport(View v) {
            picture = (CircularImageView) v.findViewById(R.id.picture);
            name = (TextView) v.findViewById(butterknife.R.id.title);
            lastName = (TextView) v.findViewById(R.id.subtitle);
            icon = (ImageView) v.findViewById(R.id.icon_attendance);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // An absent kid only gets a toast. A tap on a kid who attended is handled only when a
            // listener is set; otherwise nothing happens, not even the bounce.
            if (manager2.getKidAttendance(position).didAttend) {
                if (KidReportAdapter.this.listener != null) {
                    
                    Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.bounce);
                    MyBounceInterpolator interpolator = new MyBounceInterpolator(0.01, 20);
                    myAnim.setInterpolator(interpolator);
                    picture.startAnimation(myAnim);

                    Kid kid = kids.get(position);

                    // Multiple mode toggles the kid. Deselecting is immediate, while selecting a
                    // kid who already has report data for takerid asks for confirmation first.
                    if(isMultiple){

                        if(kid.getSelected()){
                            selectedKids.remove(kid);
                            kid.setSelected(false);
                            notifyDataSetChanged();
                        }else {
                            ArrayList<ReportData> reportDataWithoutResponse =  manager.db.getReportDataOfKid(takerid,kid.getId());

                            if(reportDataWithoutResponse.size() > 0)
                                selectAlert(kid);
                            else {
                                selectedKids.add(kid);
                                kid.setSelected(true);
                                notifyDataSetChanged();
                            }
                        }

                            Log.i(TAG,"EN EL ON ITEM CLICK DEL NIÑO " + selectedKids.size());


                    }else{
                        // Single mode opens the composer only when the database holds report ids
                        // for this kid; otherwise a toast says none are assigned.
                        Intent intent = new Intent(KidReportAdapter.this.context,ReportComposeActivity.class);

                        if (kid!= null) {
                            intent.putExtra("is_multiple", isMultiple );
                            intent.putExtra("id", kid.getId());
                            intent.putExtra("photo", kid.getPhoto());
                            Log.i(TAG,"KID ID " + kid.getId());
                            Log.i(TAG,"manager.currentGroup " + manager.currentGroup);
                        }

                        final ArrayList<String> reportIds = new ArrayList<>();

                        if( manager.db.getReportIds(kid.getId()).size() > 0 )
                            KidReportAdapter.this.context.startActivity(intent);
                        else
                            Toast.makeText(KidReportAdapter.this.context,R.string.ups_este_niño_no_posee_reportes_asignados,Toast.LENGTH_SHORT).show();
                    }


                    // The listener hears of every handled tap, with a null parent and the position
                    // passed as both position and id.
                    listener.onItemClick(null, v, position, position);
                }
            } else {
                Toast.makeText(context, R.string.ausente, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void updateKids() {
    }

    /**
     * Queries with the logged user's id rather than takerid, so getView and onClick look under
     * different taker ids whenever the two differ.
     */
    public ArrayList<ReportData> getPendingReports(LocalDatabase db, String id){
        ArrayList<ReportData> reportData = db.getReportDataOfKid(db.getMe().id, id);

        return reportData;

    }

    /**
     * The dialog cannot be dismissed by back or outside taps. Cancel leaves the kid unselected,
     * and accept selects it the same way a direct tap does.
     */
    public void selectAlert(final Kid kid) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setMessage(R.string.sure_to_select_kid)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        selectedKids.add(kid);
                        kid.setSelected(true);
                        notifyDataSetChanged();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
