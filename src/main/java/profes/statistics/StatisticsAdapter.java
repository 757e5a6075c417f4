/*
 * Lays out read statistics as a sticky-header list over a StatisticsHelper. Adapter section 0 is a
 * summary header with no rows, and every later section maps to the helper's section one lower,
 * with one row per kid. Headers and rows are rebuilt from the helper on each bind, so the adapter
 * keeps no copy of the data. Each KidRow remembers its helper section and row so a tap can report
 * them to the listener. openDocument switches every status text between read and opened wording.
 */
package profes.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import org.zakariya.stickyheaders.SectioningAdapter;

import profes.model.KGroup;
import profes.model.KidWithParents;
import profes.model.ParentReader;
import profes.util.OnItemSelectedListener;

/**
 * Who received a message, event or document, and who has read (or opened) it: a first section
 * with the header text (e.g. "Total destinatarios: 25"), then one section per group with one row
 * per kid listing its parents, each marked read or not. Data comes from the StatisticsHelper's
 * current filter; call notifyAllSectionsDataSetChanged after filtering. The listener gets the
 * helper's section and row of a tapped kid.
 */
public class StatisticsAdapter extends SectioningAdapter {

    /**
     * The number of adapter sections placed before the helper's. Every index passed to the helper
     * is shifted by it, so adapter section 3 is helper section 2.
     */
    private static final int SUMMARY_SECTIONS = 1;

    private final StatisticsHelper helper;
    private final Activity context;
    private final String header;
    private final boolean openDocument;
    private final OnItemSelectedListener listener;

    public StatisticsAdapter(StatisticsHelper helper, Activity context, String header, boolean openDocument, OnItemSelectedListener listener) {
        this.helper = helper;
        this.context = context;
        this.header = header;
        this.openDocument = openDocument;
        this.listener = listener;
    }

    @Override
    public int getNumberOfSections() {
        return SUMMARY_SECTIONS + helper.countSections();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section has a header, including the summary, which consists of nothing but its
        // header.
        return true;
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // The summary section has no rows; the others ask the helper with the shifted index.
        if (sectionIndex < SUMMARY_SECTIONS) return 0;
        return helper.countItemsInSection(sectionIndex - SUMMARY_SECTIONS);
    }

    @Override
    public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        // One header layout serves both the summary and the group headers.
        View row = LayoutInflater.from(context).inflate(R.layout.cell_color_header, parent, false);
        return new GroupRow(row);
    }

    @Override
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        View row = LayoutInflater.from(context).inflate(R.layout.cell_select_contact_kid, parent, false);
        return new KidRow(row);
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
        GroupRow row = (GroupRow) viewHolder;
        // findViewById gives null when the layout has no contentLayout, hence the check.
        if (row.contentLayout != null) row.contentLayout.setVisibility(View.VISIBLE);
        if (sectionIndex < SUMMARY_SECTIONS) {
            // Joins the given header with the reader count, e.g. "Total destinatarios: 25 · Lo
            // leyeron: 7". The count is recomputed by a full pass over all rows each time this
            // header is bound.
            row.title.setText(header + " · " + (openDocument ? "Lo abrieron: " : "Lo leyeron: ") + countReaders());
            row.title.setTextColor(context.getResources().getColor(R.color.gray_soft_text));
            return;
        }
        KGroup group = helper.groupForSection(sectionIndex - SUMMARY_SECTIONS);
        row.title.setText(group.name);
        // A group color of 0 means none, so the title falls back to the layout's own colors. The
        // reset is needed because a recycled header keeps the previous group's color.
        if (group.color != 0) row.title.setTextColor(group.color);
        else row.title.setTextColor(row.defaultTitleColors);
    }

    /** Distinct parents shown that have read (opened). */
    private int countReaders() {
        // Keyed by parent.user, so a parent who read through two siblings counts once. Readers
        // with no parent are not counted.
        java.util.HashSet<Integer> readers = new java.util.HashSet<>();
        for (int s = 0; s < helper.countSections(); s++) {
            for (int r = 0; r < helper.countItemsInSection(s); r++) {
                for (ParentReader reader : helper.kidAt(s, r).parents) {
                    if (reader.hasRead && reader.parent != null) readers.add(reader.parent.user);
                }
            }
        }
        return readers.size();
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
        KidRow row = (KidRow) viewHolder;
        int section = sectionIndex - SUMMARY_SECTIONS;
        KidWithParents kid = helper.kidAt(section, itemIndex);
        // Stored in helper coordinates for the click handler and refreshed on every bind, since
        // rows are recycled.
        row.section = section;
        row.row = itemIndex;

        // a staff reader's placeholder kid carries only a photo: no kid name to show
        row.name.setVisibility(kid.kid.name != null ? View.VISIBLE : View.GONE);
        row.name.setText(kid.kid.getFullName());
        // If load throws, for example on an empty photo path, any pending request for this
        // recycled image is cancelled so it cannot fill it later, and the blank image is set.
        try {
            Picasso.with(context).load(kid.kid.getPhoto())
                    .placeholder(R.drawable.blank).error(R.drawable.blank).into(row.image);
        } catch (Exception e) {
            Picasso.with(context).cancelRequest(row.image);
            row.image.setImageResource(R.drawable.blank);
        }
        // Blue when at least one parent has read, white otherwise. It is set on every bind so
        // recycled rows don't keep the old color.
        row.line.setBackgroundColor(context.getResources().getColor(
                kid.anyParentHasRead() ? R.color.blue_soft : com.soldaro.pencillib.R.color.white));

        // A recycled row still holds the previous kid's parent views.
        row.parents.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (ParentReader reader : kid.parents) {
            View parentView = inflater.inflate(R.layout.cell_select_contact_parent, row.parents, false);
            TextView name = parentView.findViewById(R.id.name);
            TextView relation = parentView.findViewById(R.id.relation);
            ImageView check = parentView.findViewById(R.id.checkBox);
            // A reader with no parent shows as "Desconocido" and has no relation.
            name.setText(reader.parent != null ? reader.parent.getFullName() : "Desconocido");
            String status = reader.hasRead
                    ? (openDocument ? "Lo abrió" : "Leído")
                    : (openDocument ? "No lo ha abierto" : "No leído");
            String rel = reader.parent != null && reader.parent.relation != null ? reader.parent.relation : "";
            // With a relation the line reads e.g. "Madre · No leído"; without one, only the status
            // shows.
            relation.setText(rel.isEmpty() ? status : rel + " · " + status);
            check.setImageResource(reader.hasRead ? R.drawable.radio_on : R.drawable.radio_off);
            row.parents.addView(parentView);
        }
    }

    public class GroupRow extends SectioningAdapter.HeaderViewHolder {
        public TextView title;
        public View contentLayout;
        /**
         * Captured from the layout before any group color is applied, so it holds the layout's
         * original colors.
         */
        private final ColorStateList defaultTitleColors;

        public GroupRow(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            defaultTitleColors = title.getTextColors();
            contentLayout = v.findViewById(R.id.contentLayout);
        }
    }

    public class KidRow extends SectioningAdapter.ItemViewHolder implements View.OnClickListener {
        public CircularImageView image;
        public TextView name;
        public LinearLayout line;
        public LinearLayout parents;
        /**
         * Helper section and row of the bound kid, set in onBindItemViewHolder.
         */
        public int section;
        public int row;

        public KidRow(View v) {
            super(v);
            image = v.findViewById(R.id.onePicture);
            name = v.findViewById(R.id.name);
            line = v.findViewById(R.id.line);
            parents = v.findViewById(R.id.rcv_parents);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With a null listener a tap does nothing.
            if (listener != null) listener.onItemSelected(section, row);
        }
    }
}
