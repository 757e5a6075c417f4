/*
 * Loads report definitions for one or more kids and keeps the in-memory answers being edited for
 * them. The constructor picks which report ids to load from the user's role and the stored
 * afternoon flag. It parses each stored report JSON with Gson, then either builds blank entries or
 * loads the kid's existing entries. Views read getSubreports and getCurrentData and push edits
 * through updateOption, which changes the shared currentData list; submitReport then writes that
 * list to the local database kid by kid.
 */
package profes.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import profes.database.LocalDatabase;
import profes.model.Report;
import profes.model.ReportData;
import profes.model.Subreport;
import profes.model.SubreportOption;

public class ReportsManager {
    private static final String TAG = "ReportsManager";
    private Gson reportGson;
    public LocalDatabase db;
    private String reportsDb;
    private ArrayList<Report> reports;
    /**
     * Index into reports used by getSubreports; it starts at 0 and changes through
     * setCurrentReportPosition or by direct assignment, since the field is public.
     */
    public int currentReportPosition;
    /**
     * Answers being edited, one ReportData per option and kid; getCurrentData returns this same
     * list, so view holders read it and the update methods write to it.
     */
    private ArrayList<ReportData> currentData;
    private ReportData reportData;
    /**
     * isEdit is true when existing entries were found for a single kid; isSynced is true when any
     * of them has status 1.
     */
    public Boolean isEdit,isSynced;
    public Boolean hasChanges,isMultireport;
    private Activity context;
    private ArrayList<String> kidIdsArray;
    private Boolean afternoonMode;
    public ReportsManager(Activity context,Boolean isMultireport,ArrayList<String> kidIds){
        reportGson= new Gson();
        reports= new ArrayList<>();
        currentReportPosition = 0;
        isEdit = isSynced = hasChanges =this.isMultireport= false;
        kidIdsArray = new ArrayList<>();
        db = new LocalDatabase(context);
        this.context=context;
        SharedPreferences preferences = context.getSharedPreferences("userprefs", Context.MODE_PRIVATE);
        // Lee el valor, con valor por defecto si no existe
        afternoonMode = preferences.getBoolean("afternoon_mode", false);
        this.isMultireport=isMultireport;
        reportData = new ReportData();
        currentData = new ArrayList<>();
        ArrayList<Integer> ids=new ArrayList<>();

        // Role 10 or afternoon mode uses the afternoon id query, role 11 uses the single-argument
        // query, and any other role uses the query with false.
        if(db.getMe().role==10 || afternoonMode){

            // A single report needs kidIds to hold at least one id, because only the first one is
            // read.
            if(!isMultireport){
                ids=db.getReportIds(String.valueOf(kidIds.get(0)),true);
                Log.i(TAG,"IDS REPORTS AFTERNOON"+ids);
            }else{
                // Merges the ids of every kid without duplicates, keeping first-seen order; for
                // example, kids yielding [3,5] and [5,7] give [3,5,7].
                for (String o:kidIds){
                    ArrayList<Integer> fetchedIds=new ArrayList<>();
                    fetchedIds=db.getReportIds(o,true);
                    for (Integer i:fetchedIds){
                        if(!ids.contains(i)){
                            ids.add(i);
                        }
                    }
                }
                Log.i(TAG,"IDS REPORTS AFTERNOON MULTIPLE"+ids);
            }

        }else if(db.getMe().role==11){

            if(!isMultireport){
                ids=db.getReportIds(String.valueOf(kidIds.get(0)));
                Log.i(TAG,"IDS REPORTS NORMAL"+ids);
            }else{
                for (String o:kidIds){
                    ArrayList<Integer> fetchedIds=new ArrayList<>();
                    fetchedIds=db.getReportIds(String.valueOf(o));
                    for (Integer i:fetchedIds){
                        if(!ids.contains(i)){
                            ids.add(i);
                        }
                    }
                }
                Log.i(TAG,"IDS REPORTS NORMAL MULTIPLE"+ids);
            }

        }else{
            if(!isMultireport){
                ids=db.getReportIds(kidIds.get(0),false);
                Log.i(TAG,"IDS REPORTS NORMAL"+ids);
            }else{
                for (String o:kidIds){
                    ArrayList<Integer> fetchedIds=new ArrayList<>();
                    fetchedIds=db.getReportIds(o,false);
                    for (Integer i:fetchedIds){
                        if(!ids.contains(i)){
                            ids.add(i);
                        }
                    }
                }
                Log.i(TAG,"IDS REPORTS NORMAL MULTIPLE"+ids);
            }

        }

        // Each id's stored JSON is parsed into a Report, and reports keeps the order of ids.
        if(ids!=null){
            for (Integer i : ids) {
                reportsDb = db.getReport(i);
                Log.i(TAG,reportsDb);
                reports.add(reportGson.fromJson(reportsDb, Report.class));
            }
        }

        // Multiple kids always start from blank entries built from every option of the loaded
        // reports; a single kid reuses its stored entries when there are any.
        if(isMultireport){
            currentData = reportData.getEmptyFullReportMultiple(this,getOptions(),kidIds,db.getMe().id);
        }else{
            currentData =checkTodayReportofKids(kidIds.get(0),afternoonMode);
            if(currentData.isEmpty()){
                Log.i(TAG,"EL CURRENT DATA ESTABA VACIO");
                isEdit = false;
                currentData = reportData.getEmptyFullReport(getOptions(),kidIds.get(0),db.getMe().id);
            }else{
                isEdit = true;
                // A single entry with status 1 is enough to mark the report as synced.
                for (ReportData rd: currentData){
                    if(rd.status==1){
                        isSynced = true;
                    }
                }
            }
        }
        kidIdsArray=kidIds;
        Log.i(TAG,"reports normal size "+reports.size());
    }

    public ArrayList<Report> getReports(){
        return reports;
    }

    /**
     * Returns null when the lookup throws, for example when reports is empty or
     * currentReportPosition is out of range.
     */
    public ArrayList<Subreport> getSubreports(){
        try {
            return reports.get(currentReportPosition).subreports;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Flattens the options of every subreport of every loaded report in order, skipping null
     * reports and null subreport lists; two reports with 2 and 3 options give a list of 5.
     */
    public ArrayList<SubreportOption> getOptions (){
        ArrayList<SubreportOption> options = new ArrayList<>();
        for (Report rp:reports) {
            if(rp!=null) {
                if(rp.subreports!=null) {
                    for (Subreport sb : rp.subreports) {
                        for (SubreportOption so : sb.options) {
                            options.add(so);
                        }
                    }
                }
            }
        }
        return options;
    }

    /**
     * Sets hasChanges as soon as there is any data, even when no entry matches optionId. Each
     * matching entry takes the value, and valid is set to 1 on it and on every entry sharing its
     * subreport_id.
     */
    public void updateOption(int optionId,String value){
        if(currentData.size()>0){
            hasChanges =true;
            for (ReportData data: currentData){
                if(data.option_id==optionId){
                    data.value = value;
                    data.valid=1;

                    for (ReportData data1: currentData){
                        if(data.subreport_id==data1.subreport_id){
                            data1.valid=1;
                        }
                    }

                }
            }
        }
    }

    /**
     * Works like the String overload but stores the Boolean as the text "true" or "false", which
     * is the form the views compare against when restoring checked state.
     */
    public void updateOption(int optionId,Boolean value){
        if(currentData.size()>0){
            hasChanges =true;
            for (ReportData data: currentData){
                if(data.option_id==optionId){
                    data.value = value.toString();
                    data.valid=1;

                    for (ReportData data1: currentData){
                        if(data.subreport_id==data1.subreport_id){
                            data1.valid=1;
                        }
                    }
                }
            }
        }
    }

    public ArrayList<ReportData> getCurrentData(){
        return currentData;
    }

    public void setCurrentReportPosition(int position) {
        currentReportPosition = position;
    }

    /**
     * For each kid id, a kid with no stored entries gets its currentData entries inserted, while a
     * kid with stored entries has each of its entries deleted and then reinserted.
     */
    public Boolean submitReport(){
            ArrayList<ReportData> currentdata_temp = new ArrayList<>();
            int index =0;
            Boolean alreadyInserted=false;
            for (String o:kidIdsArray) {

                currentdata_temp = checkTodayReportofKids(o,afternoonMode);

                if(currentdata_temp.isEmpty()){
                    Log.i(TAG,"EL CURRENT DATA ESTABA VACIO");
                    for (ReportData report: currentData) {
                        if(report.kid_id.equals(o)){
                            Log.i(TAG,"El report --> "+report.report_id+ " Fue insertado en el niño --> "+report.kid_id);
                            db.insert(report);
                        }
                        // index counts entries across every kid without being reset, so
                        // alreadyInserted turns true once the first kid's pass has walked all of
                        // currentData; with no kid ids or an empty currentData the method returns
                        // false.
                        index++;
                        if (index == currentData.size()) {
                            alreadyInserted = true;
                        }
                    }
                }else{
                    Log.i(TAG,"EL CURRENT DATA NO ESTABA VACIO asi que update al niño ---> "+o);
                    for (ReportData report: currentData) {
                        // status is set to 0 on every entry of currentData, including other kids'
                        // entries, before the kid match is checked.
                        report.status=0;
                        if(report.kid_id.equals(o)){
                            db.deletemultireport(report);
                            Log.i(TAG,"El report --> "+report.report_id+ " Fue insertado en el niño --> "+report.kid_id);
                            db.insert(report);
                        }
                        index++;
                        if (index == currentData.size()) {
                            alreadyInserted = true;
                        }
                    }
                }
                }


        if (alreadyInserted){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Reads the stored entries for kid id and the current user, using the afternoon query when
     * afternoon is true; the database list is returned as is, and an empty list means nothing is
     * stored.
     */
    public ArrayList<ReportData> checkTodayReportofKids(final String id,boolean afternoon){
        ArrayList<ReportData> selectedList = new ArrayList<>();

            if(afternoon){
                final ArrayList<ReportData> datareport= db.getReportDataOfKidafternoon(db.getMe().id,id);
                selectedList= datareport;
            }else{
                final ArrayList<ReportData> datareport= db.getReportDataOfKid(db.getMe().id,id);
                selectedList= datareport;
            }
        return selectedList;
    }
}
