/*
 * Callback that receives the day a MonthRow cell opens once its bounce animation ends.
 */
package profes.reports;

import profes.model.ReportDay;

public interface OnReportDayOpenListener {
    public void onReportDayOpen(ReportDay day);
}
