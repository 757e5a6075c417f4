/*
 * Shows the agent's notes as a single-type list. Each row shows the description, the creation time
 * and buttons for a voice recording or a photo, shown only when the note has one. The row count
 * and items are read live from NotesAgent.notes, and notifyChanges only triggers a full rebind.
 * Button taps pass the row's bound note to OnNoteListener.
 */
package profes.directory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import java.text.SimpleDateFormat;

import profes.model.Note;
import profes.notes.NotesAgent;

public class NotesAdapter extends RecyclerView.Adapter {
    private Context context;
    private NotesAgent agent;
    private OnNoteListener listener;

    public NotesAdapter(Context context, NotesAgent agent, OnNoteListener listener) {
        this.context = context;
        this.agent = agent;
        this.listener = listener;
    }

    public void notifyChanges() {
        super.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateRow();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindRow(holder, position);
    }

    @Override
    public int getItemCount() {
        // Read from the agent on every call, so agent.notes should only change just before
        // notifyChanges is called.
        return agent.notes.size();
    }

    public RecyclerView.ViewHolder onCreateRow() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.cell_note, null);
        return new NoteRow(context, v);
    }

    public void onBindRow(RecyclerView.ViewHolder holder, int position) {
        ((NoteRow) holder).bind(agent.notes.get(position));
    }

    private class NoteRow extends RecyclerView.ViewHolder {
        public Note note;
        public TextView mensaje;
        public TextView fecha_create;
        public RelativeLayout linear_bottom;
        public LinearLayout grabar_audio;
        public LinearLayout image_add;
        ImageView attacchedPicture;

        Context context;

        public NoteRow(Context context, View itemView) {
            super(itemView);
            this.context = context;
            mensaje = (TextView) itemView.findViewById(R.id.mensaje);
            fecha_create = (TextView) itemView.findViewById(R.id.fecha_create);
            linear_bottom = (RelativeLayout) itemView.findViewById(R.id.linear_bottom);
            grabar_audio = (LinearLayout) itemView.findViewById(R.id.grabar_audio);
            image_add = (LinearLayout) itemView.findViewById(R.id.image_add);
            attacchedPicture = (ImageView) itemView.findViewById(R.id.attacchedPicture);

            // Both listeners are set once per holder and read the note field, so they act on the
            // note from the last bind.
            grabar_audio.setOnClickListener(view -> {
                listener.onPlayVoice(note);
            });

            image_add.setOnClickListener(view -> {
                listener.onShowPhoto(note);
            });
        }

        public void bind(Note note) {
            if (note != null) {
                this.note = note;

                // An empty string counts as absent, the same as null.
                boolean hasVoice = note.voice != null && !note.voice.isEmpty();
                boolean hasPhoto = note.photo != null && !note.photo.isEmpty();

                // Uses the default locale. A note on a Tuesday the 7th at 15:05 gives "Tuesday 07
                // a las 03:05 PM" in English.
                SimpleDateFormat sdf_create = new SimpleDateFormat("EEEE dd 'a las' hh:mm a");

                mensaje.setText(note.description);
                fecha_create.setText(sdf_create.format(note.created_at.getDate()));

                linear_bottom.setVisibility((hasVoice || hasPhoto) ? View.VISIBLE : View.GONE);
                // Both buttons are reset first so that a recycled row never keeps the previous
                // note's buttons; INVISIBLE keeps their space, so the other button does not shift.
                // With a photo only, the bar and the photo button are visible and the audio slot
                // stays empty.
                grabar_audio.setVisibility(View.INVISIBLE);
                image_add.setVisibility(View.INVISIBLE);

                if (hasPhoto) {
                    image_add.setVisibility(View.VISIBLE);
                }

                if (hasVoice) {
                    grabar_audio.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public interface OnNoteListener {
        void onPlayVoice(Note note);
        void onShowPhoto(Note note);
    }
}
