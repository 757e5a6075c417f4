/*
 * Binds one report entry into a row with up to three parts: the chosen radio option with its icon,
 * a nested list of checkbox options, and an HTML summary of the filled text fields. A part is
 * hidden when the entry has no data for it. The nested CheckboxesAdapter reads the row's current
 * SubReport2 each time it binds, so bind must store the entry before the nested list is redrawn.
 */
package profes.directory;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pekiz.gsk.pekizprofes.R;

import org.zakariya.stickyheaders.SectioningAdapter;

import profes.model.SubReport2;
import profes.model.SubReportOption2;

public class SubReportRow extends SectioningAdapter.ItemViewHolder {

   private Context context;
   /**
    * The nested checkbox adapter reads its options from this entry, so it must be set before that
    * list refreshes.
    */
   private SubReport2 subReport;

   private View iconWrapper;
   private View checkboxesWrapper;
   private View descriptionWrapper;

   private TextView title;

   private TextView iconTitle;
   private SimpleDraweeView iconImage;

   private TextView description;

   private RecyclerView checkboxes;
   private CheckboxesAdapter adapter;

   public SubReportRow(Context context, View itemView) {
      super(itemView);
      this.context = context;

      iconWrapper = itemView.findViewById(R.id.iconWrapper);
      checkboxesWrapper = itemView.findViewById(R.id.checkboxesWrapper);
      descriptionWrapper = itemView.findViewById(R.id.descriptionWrapper);

      title = (TextView) itemView.findViewById(butterknife.R.id.title);
      iconTitle = (TextView) itemView.findViewById(R.id.iconTitle);
      description = (TextView) itemView.findViewById(R.id.description);
      iconImage = (SimpleDraweeView) itemView.findViewById(R.id.iconImage);

      checkboxes = (RecyclerView) itemView.findViewById(R.id.checkboxes);
      LinearLayoutManager llm = new LinearLayoutManager(context);
      llm.setOrientation(LinearLayoutManager.VERTICAL);
      checkboxes.setLayoutManager(llm);
      adapter = new CheckboxesAdapter();
      checkboxes.setAdapter(adapter);

   }

   public void bind(SubReport2 sub) {
      subReport = sub;
      title.setText(sub.name);

      // A selected option shows its name in red and its icon, parsed from the option's icon
      // string. With none selected, the row shows gray no-response text and the empty icon.
      if (sub.hasRadioOptions()) {
         iconWrapper.setVisibility(View.VISIBLE);
         SubReportOption2 option = sub.getRadioOptionSelected();
         if (option != null) {
            iconTitle.setText(option.name);
            iconTitle.setTextColor(ContextCompat.getColor(context, R.color.red_4kidz));
            iconImage.setImageURI(Uri.parse(option.getIcon()));
         } else {
            iconTitle.setText(R.string.report_option_no_response);
            iconTitle.setTextColor(ContextCompat.getColor(context, R.color.font_gray_light));
            iconImage.setImageResource(R.drawable.report_option_empty);
         }
      } else iconWrapper.setVisibility(View.GONE);

      if  (sub.checkboxes != null) {
         checkboxesWrapper.setVisibility(View.VISIBLE);
         // The nested list is redrawn from the entry just stored in subReport.
         adapter.notifyDataSetChanged();
      } else checkboxesWrapper.setVisibility(View.GONE);

      if (sub.edittexts != null) {
         String sb = ""; boolean match = false;
         for (SubReportOption2 option : sub.edittexts) {
            // Values that are null, empty or exactly one space are skipped. For example, Food =
            // "All" and Nap = " " give "<b>Food:</b> All<br/>", so only Food appears, with a bold
            // label.
            if (option.valueString != null && option.valueString.length() > 0
                  && !option.valueString.equals(" ")){
               match = true;
               sb += "<b>"+option.name+":</b> "+option.valueString+"<br/>";
            }
         }
         // If no field had a value, the description area is hidden rather than left blank.
         if (match) {
            Spanned spanned = Html.fromHtml(sb);
            description.setText(spanned);
            descriptionWrapper.setVisibility(View.VISIBLE);
         } else descriptionWrapper.setVisibility(View.GONE);
      } else descriptionWrapper.setVisibility(View.GONE);

   }

   private class CheckboxesAdapter extends RecyclerView.Adapter<CheckRow> {

      @Override
      public CheckRow onCreateViewHolder(ViewGroup parent, int viewType) {
         View rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_report_checkbox, null);
         return new CheckRow(rowView);
      }

      @Override
      public void onBindViewHolder(CheckRow holder, int position) {
         try {
            SubReportOption2 option = subReport.checkboxes.get(position);
            holder.bind(option);
         } catch (Exception e) {}
      }

      @Override
      public int getItemCount() {
         try {
            // If the entry or its checkbox list is null, the exception is caught and the list
            // counts zero rows.
            return subReport.checkboxes.size();
         } catch (Exception e) {}
         return 0;
      }
   }

   private class CheckRow extends SectioningAdapter.ItemViewHolder {

      public ImageView check;
      public TextView text;

      public CheckRow(View itemView) {
         super(itemView);
         check = (ImageView) itemView.findViewById(R.id.check);
         text = (TextView) itemView.findViewById(butterknife.R.id.text);
      }

      /**
       * A null option leaves the row's previous content in place, and a null name shows "-". The
       * valueBoolean flag picks both the tick image and red or gray text.
       */
      public void bind(SubReportOption2 option) {
         if (option != null) {
            text.setText(option.name == null ? "-" : option.name);
            check.setImageResource(option.valueBoolean ? R.drawable.report_check_on : R.drawable.report_check_off);
            text.setTextColor(ContextCompat.getColor(context, option.valueBoolean ? R.color.red_4kidz : R.color.font_gray_light));
         }
      }

   }

}
