/*
 * Shows a list of Tutorials in a RecyclerView, one row per entry with the tutorial's name and a
 * thumbnail image. Rows are inflated in onCreateViewHolder, their views are wired by ButterKnife
 * in the holder, and onBindViewHolder fills them from the list at the given position, with Picasso
 * loading the image.
 */
package profes.tutorials;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import profes.model.Tutorials;

public class AdapterTutorials extends RecyclerView.Adapter<AdapterTutorials.ViewHolderVideos> {

    /**
     * Stored as the reference passed in, so getItemCount and onBindViewHolder always reflect that
     * same list object, and its positions match whatever else indexes it.
     */
    private ArrayList<Tutorials> array_videoTutos;
    private Context context;

    public AdapterTutorials(ArrayList<Tutorials> array_videoTutos, Context context) {
        this.array_videoTutos = array_videoTutos;
        this.context = context;
    }

    @Override
    public ViewHolderVideos onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tutorials, parent, false);
        return new ViewHolderVideos(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolderVideos holder, int position) {
        Tutorials tutosVideo = array_videoTutos.get(position);

        holder.text_name.setText(tutosVideo.getName_tutos());
        // fit() waits until the ImageView has a measured size, and centerInside() scales the image
        // to fit within it while keeping its aspect ratio.
        Picasso.with(context)
                .load(tutosVideo.getImage_thumbnail())
                .fit()
                .centerInside()
                .into(holder.image_video);

    }

    @Override
    public int getItemCount() {
        return array_videoTutos.size();
    }

    public class ViewHolderVideos extends RecyclerView.ViewHolder {

        @BindView(R.id.text_name) TextView text_name;
        @BindView(R.id.thumbnail_video) ImageView image_video;

        public ViewHolderVideos(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

    }
}
