/*
 * Lists a message's attachments in a RecyclerView and handles taps on each row. Each row gets an
 * icon chosen by file extension, and jpeg, png and jpg files also get a tall preview loaded with
 * Glide. The row button depends on the adapter's type: types 1 and 3 delete the local file and
 * remove the entry from the list, while any other type downloads the attachment. Images are saved
 * through ImageUtility and opened through the media scanner; other files are fetched and opened by
 * FilesManager. The clicked row's holder is kept in currentHolder so the asynchronous callbacks
 * can restore its spinner and button.
 */
package profes.messages.mail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import profes.files.FilesManager;
import profes.messages.compose.ComposeActivity;
import profes.messages.helpers.IReaderAgentFB;
import profes.model.Document;
import profes.model.MessageAttach;
import profes.tools.Permissions;
import profes.tools.Utility;
import profes.util.DefaultCallback;
import profes.util.ImageUtility;

public class AttachAdapter extends RecyclerView.Adapter<AttachAdapter.AttachViewHolder> {

    /**
     * Holder of the most recently clicked row, shared by every callback. If another row is tapped
     * before a download finishes, the earlier callback resets the newer row's controls.
     */
    AttachViewHolder currentHolder;
    /**
     * Mode passed in by the caller. Values 1 and 3 make the row button a remove action, and value
     * 1 also requires the context to be a ComposeActivity. Any other value makes the button
     * download or open the file.
     */
    int type;
    private AttachAdapter adapter = this;
    private boolean isDownloading;
    private Activity context;
    private ArrayList<MessageAttach> attaches;
    private FilesManager manager;
    private IReaderAgentFB readerAgent;
    private MessageAttach messageAttach;
    /**
     * Folder for downloaded images, built once from the external storage root and the Downloads
     * directory. download() puts files named after the attachment id inside it.
     */
    private String ppFolder =
            Environment.getExternalStorageDirectory()
                    + "/" + Environment.DIRECTORY_DOWNLOADS + "/Fotos Pencil/";

    /**
     * The list is stored by reference, so removals made in the click handler change the caller's
     * list too. getAttaches returns this same object.
     */
    public AttachAdapter(Activity context, ArrayList<MessageAttach> attaches, int type, FilesManager manager) {

        this.context = context;
        this.attaches = attaches;
        this.type = type;
        this.manager = manager;

    }

    public ArrayList<MessageAttach> getAttaches() {
        return attaches;
    }

    @Override
    public AttachAdapter.AttachViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_message_attach, parent, false);

        return new AttachAdapter.AttachViewHolder(v);
    }

    /**
     * Gives the same count as getItemCount, including zero when the list is null.
     */
    public int getnumattach() {
        int size = 0;
        if (attaches != null) {

            size = attaches.size();
        }
        return size;
    }


    @Override
    public void onBindViewHolder(final AttachViewHolder holder, final int position) {
        final MessageAttach attach = attaches.get(position);
        // In remove modes the button shows a close icon. Other modes show a more-options icon.
        if (type == 1 || type == 3) {
            Picasso.with(context).load(R.drawable.icon_x).into(holder.donwload);

        } else {

            Picasso.with(context).load(R.drawable.more_options).into(holder.donwload);
        }
        // Titles longer than 20 characters are cut to their first 20, with no ellipsis added. For
        // example, a 25-character title shows characters 0 to 19.
        if (attach.getTitle().length() > 20) {


            holder.title.setText(attach.getTitle().substring(0, 20));
        } else {
            holder.title.setText(attach.getTitle());

        }

        // The extension is the text after the last dot of the source. For example,
        // "files/a.report.pdf" gives "pdf". A source with no dot yields the whole string and falls
        // to the default case. The match is case-sensitive, so "JPG" also falls to the default
        // case.
        String separated[] = attach.getSource().split("\\.");
        final String extension = separated[separated.length - 1];
        float dpi = context.getResources().getDisplayMetrics().density;
        // Every bind resets the row to 50dp so that a recycled holder that last showed an image
        // shrinks back. At density 2.0 this is (int)(100 + 0.5) = 100 px.
        final int defaultHeight = (int) (50 * dpi + 0.5f);
        holder.rl.getLayoutParams().height = defaultHeight;


        switch (extension) {
            case "pdf":
                Picasso.with(context).load(R.drawable.iconps).into(holder.fileIcon);
                holder.photo.setVisibility(View.GONE);
                break;
            case "doc":
            case "docx":
                Picasso.with(context).load(R.drawable.iconw).into(holder.fileIcon);

                holder.photo.setVisibility(View.GONE);
                break;
            case "pptx":
            case "ppt":

                Picasso.with(context).load(R.drawable.iconpp).into(holder.fileIcon);

                holder.photo.setVisibility(View.GONE);
                break;
            case "xls":
            case "xlsx":
                Picasso.with(context).load(R.drawable.icone).into(holder.fileIcon);
                holder.photo.setVisibility(View.GONE);
                break;
            case "jpeg":
            case "png":
            case "jpg":
                Picasso.with(context).load(R.drawable.icon_image).into(holder.fileIcon);

                holder.photo.setVisibility(View.VISIBLE);
                holder.photo.setVisibility(View.VISIBLE);
                float dpi_jpg = context.getResources().getDisplayMetrics().density;
                // Image rows grow to 180dp to fit the preview. At density 3.0 this is (int)(540 +
                // 0.5) = 540 px.
                int height = (int) (180 * dpi_jpg + 0.5f);
                holder.rl.getLayoutParams().height = height;
                // Glide's own load failures show the error drawable. The catch only covers
                // exceptions thrown while the request is being built.
                try {
                    Glide.with(context).load(attach.getSource()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.photo);

                } catch (Exception e) {
                    holder.photo.setImageResource(R.drawable.placeholder);

                }


                break;
            default:
                Picasso.with(context).load(R.drawable.icon_image).into(holder.fileIcon);
                holder.photo.setVisibility(View.GONE);

        }
        // Each bind hides the spinner and shows the button, so a recycled holder does not carry
        // over another row's loading state.
        holder.loading.setVisibility(View.GONE);
        holder.donwload.setVisibility(View.VISIBLE);
        holder.donwload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records this row so that download and opendocument callbacks know which controls
                // to restore.
                currentHolder = holder;
                holder.loading.setVisibility(View.VISIBLE);
                holder.donwload.setVisibility(View.GONE);
                if (type == 1) {

                    ComposeActivity composeActivity = (ComposeActivity) context;
                    // The local file name is the last path segment of the source. For example,
                    // "/data/x/photo.jpg" gives "photo.jpg", which Utility.deleteFile then
                    // removes.
                    String append[] = attach.getSource().split("/");

                    String nameFile = append[append.length - 1];
                    Utility.deleteFile(nameFile, context);
                    composeActivity.isModified(true);
                    // Removes the entry by object equality rather than by position, then rebinds
                    // every row. The rebind hides the spinner that was shown above.
                    attaches.remove(attach);
                    notifyChanges();


                } else if (type == 3) {
                    // Same removal as type 1, but without telling the ComposeActivity that the
                    // draft changed.
                    String append[] = attach.getSource().split("/");

                    String nameFile = append[append.length - 1];
                    Utility.deleteFile(nameFile, context);

                    attaches.remove(attach);
                    notifyChanges();
                } else {
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.donwload.setVisibility(View.GONE);

                    switch (extension) {
                        case "jpeg":
                        case "png":
                        case "jpg":

                            // Images are downloaded with openGallery true, which adds a success
                            // toast once the file has been opened.
                            download(attach, true);
                            break;
                        default: {

                            // Builds a Document for FilesManager from the attachment's title,
                            // source and extension. The id, updated_at and size are fixed values
                            // that are not read from the attachment.
                            Document document = new Document();
                            document.setExtension(extension);
                            document.title = attach.getTitle();
                            document.setPath(attach.getSource());
                            document.updated_at = "";
                            document.id = 0L;
                            document.size = 10;
                            opendocument(document);


                            break;

                        }
                    }
                }
            }
        });
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Tapping the preview does nothing in remove modes. In other modes it downloads
                // the image with openGallery false, so no success toast is shown.
                if (type != 3 && type != 1) {
                    currentHolder = holder;
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.donwload.setVisibility(View.GONE);

                    download(attach, false);
                }

            }
        });


    }

    /**
     * Does a full data-set refresh, which the removal paths need because positions shift after an
     * item is removed.
     */
    public void notifyChanges() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if (attaches != null)
            size = attaches.size();
        return size;
    }


    /**
     * Runs the download on a new thread so that the UI thread is not blocked. openGallery only
     * controls the success toast, because openPhoto is always called with true.
     */
    private void download(final MessageAttach attach, boolean openGallery) {
        final boolean gallery = openGallery;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The file is named "message_<id>.jpg", so downloading the same attachment again
                // writes to the same path. ImageUtility receives a 10000 timeout value and the
                // JPEG format.
                final File memoryFile = new File(ppFolder + "message_" + attach.getId() + ".jpg");


                ImageUtility.downloadPhoto(attach.getSource(), memoryFile, 10000, Bitmap.CompressFormat.JPEG, new DefaultCallback() {
                    @Override
                    public void onFinishProcess(boolean hasSucceeded, Object result) {
                        if (hasSucceeded) {
                            // On success, the saved file goes to openPhoto, which first resets
                            // currentHolder's controls.
                            openPhoto(memoryFile, true);
                            if (gallery) {
                                Toast.makeText(context, R.string.foto_guardada_con_exito, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // The download calls back on this worker thread; views and toasts
                            // need the UI thread.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentHolder.loading.setVisibility(View.GONE);
                                    currentHolder.donwload.setVisibility(View.VISIBLE);
                                    Toast.makeText(context, R.string.error_al_descargar_la_foto, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                });
            }
        }).start();


    }

    private void openPhoto(final File file, final boolean gallery) {
        currentHolder.loading.setVisibility(View.GONE);
        currentHolder.donwload.setVisibility(View.VISIBLE);
        MediaScannerConnection.scanFile(
                context,
                new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        Intent intent = new Intent();
                        if (gallery) {
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "image/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        } else {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setType("image/jpeg");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        context.startActivity(intent);
                        try {
                            // After starting the activity, the scanner callback thread blocks for
                            // 2 seconds.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Asks FilesManager to fetch the document. The callback waits 500 ms, then switches to the UI
     * thread. A non-empty file is opened, a zero-length file is deleted with a "try again" toast,
     * and a failure shows a download-error toast. If downloadFile itself throws, the exception is
     * logged and Permissions.validatePermisions runs.
     */
    private void opendocument(final Document doc) {

        try {
            manager.downloadFile(doc, new DefaultCallback() {
                @Override
                public void onFinishProcess(final boolean hasSucceeded, final Object result) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (hasSucceeded) {
                                    // On success the result must be a File. Any other type causes
                                    // a ClassCastException, which the surrounding catch only logs,
                                    // leaving the spinner visible.
                                    File file = (File) result;
                                    if (file.length() == 0) {
                                        Toast.makeText(context, context.getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                                        file.delete();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.opening_file), Toast.LENGTH_SHORT).show();
                                        manager.openFile(doc, file);
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.fail_to_download_file), Toast.LENGTH_SHORT).show();
                                }
                                // The row controls are restored after every branch so the button
                                // becomes usable again, unless an exception skipped these lines.
                                currentHolder.loading.setVisibility(View.GONE);
                                currentHolder.donwload.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isDownloading = false;

                        }
                    });
                }
            });
        } catch (Exception e) {
            isDownloading = false;
            e.printStackTrace();
            Permissions.validatePermisions(context);
        }
    }

    /**
     * Looks up the views of one cell_message_attach row once per holder. The title and icon ids
     * are read from the butterknife R class.
     */
    public class AttachViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rl;
        private ImageView fileIcon;
        public TextView title;
        public TextView date;
        private ImageView donwload;
        private ImageView photo;
        private ProgressBar loading;

        public AttachViewHolder(View itemView) {
            super(itemView);
            rl = itemView.findViewById(R.id.photoCard);

            title = itemView.findViewById(butterknife.R.id.title);
            photo = itemView.findViewById(R.id.photo);

            fileIcon = itemView.findViewById(butterknife.R.id.icon);
            donwload = itemView.findViewById(R.id.donwload);
            loading = itemView.findViewById(R.id.loading);


        }
    }
}
