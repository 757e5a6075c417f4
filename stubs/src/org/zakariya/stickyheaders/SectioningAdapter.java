// Stand-in for org.zakariya.stickyheaders:stickyheaders SectioningAdapter (not served by the
// registry): a RecyclerView.Adapter over sections. Each section is an optional header row followed
// by its item rows; adapter positions are mapped to (section, item) from the overridables below,
// read live from the subclass, and the matching create/bind callbacks are called.
package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    /** Base type of the rows this adapter shows. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Row of a section's header. */
    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Row of an item inside a section. */
    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    // A view type is the user type shifted left by one, with the low bit telling header (0) from
    // item (1).
    private static final int KIND_HEADER = 0;
    private static final int KIND_ITEM = 1;

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int sectionIndex);

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public int getSectionHeaderUserType(int sectionIndex) {
        return 0;
    }

    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        return 0;
    }

    /** Must be overridden when any section has a header. */
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        throw new IllegalStateException(getClass().getName()
                + " has section headers but does not override onCreateHeaderViewHolder");
    }

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType);

    /** Headers show no data unless a subclass binds them. */
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
    }

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType);

    /** Call after the sections or their items changed: every row is read and bound again. */
    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int sections = getNumberOfSections();
        for (int s = 0; s < sections; s++) {
            count += rowsInSection(s);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        if (place[1] < 0) {
            return (getSectionHeaderUserType(place[0]) << 1) | KIND_HEADER;
        }
        return (getSectionItemUserType(place[0], place[1]) << 1) | KIND_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int userType = viewType >> 1;
        if ((viewType & 1) == KIND_HEADER) {
            return onCreateHeaderViewHolder(parent, userType);
        }
        return onCreateItemViewHolder(parent, userType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int[] place = locate(position);
        int section = place[0];
        if (place[1] < 0) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, section, getSectionHeaderUserType(section));
        } else {
            onBindItemViewHolder((ItemViewHolder) holder, section, place[1],
                    getSectionItemUserType(section, place[1]));
        }
    }

    private int rowsInSection(int section) {
        return (doesSectionHaveHeader(section) ? 1 : 0) + getNumberOfItemsInSection(section);
    }

    /** Adapter position of a section's first row (its header when it has one). */
    int firstPositionOfSection(int section) {
        int first = 0;
        for (int s = 0; s < section; s++) {
            first += rowsInSection(s);
        }
        return first;
    }

    /**
     * The section of an adapter position and the item index inside it (-1 for the header row).
     */
    int[] locate(int position) {
        if (position < 0) {
            throw new IndexOutOfBoundsException("position " + position);
        }
        int first = 0;
        int sections = getNumberOfSections();
        for (int s = 0; s < sections; s++) {
            boolean header = doesSectionHaveHeader(s);
            int rows = (header ? 1 : 0) + getNumberOfItemsInSection(s);
            if (position < first + rows) {
                int offset = position - first;
                if (header) {
                    return new int[]{s, offset - 1};
                }
                return new int[]{s, offset};
            }
            first += rows;
        }
        throw new IndexOutOfBoundsException("position " + position + " past the last row (" + first + ")");
    }
}
