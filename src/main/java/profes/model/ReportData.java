/*
 * Holds one answer row of a report for a kid: report, subreport and option ids, the user, a string
 * value, a date, and sync and validity flags. The two builder methods create blank rows with
 * default values, one per option, marked pending sync and not valid. The first builder uses every
 * option for one kid. The second filters options per kid by the report ids the database lists for
 * that kid. Neither builder reads or changes the instance it is called on.
 */
package profes.model;

import android.util.Log;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import profes.reports.ReportsManager;

public class ReportData {
    /**
     * valid and status are separate fields, so NOT_VALID and PENDING_TO_SYNC can both be 0 without
     * clashing.
     */
    public static final int IS_VALID = 1;
    public static final int NOT_VALID = 0;
    public static final int PENDING_TO_SYNC = 0;
    public static final int ALREADY_SYNCED = 1;

    public int UID;
    public int report_id;
    public int subreport_id;
    public int option_id;
    public String kid_id;
    public int user_id;
    public int status;
    public int valid;
    public String value;
    public String date;

    public ReportData() {
    }

    /**
     * Yields one row per option, in the order given. Checkbox and radio options start with the
     * text "false", and any other type starts with "". Every row gets today's date as yyyy-MM-dd
     * in the default locale. An empty option list gives an empty result.
     */
    public ArrayList<ReportData> getEmptyFullReport(ArrayList<SubreportOption> subreportOptions, String kidID, int userID) {
        Log.i("OPS", "SUBREPORT OPTIONS " + subreportOptions.size());
        ArrayList<ReportData> reports = new ArrayList<>();
        for (SubreportOption op : subreportOptions) {
            ReportData data = new ReportData();
            data.report_id = op.report;
            data.subreport_id = op.subreport;
            data.option_id = op.id;
            if (op.type.equals("checkbox") ||
                    op.type.equals("radio")) {
                data.value = String.valueOf(false);
            } else {
                data.value = "";
            }
            data.kid_id = kidID;
            data.user_id = userID;
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String startDate = formater.format(new Date());
            data.status = PENDING_TO_SYNC;
            data.valid = NOT_VALID;
            data.date = startDate;
            reports.add(data);
        }
        return reports;
    }

    /**
     * For each kid, asks the database for that kid's report ids and keeps only options whose
     * report matches one of them. Take two kids both linked only to report 1, with three options
     * of report 1 and two of report 2: the result holds six rows, three per kid. A report id
     * listed twice for one kid yields its options twice.
     */
    public ArrayList<ReportData> getEmptyFullReportMultiple(ReportsManager reportManager, ArrayList<SubreportOption> subreportOptions, ArrayList<String> kidIds, int userID) {
        Log.i("OPS", "SUBREPORT OPTIONS " + subreportOptions.size());
        ArrayList<ReportData> reports = new ArrayList<>();
        for (String kidId : kidIds) {
            ArrayList<Integer> reportIds = reportManager.db.getReportIds(String.valueOf(kidId));
            for (Integer reportId : reportIds) {
                for (SubreportOption op : subreportOptions) {
                    // reportId is unboxed here, so the test compares numbers rather than Integer
                    // objects.
                    if (op.report == reportId){
                        ReportData data = new ReportData();
                        data.report_id = op.report;
                        data.subreport_id = op.subreport;
                        data.option_id = op.id;
                        if (op.type.equals("checkbox") ||
                                op.type.equals("radio")) {
                            data.value = String.valueOf(false);
                        } else {
                            data.value = "";
                        }
                        // kid_id takes the kid from the outer loop, so each row belongs to the kid
                        // whose report ids admitted it.
                        data.kid_id = kidId;
                        data.user_id = userID;
                        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String startDate = formater.format(new Date());
                        data.status = PENDING_TO_SYNC;
                        data.valid = NOT_VALID;
                        data.date = startDate;
                        reports.add(data);
                    }
                }
            }
        }

        return reports;
    }

    @NonNull
    @Override
    public String toString() {
        return "ReportData{" +
                "report_id=" + report_id +
                ", subreport_id=" + subreport_id +
                ", option_id=" + option_id +
                ", kid_id=" + kid_id +
                ", user_id=" + user_id +
                ", status=" + status +
                ", value='" + value + '\'' +
                ", date='" + date + '\'' +
                '}';
    }
}
