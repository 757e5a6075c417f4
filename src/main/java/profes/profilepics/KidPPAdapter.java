/*
 * Binds a list of Kid items to grid cells that show first name, last name and a circular photo
 * loaded with Picasso. Each inflated cell keeps a KidPPRow holder in its tag, so a recycled cell
 * skips the findViewById lookups, and getView refreshes the holder's position on every bind. A tap
 * on a cell is handled by its holder, which bounces the picture and passes the tap to the listener
 * given to the constructor, using the row position as both position and id.
 */
package profes.profilepics;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.pelravio.pencilprofes.domain.clazz.Kid;

import profes.fotos.KidsManager;
import profes.tools.views.MyBounceInterpolator;

public class KidPPAdapter extends BaseAdapter {
    private static final String TAG = "KidPPAdapter";

    private Activity context;
    private KidsManager manager;
    private ArrayList<Kid> kids;

    /**
     * When null, taps on cells are ignored entirely and no animation plays.
     */
    private AdapterView.OnItemClickListener listener = null;

    public KidPPAdapter(KidsManager manager, Activity context, AdapterView.OnItemClickListener listener, ArrayList<Kid> kids) {
        this.manager = manager;
        this.context = context;
        this.listener = listener;
        this.kids = kids;
    }

    @Override
    public int getCount() {
        return kids.size();
    }

    @Override
    public Object getItem(int i) {
        return kids.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are only positions, so they do not stay stable when the list changes.
        return i;
    }

    public void updateKids() {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KidPPRow row;
        // Inflation and the holder lookups happen only for new cells; a recycled cell reuses the
        // holder stored in its tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.adapter_profile_pics, null);
            row = new KidPPRow(convertView);
            convertView.setTag(row);
        } else {
            row = (KidPPRow) convertView.getTag();
        }
        // Must be set on every bind, because a recycled holder still carries the position of the
        // item it showed before and its click would report the wrong kid.
        row.position = position;

        Kid item = (Kid) getItem(position);
        row.name.setText(item.getName());
        row.lastname.setText(item.getLastName());

        try {
            // Paths under the primary external storage prefix are loaded as local files, and
            // anything else goes to Picasso as a URI string. A null photo makes contains() throw,
            // and the catch turns that into the blank image.
            if (item.getPhoto().contains("/storage/emulated/0/")) {
                Picasso.with(context).load(new File(item.getPhoto())).placeholder(R.drawable.blank).error(R.drawable.blank).into(row.picture);
            } else {
                Picasso.with(context).load(item.getPhoto()).placeholder(R.drawable.blank).error(R.drawable.blank).into(row.picture);
            }
        } catch (Exception e) {
            e.printStackTrace();
            row.picture.setImageResource(R.drawable.blank);
        }

        return convertView;
    }

    public class KidPPRow implements View.OnClickListener {
        public CircularImageView picture;
        public TextView name;
        public TextView lastname;
        public int position;

        public KidPPRow(View convertView) {
            picture = (CircularImageView) convertView.findViewById(R.id.picture);

            name = (TextView) convertView.findViewById(R.id.kid_grid_name_foto);
            lastname = (TextView) convertView.findViewById(R.id.kid_grid_lastname_foto);

            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Animation animBounce = AnimationUtils.loadAnimation(context, R.anim.bounce);
                MyBounceInterpolator interpolator = new MyBounceInterpolator(0.01, 20);
                animBounce.setInterpolator(interpolator);
                picture.startAnimation(animBounce);
                // The parent argument is null, so a listener can rely only on view, position and
                // id, and here id equals position.
                listener.onItemClick(null, v, position, position);
            }
        }
    }
}
