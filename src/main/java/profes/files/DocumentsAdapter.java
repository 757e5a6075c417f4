/*
 * Adapter that shows the documents held by a FilesManager as rows in a RecyclerView, reading each
 * row's data from the manager by position. Each row gets an icon chosen by file extension, a
 * title, a formatted date, a size and an unread marker. The size shows as bytes, Kb or Mb,
 * switching at 1024 and 1048576 (1024×1024): a size of 500 shows in bytes and 4096 in Kb. A tap on
 * a row goes to the listener. A tap on the row's check view loads that document's statistics
 * through the manager and then opens SentStatisticsActivity.
 */
package profes.files;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;

import profes.model.Document;
import profes.statistics.SentStatisticsActivity;
import profes.statistics.StatisticsAgent;
import profes.tools.Utility;
import profes.util.DefaultCallback;
import profes.util.OnItemSelectedWithExtraListener;

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentRow>{
    private Activity context;
    private FilesManager manager;
    /**
     * Gets row taps with section 0, the row position and the row's ProgressBar as the extra, so
     * the listener can show download progress in that row.
     */
    private OnItemSelectedWithExtraListener listener;
    /**
     * Kept on the adapter, not on each row, so it is shared by all rows: while one statistics load
     * runs, check taps on every row are ignored.
     */
    private boolean isLoadingStatistics;
    private static final String TAG = "DocumentsAdapter";

    public DocumentsAdapter(FilesManager manager, Activity context,
                            OnItemSelectedWithExtraListener listener){
        this.manager = manager;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public DocumentRow onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE );
        // Passing the parent without attaching keeps the layout params on the root of cell_document.
        View view = layoutInflater.inflate(R.layout.cell_document, parent, false);
        DocumentRow row = new DocumentRow(view);
        return row;
    }

    @Override
    public void onBindViewHolder(DocumentRow holder, int position) {
        // The click handler reads this field, so it must be refreshed on every bind; recycled
        // holders would otherwise act on an earlier row.
        holder.position = position;
        Document document = manager.getDocumentAt(position);

        //Icono según la extensión del documento; los errores se ignoran
        try {
            // The match is case-sensitive and exact, so "PDF" or any unlisted extension falls to
            // the default icon. A null extension makes the switch throw, and the empty catch below
            // absorbs it, leaving the icon unchanged.
            switch (document.getExtension()) {
                case "pdf":
                    Picasso.with(context).load(R.drawable.iconps).into(holder.fileIcon);
                    break;
                case "mp4":
                    Picasso.with(context).load(R.drawable.icon_video2).into(holder.fileIcon);
                    break;
                case "ppt":
                case "pptx":
                    Picasso.with(context).load(R.drawable.iconpp).into(holder.fileIcon);
                    break;
                case "xls":
                case "xlsx":
                    Picasso.with(context).load(R.drawable.icone).into(holder.fileIcon);
                    break;
                case "doc":
                case "docx":
                    Picasso.with(context).load(R.drawable.iconw).into(holder.fileIcon);
                    break;
                case "jpg":
                case "jpeg":
                case "png":
                    Picasso.with(context).load(R.drawable.icon_image).into(holder.fileIcon);                    
                    break;
                default:
                    Picasso.with(context).load(R.drawable.icon_image).into(holder.fileIcon);
            }
        }catch(Exception e){}

        holder.title.setText(document.title);
        
        try{
            // If formatting throws, the raw updated_at value is shown, so the row never keeps an
            // old date from a recycled holder.
            holder.date.setText(Utility.getFormattedDate(document.updated_at, Utility.COMPLETE_DATE_FORMAT,
                    Utility.WEEDAY_DATE_FORMAT));
        }catch(Exception e){
            holder.date.setText(""+document.updated_at);
        }
        
        //Convertimos el tamaño del documento
        
        holder.size.setText((document.size < 1024 ?
                document.size+" bytes":
                document.size < 1048576 ?
                        (document.size/1024)+" Kb":
                        (document.size/1048576)+" Mb")
        );
        
        // The colored marker shows only for documents not yet seen. INVISIBLE keeps its space, so
        // the row layout does not shift.
        holder.circular.setVisibility(document.seen ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the manager, so after the manager's list changes
        // notifyDataSetChanged must be called to keep counts and positions in step.
        return manager.countDocuments();
    }

    /**
     * Holds one row's views and handles its taps. Both the whole row and its check view use this
     * holder as their click listener.
     */
    public class DocumentRow extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView title;
        public TextView size;
        public TextView date;
        public RelativeLayout circular;
        private View check;
        private RotateLoading statistics;
        private ProgressBar progress;
        /**
         * Adapter position from the last bind; both tap paths use it as the document index in the
         * manager.
         */
        public int position;
        public ImageView fileIcon;

        public DocumentRow(View view){
            super(view);
            fileIcon=view.findViewById(R.id.fileIcon);
            title = (TextView)view.findViewById(R.id.title);
            date = (TextView)view.findViewById(R.id.date);
            size = (TextView)view.findViewById(R.id.size);
            progress = (ProgressBar)view.findViewById(R.id.progress);
            statistics = (RotateLoading)view.findViewById(R.id.statistics);
            check = view.findViewById(R.id.check);
            circular = (RelativeLayout) view.findViewById(R.id.circular_color);

            // Both listeners point to onClick, which tells the two apart by view id.
            check.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        /**
         * Swaps the check for the spinning loader in the same place; stopLoader undoes it.
         */
        private void startLoader(){
            check.setVisibility(View.INVISIBLE);
            statistics.setVisibility(View.VISIBLE);
            statistics.start();
        }

        private void stopLoader(){
            check.setVisibility(View.VISIBLE);
            statistics.setVisibility(View.INVISIBLE);
            statistics.stop();
        }

        @Override
        public void onClick(View view) {
            // Any tap that is not on the check view counts as opening the document.
            if(view.getId() != R.id.check){
                //Send click event to handler
                listener.onItemSelected(0, position, progress);
            }else if(!isLoadingStatistics){
                // Set before the load starts and cleared in the callback, so a second check tap
                // during the load does nothing.
                isLoadingStatistics = true;

                //Load statistics of the document at the current position
                final Document document = manager.getDocumentAt(position);
                startLoader();
                // The callback may arrive off the UI thread; view changes are therefore posted
                // with runOnUiThread below.
                manager.loadDocumentStatistics(position, new DefaultCallback() {
                    @Override
                    public void onFinishProcess(final boolean hasSucceeded, final Object result) {
                        // Cleared on the callback's thread, before the UI work is posted, so a new
                        // load can start even before the loader stops.
                        isLoadingStatistics = false;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(hasSucceeded) {
                                    // The document was taken when the check was clicked, so a
                                    // rebind meanwhile does not change which one is shown.
                                    context.startActivity(SentStatisticsActivity.init(context,
                                            document, null,
                                            (StatisticsAgent) result));
                                }
                                // Runs after success and failure alike, so the check view always
                                // comes back.
                                stopLoader();
                            }
                        });
                    }
                });
            }
        }
    }
}
