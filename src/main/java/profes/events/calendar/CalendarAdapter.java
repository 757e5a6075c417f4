/*
 * Feeds a sticky-header sectioned RecyclerView from EventsAgent.days: each day is a section with
 * one date header and one row per event. Every count and bind reads the agent's list at call time,
 * so whoever changes it must call notifyAllSectionsDataSetChanged. Headers style the first section
 * differently from the rest. Rows are styled by whether their day is today, seen state, type and
 * response. Taps on a row are reported back to the listener as the (section, row) pair saved when
 * the row was bound.
 */
package profes.events.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pekiz.gsk.pekizprofes.R;

import org.zakariya.stickyheaders.SectioningAdapter;

import profes.events.EventsAgent;
import profes.model.Event;
import profes.util.OnItemSelectedListener;

public class CalendarAdapter extends SectioningAdapter {

    private EventsAgent manager;
    private Activity context;
    private OnItemSelectedListener listener;

    public CalendarAdapter(EventsAgent manager, Activity context, OnItemSelectedListener listener) {
        this.manager = manager;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getNumberOfSections() {
        // One section per day entry; an empty days list gives an empty list.
        return manager.days.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        return true;
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // With days present, sectionIndex must be within the list. The empty check only covers the
        // zero-day case.
        if(!manager.days.isEmpty())
            return manager.days.get(sectionIndex).events.size();
        else
            return 0;
    }

    @Override
    public int getSectionHeaderUserType(int sectionIndex) {
        // The section index is used as the header type. onCreateHeaderViewHolder ignores the type
        // and always inflates the same layout.
        return sectionIndex;
    }

    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        // The item index is used as the item type. Like the header type, it does not change which
        // layout is inflated.
        return itemIndex;
    }

    @Override
    public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.cell_calendar_date, null);
        return new DateRow(row);
    }

    @Override
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.cell_calendar_event, null);
        return new EventRow(row);
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
        DateRow dateRow = (DateRow) viewHolder;

        dateRow.fullDate.setText(manager.days.get(sectionIndex).name);

        // Section 0 gets the top separator and the highlighted indicator, and later sections get
        // the plain ones. Both branches set all three views so a recycled header never keeps the
        // other styling.
        if(sectionIndex == 0){
            dateRow.separatorFirst.setVisibility(View.VISIBLE);
            dateRow.separator.setVisibility(View.GONE);
            dateRow.indicator.setBackgroundResource(R.drawable.shape_circular_events);
        }
        else {
            dateRow.separatorFirst.setVisibility(View.GONE);
            dateRow.separator.setVisibility(View.VISIBLE);
            dateRow.indicator.setBackgroundResource(R.drawable.shape_circular_events_unselect);
        }
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
        EventRow eventRow = (EventRow) viewHolder;
        Event event = manager.days.get(sectionIndex).events.get(itemIndex);
        // The event's colour is the default left-block background. The today branch below replaces
        // it.
        eventRow.dateLeft.setBackground(event.getColor());
        // Positions are stored on the holder so onClick can report which event was tapped.
        eventRow.section = sectionIndex;
        eventRow.row = itemIndex;

        // The unseen dot shows only while seen is 0; CalendarActivity sets it to 1 on tap.
        eventRow.seenIndicator.setVisibility(event.seen==0? View.VISIBLE : View.GONE);

        eventRow.eventName.setText(event.title);
        // The day-of-month number goes in dateOfTheEvent, and the startTime view shows the month
        // name.
        eventRow.dateOfTheEvent.setText(""+event.start.getDayOfTheMonth());
        eventRow.startTime.setText(event.start.getMonthName());

        // A day counts as today when its section name is exactly "Hoy". The else branch restores
        // the defaults captured in the constructor so a recycled row loses today's styling.
        if (manager.days.get(sectionIndex).name.equals("Hoy")) {
            eventRow.eventName.setTextColor(context.getResources().getColor(com.soldaro.pencillib.R.color.white));
            eventRow.dateLeft.setBackground(context.getResources().getDrawable(R.drawable.drawable_today_left));
            eventRow.linearBox.setBackground(context.getResources().getDrawable(R.drawable.drawable_today));
        } else {
            eventRow.eventName.setTextColor(eventRow.defaultNameColors);
            eventRow.linearBox.setBackground(eventRow.defaultBoxBackground);
        }

        // Events of type 0 have no status pill. Every other type shows one.
        eventRow.statusBox.setVisibility(event.type == 0? View.GONE : View.VISIBLE);

        // Response 3 shows the attend pill and 1 the not-attend pill. Any other value, such as 0
        // or 2, shows the neutral no-response pill.
        if (event.response == 3) {
            eventRow.statusText.setText(R.string.i_will_attend);
            eventRow.statusText.setTextColor(context.getResources().getColor(com.soldaro.pencillib.R.color.white));
            eventRow.statusBox.setBackground(context.getResources().getDrawable(R.drawable.drawable_pill));
        } else if (event.response == 1) {
            eventRow.statusText.setText(R.string.i_will_not_attend);
            eventRow.statusText.setTextColor(context.getResources().getColor(com.soldaro.pencillib.R.color.white));
            eventRow.statusBox.setBackground(context.getResources().getDrawable(R.drawable.drawable_pill_red));
        } else {
            eventRow.statusText.setText(R.string.no_response);
            eventRow.statusBox.setBackground(context.getResources().getDrawable(R.drawable.drawable_pill_off));
            eventRow.statusText.setTextColor(context.getResources().getColor(R.color.gray_soft_text));
        }
    }

    public long getItemId(int position){
        // The adapter position itself is used as the id.
        return position;
    }

    /**
     * Item holder that keeps the section and row it was last bound to, plus the untouched text
     * colours and box background read from the freshly inflated layout.
     */
    public class EventRow extends SectioningAdapter.ItemViewHolder  implements View.OnClickListener{
        public TextView eventName;
        public RelativeLayout dateLeft;
        public TextView dateOfTheEvent;
        public TextView startTime;
        public LinearLayout linearBox;
        public RelativeLayout statusBox;
        public TextView statusText;
        public View separator;
        public int section;
        public int row;
        public View seenIndicator;
        public ColorStateList defaultNameColors;
        public Drawable defaultBoxBackground;

        public EventRow(View v) {
            super(v);
            separator = v.findViewById(R.id.separator);

            seenIndicator = (View)v.findViewById(R.id.seenIndicator);

            eventName = (TextView)v.findViewById(R.id.eventName);
            dateOfTheEvent = (TextView)v.findViewById(R.id.dateOfTheEvent);
            startTime = (TextView)v.findViewById(R.id.startTime);
            dateLeft = (RelativeLayout)v.findViewById(R.id.dateLeft);
            linearBox = (LinearLayout)v.findViewById(R.id.linearBox);
            statusBox = (RelativeLayout)v.findViewById(R.id.statusBox);
            statusText = (TextView)v.findViewById(R.id.statusEvent);
            // Captured before any binding changes them, so non-today rows can be restored to the
            // layout's own look.
            defaultNameColors = eventName.getTextColors();
            defaultBoxBackground = linearBox.getBackground();
            v.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // With no listener, taps are ignored.
            if (listener != null)
                listener.onItemSelected(section, row);
        }
    }

    /**
     * Header holder for a day: its date label, two alternative separators and the circular
     * indicator.
     */
    public class DateRow extends SectioningAdapter.HeaderViewHolder {
        public TextView fullDate;
        public View separator;
        public View separatorFirst;
        public View indicator;

        public DateRow(View v) {
            super(v);
            fullDate = (TextView)v.findViewById(R.id.fullDate);
            separator = v.findViewById(R.id.separator);
            separatorFirst = v.findViewById(R.id.separatorFirst);
            indicator = v.findViewById(R.id.indicator);
        }
    }
}
