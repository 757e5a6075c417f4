/*
 * Declares one callback taking option views keyed by id and an option id.
 */
package profes.reports;

import android.widget.LinearLayout;

import java.util.HashMap;

public interface SubreportAdapter {
    public void SubreportView(HashMap<Long, LinearLayout> views, long optionId);
}
