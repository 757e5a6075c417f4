/*
 * Feeds a RecyclerView of relation rows, each showing a title, its count and a radio-style image,
 * and keeps the checked titles in one list that the dialog reads back. Tapping a row toggles its
 * cell, and the cell adds or removes its title in that shared list. Binding restores each row's
 * state from the list, so a recycled view shows the check of the relation it now holds. No rows
 * appear until setRelations supplies data.
 */
package profes.messages.compose;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;

import profes.database.LocalDatabase;
import profes.login.LoginAgent;
import profes.model.FilterRelation;
import profes.model.LoggedUser;

public class RelationAdapter extends RecyclerView.Adapter<RelationAdapter.RelationCell> {

    private static final String TAG = "LocationsAdapter";

    private Activity context;
    private ArrayList<FilterRelation> relations;
    private ArrayList<RelationCell> relationCells = new ArrayList<>();
    /**
     * Titles of the checked relations, kept free of duplicates by setSelected; this is the only
     * record of selection and is handed out by reference.
     */
    private ArrayList<String> relationsSelected = new ArrayList<>();

    // variables
    private boolean isChoosingLocation;

    // events
    private DismissListener dismissListener;

    private LoginAgent agent;
    private LoggedUser me;

    public RelationAdapter(Activity context, DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        this.context = context;
        agent = new LoginAgent(context);
        // The logged-in user is read once here and cached for getMe.
        me = agent.getMe();
    }

    public ArrayList<String> getRelationsSelected(){
        return relationsSelected;
    }

    public void setRelations(ArrayList<FilterRelation> locations) {
        this.relations = locations;
        notifyDataSetChanged();
    }

    public LocalDatabase getDb() {
        return agent.getDatabase();
    }

    public LoggedUser getMe() {
        return me;
    }

    @NonNull
    @Override
    public RelationAdapter.RelationCell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the cell root's layout_ attributes are not applied.
        View v = inflater.inflate(R.layout.cell_relation, null);
        RelationAdapter.RelationCell cell = new RelationAdapter.RelationCell(v);
        relationCells.add(cell);
        return cell;
    }

    @Override
    public void onBindViewHolder(@NonNull RelationAdapter.RelationCell holder, int position) {
        FilterRelation relation = relations.get(position);
        // The relation must be set before setSelected, which reads relation.title.
        holder.relation = relation;
        holder.name.setText(relation.title + " (" + relation.total + ")");
        // Because the state comes from the list, this call only rewrites the image: it neither
        // adds a new title nor drops a checked one.
        holder.setSelected(relationsSelected.contains(relation.title));
    }

    @Override
    public int getItemCount() {
        // Reports zero rows while setRelations has not yet been called.
        return relations == null ? 0 : relations.size();
    }

    public class RelationCell extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView name;
        private ImageView checkBox;
        private View background;
        private boolean isSelected;
        public FilterRelation relation;

        public RelationCell(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            checkBox = (ImageView) v.findViewById(R.id.checkBox);
            background = v.findViewById(R.id.contentCell);
            background.setOnClickListener(this);


        }

        /**
         * Updates both the shared title list and the image, so the two cannot drift apart; the
         * contains check prevents a title being added twice.
         */
        public void setSelected(boolean selected) {
            isSelected = selected;
            if (isSelected) {
                if (!relationsSelected.contains(relation.title)) relationsSelected.add(relation.title);
            } else {
                relationsSelected.remove(relation.title);
            }
            checkBox.setImageResource(isSelected ? R.drawable.radio_on :R.drawable.radio_off);
        }

        @Override
        public void onClick(View v) {
            // Each tap flips the current state, so two taps leave the row unchecked again.
            setSelected(!isSelected);
        }
    }

    /**
     * Receives the checked relation titles when the user confirms the selection.
     */
    public interface DismissListener {
        void onDismissRelationSelector(ArrayList<String> relationsSelected);
    }
}
