/*
 * Shows a list of kids as cells holding first name, last name and photo, with the photo's border
 * coloured by the kid's group. updateData replaces the kid list, rebuilds the group-to-colour map
 * and redraws every cell. Tapping a cell plays a bounce on its photo. The animation's start builds
 * an Intent for ContactDetailsActivity from the kid bound to that cell, and its end launches it.
 * All holders share one Animation, so each tap first points its listener at the tapped holder.
 */
package profes.home;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import profes.directory.ContactDetailsActivity;
import profes.model.KGroup;
import profes.model.Kid;

public class DashboardAttendanceAdapter extends RecyclerView.Adapter<DashboardAttendanceAdapter.ViewHolderAttendance>  {

    /**
     * Owned by the adapter and refilled in place by updateData, so the reference set here is the
     * one every bind reads.
     */
    private ArrayList<Kid> array_kidz =new ArrayList<Kid>();
    private Activity context;
    /**
     * Loaded once and shared by every holder; only the holder tapped most recently receives its
     * callbacks.
     */
    private Animation animation;
    /**
     * Group id to colour; null until the first updateData, and while null every border uses the
     * default colour.
     */
    private HashMap<String, Integer> groupColors;

    public DashboardAttendanceAdapter( Activity cont) {

        context = cont;

        animation = AnimationUtils.loadAnimation(context, R.anim.bounce_4);

    }

    @Override
    public ViewHolderAttendance onCreateViewHolder(ViewGroup parent, int i) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dash_cell_kid, parent, false);

        return new ViewHolderAttendance(itemView);
    }

    @Override
    public void onBindViewHolder(DashboardAttendanceAdapter.ViewHolderAttendance holder, int ii) {

        // A position outside the list leaves the holder showing whatever it was last bound to.
        if(ii<array_kidz.size()) {

            Kid kid= array_kidz.get(ii);
            // A null entry becomes an empty Kid, so the text setters and a later tap still have an
            // object to read.
            if(kid==null) kid= new Kid();

            holder.actualKid=kid;

            holder.nombre_kid.setText(kid.getShortName());
            holder.apellido_kid.setText(kid.getLastname());
            Integer colour;
            // A missing map, a null group or an id that isn't in the map all fall back to the
            // default colour; with the map {"7"→red}, group "7" gets red and group "9" gets the
            // default.
            if (groupColors!=null && (colour = groupColors.get(kid.group))!=null) {
                holder.image_kid.setBorderColor(colour);
            } else {
                holder.image_kid.setBorderColor(ContextCompat.getColor(context,R.color.blue_4kidz));
            }


            // Picasso shows the blank drawable while loading and on a failed load; the catch
            // handles exceptions thrown while building the request, cancelling any earlier load
            // into this view so it can't overwrite the blank image.
            try{
                Picasso.with(context).load(kid.getPhoto()).placeholder(R.drawable.blank).error(R.drawable.blank).into(holder.image_kid);
            }catch (Exception e){
                e.printStackTrace();
                Picasso.with(context).cancelRequest(holder.image_kid);
                holder.image_kid.setImageResource(R.drawable.blank);
            }

        }
    }


    @Override
    public int getItemCount() {

        return array_kidz==null?0:array_kidz.size();
    }




    public class ViewHolderAttendance extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                                                    Animation.AnimationListener{

        @BindView(R.id.image_kid)
        CircularImageView image_kid;
        @BindView(R.id.nombre_kid)
        TextView nombre_kid;
        @BindView(R.id.apellido_kid)
        TextView apellido_kid;

        /**
         * Kid from the latest bind, read when the cell is tapped and when the animation starts.
         */
        private Kid actualKid;

        /**
         * Rebuilt at each animation start while a kid is bound, and kept afterwards.
         */
        private Intent kidIntent;

        public ViewHolderAttendance(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this);

            image_kid= itemView.findViewById(R.id.image_kid);
            nombre_kid= itemView.findViewById(R.id.nombre_kid);
            apellido_kid= itemView.findViewById(R.id.apellido_kid);
        }

        @Override
        public void onClick(View view) {

            if(actualKid!=null){
                // The listener is set before starting, so the start and end callbacks go to this
                // holder and not to a previously tapped one.
                animation.setAnimationListener(this);
                image_kid.startAnimation(animation);
            }
        }



        @Override
        public void onAnimationStart(Animation animation) {
            if(actualKid!=null) {

                // Carries the kid's id, cc, photo, name and lastname under those same keys.
                kidIntent = new Intent(context, ContactDetailsActivity.class);

                kidIntent.putExtra("id", actualKid.id);
                kidIntent.putExtra("cc", actualKid.cc);
                kidIntent.putExtra("photo", actualKid.photo);
                kidIntent.putExtra("name", actualKid.name);
                kidIntent.putExtra("lastname", actualKid.lastname);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The activity opens only after the bounce has finished; it stays null if no kid was
            // bound when the animation started.
            if(kidIntent!=null) {
                context.startActivity(kidIntent);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    /**
     * A null missingKids throws out of this method before the colours change; a null groups fails
     * inside the try and leaves an empty colour map, so every border gets the default. For
     * duplicate group ids the last colour wins.
     */
    public void updateData(ArrayList<Kid> missingKids,
                           ArrayList<KGroup> groups){

        array_kidz.clear();
        array_kidz.addAll(missingKids);

        try {
            groupColors = new HashMap<>();
            for (KGroup group : groups){
                groupColors.put(group.id, group.color);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // A full refresh, because the whole list and the colours can change at once.
        notifyDataSetChanged();
    }

}
