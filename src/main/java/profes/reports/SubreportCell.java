/*
 * Binds one subreport of the current report into a list row: its title, a radio group built from
 * radio options and a nested list for the other options. bind must run before the nested list
 * shows anything, because it fills optionsNoRadios and optionsJustRadios from the manager's
 * subreport at that position. Each control restores its state from the manager's currentData list
 * and reports changes back through ReportsManager.updateOption, so all rows share one set of
 * answers. Text options are not typed in place: a tap opens ReportObservationActivity for a
 * result.
 */
package profes.reports;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;

import profes.model.ReportData;
import profes.model.Subreport;
import profes.model.SubreportOption;
import profes.reports.OptionsTypes.ReportObservationActivity;
import profes.reports.OptionsTypes.ToggleRadio;

public class SubreportCell extends RecyclerView.ViewHolder  {
    private static final String TAG = "SubreportCell";
    private LinearLayoutManager linearManager;
    public optionsAdapter adapter;
    public TextView title;
    public RecyclerView recyclerViewOptions;
    public RadioGroup radioGroup;
    public Activity context;
    public ArrayList<SubreportOption> optionsNoRadios,optionsJustRadios;
    public Subreport subreport;
    public ReportsManager manager;
    public ArrayList<ReportData> currentData;

    public SubreportCell(View itemView, ReportsManager manager, Activity context) {
        super(itemView);
        this.context=context;
        this.manager = manager;
        // Holds the manager's own list, so values written by updateOption show up on the next
        // bind.
        currentData = manager.getCurrentData();
        // The adapter is attached once here; bind refreshes it with notifyDataSetChanged.
        adapter = new optionsAdapter();
        title= itemView.findViewById(R.id.title_subreport);
        recyclerViewOptions = itemView.findViewById(R.id.recycler_options);
        linearManager =  new LinearLayoutManager(itemView.getContext());
        linearManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewOptions.setLayoutManager(linearManager);
        recyclerViewOptions.setHasFixedSize(true);
        recyclerViewOptions.setAdapter(adapter);
        radioGroup = itemView.findViewById(R.id.radio_group);

    }

    private void addRadios(){
        // The holder is reused across positions, so the radios of the previous subreport are
        // removed first.
        radioGroup.removeAllViews();
        for (final SubreportOption o: optionsJustRadios){
            ToggleRadio rb = new ToggleRadio(itemView.getContext());
            // The view id and tag carry the option, tying each radio to its ReportData entries.
            rb.setId(o.id);
            rb.setTag(o);
            radioGroup.setTop(20);
            rb.setText(o.name);

            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    manager.updateOption(o.id,isChecked);
                }
            });

            // Restores checked state from entries whose value is the string "true", as written by
            // the Boolean updateOption; if several entries match, the last one decides.
            if(currentData.size()>0){
                for (ReportData data: currentData){
                    if(data.option_id==o.id){
                        if(data.value.equals("true")){
                            rb.setChecked(true);
                        }else{
                            rb.setChecked(false);
                        }
                    }
                }
            }
            radioGroup.addView(rb);
        }
        // Visibility is only switched on here, when at least one radio was added.
        if(radioGroup.getChildCount()>0){
            radioGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * position indexes the subreports of the manager's current report; the options are split into
     * radios and the rest, then the radios are rebuilt and the nested list is refreshed.
     */
    public void bind(final int position) {

        Log.i(TAG,"bind");
        subreport = manager.getSubreports().get(position);
        optionsNoRadios =subreport.getNoRadios();
        optionsJustRadios = subreport.getRadios();
        title.setText(manager.getSubreports().get(position).name_subreport);
        addRadios();
        adapter.notifyDataSetChanged();
    }

    public class optionsAdapter extends RecyclerView.Adapter<optionsCell> {

        public optionsAdapter(){
            Log.i(TAG,"optionsAdapter");
        }

        @NonNull
        @Override
        public optionsCell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Log.i(TAG,"optionsAdapter on create ");

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_options_reports,parent,false);
            return new optionsCell(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final optionsCell holder, final int position) {
            final SubreportOption option = optionsNoRadios.get(position);
            // Options of type edittext show the text row and hide the checkbox row, because the
            // same recycled holder may have shown a checkbox before.
            if(option.type.equals("edittext")){
                holder.checkBoxContainer.setVisibility(View.GONE);
                holder.editTextOption.setVisibility(View.VISIBLE);
                holder.editTextName.setText(option.name);

                // A tap opens the observation screen with the current text instead of editing in
                // place.
                holder.editTextContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentObserver(position,holder.editTextContent.getText().toString(),option);
                    }
                });
                // Cleared first so a recycled row does not keep the previous option's text when no
                // entry matches.
                holder.editTextContent.setText("");
                if(currentData.size()>0){
                    for (ReportData data: currentData){
                        if(data.option_id==option.id){
                            holder.editTextContent.setText(data.value);
                        }
                    }
                }

            }

            if(option.type.equals("checkbox")){

                holder.editTextOption.setVisibility(View.GONE);
                holder.checkBoxContainer.setVisibility(View.VISIBLE);
                holder.checkBox.setTag(option);
                holder.checkBox.setText(option.name);
                // Detaches the listener from the previous bind, so resetting to unchecked does not
                // send an update for the option this row showed before.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(false);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        manager.updateOption(option.id,isChecked);
                    }
                });
                if(currentData.size()>0){
                    for (ReportData data: currentData){
                        if(data.option_id==option.id){
                            if(data.value.equals("true")){
                                holder.checkBox.setChecked(true);
                            }else{
                                holder.checkBox.setChecked(false);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Starts the observation screen with request code 1, passing the row position, the current
         * text and the option id as the extras position, observation_content and observation_id.
         */
        private void FragmentObserver(int position,String content,SubreportOption option){
            Intent observationActivity = new Intent(context, ReportObservationActivity.class);
            observationActivity.putExtra("position",position);
            observationActivity.putExtra("observation_content",content);
            observationActivity.putExtra("observation_id",option.id);
            context.startActivityForResult(observationActivity,1);
        }

        @Override
        public int getItemCount() {
            // Returns zero until the first bind fills optionsNoRadios.
            if(optionsNoRadios==null){
                return 0;
            }
            return optionsNoRadios.size();
        }

        private void setCheckBox(){

        }
        private void setEditText(){

        }
    }

    /**
     * Holds both the text row and the checkbox row of an option; onBindViewHolder shows one of
     * them and hides the other based on the option type.
     */
    public class optionsCell extends RecyclerView.ViewHolder {
        public LinearLayout editTextOption,checkBoxContainer;
        public EditText editTextContent;
        public AppCompatCheckBox checkBox;
        public TextView editTextName;

        public optionsCell(@NonNull View itemView) {
            super(itemView);
            editTextOption = itemView.findViewById(R.id.edit_text_option);
            editTextName = itemView.findViewById(R.id.edit_text_name);
            editTextContent =itemView.findViewById(R.id.edittext_report);
            checkBoxContainer = itemView.findViewById(R.id.checkbox_linear);
            checkBox =itemView.findViewById(R.id.checkboxBox);

        }
    }
}
