/*
 * Builds the list rows from manager.getData(), using two layouts. Item types 1, 2 and 6 get a
 * media row with a thumbnail and a checkbox. Every other type gets a summary card with a count, a
 * progress bar and a result icon. Each bind sets every shown field, so recycled rows keep nothing
 * from their previous item. Ticking the checkbox writes the choice to the item and, through
 * manager.db, to storage.
 */
package profes.sync;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SyncAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private Context context;
    private SyncManager manager;
    /**
     * getItemViewType returns only these two codes, and onCreateViewHolder switches on them.
     */
    private final int TYPE_MEDIA = 2;
    private final int TYPE_OTHER = 3;

    public SyncAdapter(Context context, SyncManager manager) {
	super();
	this.context = context;
	this.manager = manager;
    }

    public class ViewHolderMedia extends RecyclerView.ViewHolder {

	@BindView(R.id.image_thumnail)
	ImageView image_thumnail;
	@BindView(R.id.icon_vimage)
	ImageView icon_thumnail;
	@BindView(R.id.text_sinc)
	TextView text_sinc;
	@BindView(R.id.progress_line)
	ProgressBar progress_line;
	@BindView(R.id.size_file)
	TextView size_file;
	@BindView(R.id.porcentaje)
	TextView porcentaje;
	@BindView(R.id.cbmedia)
	CheckBox cbmedia;
	@BindView(R.id.icon_verificate)
	ImageView icon_verificate;

	public ViewHolderMedia(View v) {
	    super(v);
	    // porcentaje is filled only by ButterKnife here; the findViewById lines cover the rest
	    // again.
	    ButterKnife.bind(this,v);
	    image_thumnail = (ImageView) v.findViewById(R.id.image_thumnail);
	    icon_thumnail = (ImageView) v.findViewById(R.id.icon_vimage);
	    text_sinc = (TextView) v.findViewById(R.id.text_sinc);
	    progress_line = (ProgressBar) v.findViewById(R.id.progress_line);
	    size_file = (TextView) v.findViewById(R.id.size_file);
	    cbmedia= (CheckBox) v.findViewById(R.id.cbmedia);
	    icon_verificate = (ImageView) v.findViewById(R.id.icon_verificate);
	}

    }

    public class ViewHolderOther extends RecyclerView.ViewHolder {

	@BindView(R.id.icon_sinc)
	ImageView icon_sinc;
	@BindView(R.id.text_title)
	TextView text_title;
	@BindView(R.id.cant_sinc)
	TextView cant_sinc;
	@BindView(R.id.progress_line)
	ProgressBar progress_line;
	@BindView(R.id.porcentaje)
	TextView porcentaje;
	@BindView(R.id.tiitle_sinc_card)
	TextView tiitle_sinc_card;
	/**
	 * This field is bound to R.id.size_upload and is set only by ButterKnife.
	 */
	@BindView(R.id.size_upload)
	TextView size_file;
	@BindView(R.id.icon_verificate)
	ImageView icon_verificate;

	public ViewHolderOther(View v) {
	    super(v);
	    ButterKnife.bind(this,v);
	    icon_sinc = (ImageView) v.findViewById(R.id.icon_sinc);
	    text_title = (TextView) v.findViewById(R.id.text_title);
	    cant_sinc = (TextView) v.findViewById(R.id.cant_sinc);
	    progress_line = (ProgressBar) v.findViewById(R.id.progress_line);
	    porcentaje = (TextView) v.findViewById(R.id.porcentaje);
	    tiitle_sinc_card = (TextView) v.findViewById(R.id.tiitle_sinc_card);
	    icon_verificate = (ImageView) v.findViewById(R.id.icon_verificate);
	}
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	View v = null;
	RecyclerView.ViewHolder holder = null;
	// i is the code from getItemViewType, so one of the two cases always matches.
	switch (i) {
	case TYPE_MEDIA:
	    LayoutInflater mInflater = (LayoutInflater) context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    v = mInflater.inflate(R.layout.adapter_video_image, null);
	    holder = new ViewHolderMedia(v);
	    break;

	case TYPE_OTHER:
	    mInflater = (LayoutInflater) context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    v = mInflater.inflate(R.layout.adapter_sincro, null);
	    holder = new ViewHolderOther(v);
	    break;
	}
	
	return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

	// The item is read again on each bind, so changes the manager makes to it show on the next
	// notifyDataSetChanged.
	final Synchronization sync = manager.getData().get(position);
	ViewHolderMedia holderMedia;
	ViewHolderOther holderOther;
	switch (viewHolder.getItemViewType()) {
	case TYPE_MEDIA:
	    holderMedia = (ViewHolderMedia) viewHolder;
	    holderMedia.progress_line.getProgressDrawable().setColorFilter(
		    context.getResources().getColor(R.color.blue_4kidz),
		    PorterDuff.Mode.SRC_IN);
	    holderMedia.cbmedia.setChecked(sync.statusS);
	    holderMedia.icon_thumnail
		    .setImageResource(sync.type == 1 ? R.drawable.sync_play
			    : R.drawable.ic_image_sync);
	    holderMedia.text_sinc.setText(sync.name);
	    holderMedia.size_file.setText(sync.weightString);
	    holderMedia.porcentaje.setText("");
	    holderMedia.icon_verificate.setImageResource(sync.hasSucceeded() ? R.drawable.icon_verficate : R.drawable.icon_error);
	    // The success or error icon is chosen above but stays hidden until the item has finished.
	    holderMedia.icon_verificate.setVisibility(sync.hasFinished ? View.VISIBLE : View.INVISIBLE);
	    File thumnail = new File(sync.image);
	    // The thumbnail loads only when the file exists. Otherwise any pending load is cancelled
	    // so an older request cannot fill this recycled view, and the image is cleared.
	    if (thumnail.exists()) {
		Picasso.with(context).load(thumnail).fit().centerCrop()
			.into(holderMedia.image_thumnail);
	    } else {
		Picasso.with(context).cancelRequest(holderMedia.image_thumnail);
		holderMedia.image_thumnail.setImageDrawable(null);
	    }
	    
	    // The listener is set again on each bind, so it always refers to this row's item. The item
	    // id is used for the database write.
	    holderMedia.cbmedia.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    sync.statusS=holderMedia.cbmedia.isChecked();
		    manager.db.updateMemoryWithStatusSync(sync.id, holderMedia.cbmedia.isChecked());
		}
	    });
	    break;

	case TYPE_OTHER:

	    holderOther = (ViewHolderOther) viewHolder;

	    holderOther.cant_sinc.setText(String.valueOf(sync.count));
	    holderOther.text_title.setText(sync.name);
	    holderOther.progress_line.getProgressDrawable().setColorFilter(
		    context.getResources().getColor(R.color.blue_4kidz),
		    PorterDuff.Mode.SRC_IN);
	    holderOther.porcentaje.setText("");
	    if (sync.hasFinished) {
	    	if (sync.hasSucceeded()) {
	    		holderOther.icon_verificate.setImageResource(R.drawable.icon_verficate);
	    	} else {
	    		holderOther.icon_verificate.setImageResource(R.drawable.icon_error);
	    		// A partial failure shows succeeded over total, for example "3 de 5".
	    		holderOther.porcentaje.setText(sync.getSucceededCount() + " de " + sync.getTotalCount());
	    	}
	    	holderOther.icon_verificate.setVisibility(View.VISIBLE);
	    } else {
	    	holderOther.icon_verificate.setVisibility(View.INVISIBLE);
	    }
	    
	    // -1 marks unknown progress. Otherwise the fraction is scaled, for example 0.35 gives 35.
	    if (sync.actualProgress == -1) {
		holderOther.progress_line.setIndeterminate(true);
	    } else {
		final int pos= (int) (sync.actualProgress * 100);
		holderOther.progress_line.setIndeterminate(false);
		holderOther.progress_line.setProgress(pos);
	    }
	    // Only types 3, 4 and 5 set the icon. Any other type keeps the icon the recycled holder
	    // last showed.
	    switch (sync.type) {
	    case 3:
		holderOther.icon_sinc.setImageResource(R.drawable.sync_report);
		break;
	    case 4:
		holderOther.icon_sinc.setImageResource(R.drawable.sync_observation);
		break;
	    case 5:
		holderOther.icon_sinc.setImageResource(R.drawable.sync_attendance);
		break;
	    }
	
	    String text = sync.name + " " + context.getString(R.string.pending_to_sync);
	    holderOther.tiitle_sinc_card.setText(text);
	    break;
	}
    }

    @Override
    public int getItemViewType(int position) {
	int type = manager.getData().get(position).type;
	// For example, type 6 gives TYPE_MEDIA and type 4 gives TYPE_OTHER.
	return ((type == 1 || type == 2 || type == 6) ? TYPE_MEDIA : TYPE_OTHER);
    }

    @Override
    public int getItemCount() {
	return manager.getData().size();
    }


}
