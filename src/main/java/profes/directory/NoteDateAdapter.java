/*
 * Shows the years and months that have notes as one flat list, with each year as a header followed
 * by its months. notifyChanges rebuilds that list from NotesAgent.noteYears and noteDates, so it
 * must be called after the agent's data changes. Integer entries become title cells (view type 0)
 * and NoteDate entries month cells (type 1). A tap on a month passes its NoteDate to
 * OnNoteDateOpenListener.
 */
package profes.directory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import profes.model.NoteDate;
import profes.notes.NotesAgent;

public class NoteDateAdapter extends RecyclerView.Adapter {
    private Context context;
    private NotesAgent agent;
    /**
     * Holds a mix of Integer years and NoteDate entries; the runtime type of each element decides
     * its view type and binding.
     */
    private ArrayList<Object> noteDates = new ArrayList<>();
    private OnNoteDateOpenListener listener;

    public NoteDateAdapter(Context context, NotesAgent agent, OnNoteDateOpenListener listener) {
        this.context = context;
        this.agent = agent;
        this.listener = listener;
    }

    /**
     * Follows the agent's order. For years A and B, with dates in March and May of A, the list
     * becomes [A, Mar A, May A, B]. Dates whose year is not in noteYears are left out, and a year
     * listed twice yields its section twice.
     */
    public void notifyChanges() {
        noteDates.clear();
        for (Integer year: agent.noteYears) {
            noteDates.add(year);

            for (NoteDate date: agent.noteDates) {
                if (date.year == year) {
                    noteDates.add(date);
                }
            }
        }

        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onBindViewHolder, which uses the same instanceof test to choose the
        // cast.
        if (noteDates.get(position) instanceof Integer) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return onCreateHeader();
        } else {
            return onCreateRow();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (noteDates.get(position) instanceof Integer) {
            onBindHeader(holder, position);
        } else {
            onBindRow(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return noteDates.size();
    }

    public RecyclerView.ViewHolder onCreateHeader() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.cell_note_title, null);
        return new TitleNoteRow(v);
    }

    public RecyclerView.ViewHolder onCreateRow() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.cell_note_month, null);
        return new MonthRow(v);
    }

    public void onBindHeader(RecyclerView.ViewHolder holder, int position) {
        ((TitleNoteRow) holder).title.setText(String.valueOf(noteDates.get(position)));
    }

    public void onBindRow(RecyclerView.ViewHolder holder, int position) {
        ((MonthRow) holder).bind((NoteDate) noteDates.get(position));
    }

    private class MonthRow extends RecyclerView.ViewHolder {
        public NoteDate noteDate;
        public TextView month;

        public MonthRow(View itemView) {
            super(itemView);

            month = (TextView) itemView.findViewById(R.id.month);

            // Set once when the holder is created, so it reports whichever noteDate was bound
            // last, or null if nothing has been bound yet.
            itemView.setOnClickListener(view -> {
                listener.onNoteDateOpen(noteDate);
            });
        }

        public void bind(NoteDate noteDate) {
            // A null entry is skipped and leaves the previous month text and noteDate in place.
            if (noteDate != null) {
                this.noteDate = noteDate;

                month.setText(getTextMonth(noteDate.month));
            }
        }
    }

    public static class TitleNoteRow extends RecyclerView.ViewHolder {
        public TextView title;

        public TitleNoteRow(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(butterknife.R.id.title);
        }
    }

    /**
     * pos is a 1-based month, so 3 maps to index 2, "March" in English or "marzo" → "Marzo" in
     * Spanish. Names come from the default locale, and the first letter is upper-cased for locales
     * that return them in lower case. Values outside 1 to 12 throw.
     */
    public String getTextMonth(int pos) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String month = dfs.getMonths()[pos - 1];
        month = month.substring(0, 1).toUpperCase() + month.substring(1);
        return month;
    }

    public interface OnNoteDateOpenListener {
        void onNoteDateOpen(NoteDate date);
    }
}
