/*
 * Displays one month of report days as a grid inside a sticky-header section, sizing square day
 * cells from the screen width. bind sets the month label and refreshes the inner adapter, which
 * reads days from the bound month list, so bind must run before the grid lays out. Tapping a day
 * marks it seen, restyles it and plays a bounce shared by the row's cells. When the bounce ends,
 * the day is handed to the OnReportDayOpenListener.
 */
package profes.reports;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import org.zakariya.stickyheaders.SectioningAdapter;

import profes.model.ReportDay;
import profes.model.ReportsMonthList;
import profes.tools.Constants;

public class MonthRow extends SectioningAdapter.ItemViewHolder {

    private static final String TAG = "MonthRow";

    private Context context;
    private TextView month;
    private RecyclerView recyclerView;
    private DaysAdapter adapter;
    private ReportsMonthList monthList;
    private int cellSize;

    private Animation bounceAnimation;
    private OnReportDayOpenListener listener;


    public MonthRow(Context context, View itemView, int screenWidth, OnReportDayOpenListener listener) {
        super(itemView);

        this.context = context;
        // The width class shifts both the size divisor and the column count by the same step.
        // Example: 720 px gives size 0, so cells are 720 / 10 = 72 px in 6 columns. 400 px gives
        // 400 / 9 = 44 px in 5 columns, and 1080 px gives 1080 / 11 = 98 px in 7 columns.
        int size = 0;
        if (screenWidth < 480)
            size = -1;    // small
        else if (screenWidth >= 960)
            size = 1;    // large
        else
            size = 0;

        Log.i(TAG, "Layout for " + (size < 0 ? "small" : (size > 0 ? "large" : "regular")) + " screen.");

        // Integer division rounds the cell size down.
        cellSize = screenWidth / (10 + size);

        month = (TextView) itemView.findViewById(R.id.month);

        this.listener = listener;
        // One animation object serves every cell of this row, and each tap reassigns its listener.
        this.bounceAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce_3);

        recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 6 + size));
        adapter = new DaysAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void bind(ReportsMonthList monthList) {
        this.monthList = monthList;
        try {
            // monthList.month indexes Constants.MONTHS directly, with no offset applied here.
            month.setText(Constants.MONTHS[monthList.month]);
        } catch (Exception e) {
            // Unknown month index: fall back to a generic label.
            month.setText(R.string.mes);
        }
        // Redraws the day grid from the newly bound list.
        adapter.notifyDataSetChanged();
    }

    // Views

    private class DaysAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.cell_day, null);
            return new DayCell(content);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((DayCell) holder).bind(monthList.days.get(position));
        }

        @Override
        public int getItemCount() {
            return monthList.days.size();
        }
    }

    /**
     * Cell for one day. The halo view takes the clicks, and the container is forced square at
     * cellSize.
     */
    private class DayCell extends SectioningAdapter.ItemViewHolder implements View.OnClickListener, Animation.AnimationListener {

        private View halo;
        private View container;
        private TextView text;
        private ReportDay day;
        private ReportDay dayToOpen;

        public DayCell(View itemView) {
            super(itemView);
            halo = itemView.findViewById(R.id.halo);
            container = itemView.findViewById(com.soldaro.pencillib.R.id.container);
            text = (TextView) itemView.findViewById(R.id.day);

            halo.setOnClickListener(this);

            try {
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.width = cellSize;
                params.height = cellSize;
                container.setLayoutParams(params);
            } catch (Exception e) {
                // Keep the default size if the params can't be set.
            }
        }

        /**
         * Unseen days show white text on red with a yellow halo; seen days show red text on an
         * almost-white circle with no halo.
         */
        public void bind(ReportDay day) {
            this.day = day;
            text.setText(day.day + "");
            if (day.seen) {
                text.setTextColor(ContextCompat.getColor(context, R.color.red_4kidz));
                halo.setBackgroundResource(0);
                container.setBackgroundResource(R.drawable.shape_circular_almost_white);
            } else {
                text.setTextColor(ContextCompat.getColor(context, com.soldaro.pencillib.R.color.white));
                halo.setBackgroundResource(R.drawable.shape_circular_yellow);
                container.setBackgroundResource(R.drawable.shape_circular_red_2);
            }
        }

        @Override
        public void onClick(View v) {
            // Marking the day seen changes the ReportDay object itself, so the new look survives
            // rebinding. The listener is set just before the start call so the end callback
            // reaches this cell, even though the animation is shared.
            if (day != null) {
                if (!day.seen) {
                    day.seen = true;
                    bind(day);
                }
                dayToOpen = day;
                bounceAnimation.setAnimationListener(this);
                halo.startAnimation(bounceAnimation);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Opens the day captured at tap time, once the bounce has finished.
            if (dayToOpen != null) {
                listener.onReportDayOpen(dayToOpen);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


}
