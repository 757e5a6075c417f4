/*
 * Activity shown as a two-choice dialog: the caller passes string resource ids in the extras
 * "title", "description", "firstOption" and "secondOption", and gets back RESULT_OK with the extra
 * OPTION set to SELECTED_1, SELECTED_2 or SELECTED_CLOSE. onCreate fills the views from those ids,
 * hiding title or description when its id is absent. It then decorates the buttons by comparing
 * their resolved text with fixed strings, so icons depend on the language of those resources.
 */
package profes.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pekiz.gsk.pekizprofes.R;

public class SelectionDialog extends Activity implements View.OnClickListener {

    /**
     * Values returned under OPTION; callers compare the result extra against these.
     */
    public static final String SELECTED_1 = "first";
    public static final String SELECTED_2 = "second";
    public static final String SELECTED_CLOSE = "close";
    public static final String OPTION = "option";

    public Activity c;
    public Dialog d;
    public Button first, second;
    public int title_text, description_text, first_btn_text, second_btn_text;
    public TextView title_main, description;
    public ImageView closeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selection_dialog);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, com.soldaro.pencillib.R.color.white));
        }

        // Missing extras read as 0, which hides the title and description below.
        title_text = getIntent().getIntExtra("title", 0);
        description_text = getIntent().getIntExtra("description", 0);
        first_btn_text = getIntent().getIntExtra("firstOption", 0);
        second_btn_text = getIntent().getIntExtra("secondOption", 0);

        first = findViewById(R.id.first_option);
        second = findViewById(R.id.second_option);
        title_main = findViewById(R.id.main_title);
        description = findViewById(R.id.description_text);
        closeBtn = findViewById(R.id.closeModal);
        first.setOnClickListener(this);
        second.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        if (title_text != 0) {
            title_main.setText(title_text);
        } else {
            title_main.setVisibility(View.GONE);
        }

        if (description_text != 0) {
            description.setText(description_text);
        } else {
            description.setVisibility(View.GONE);
        }

        first.setText(first_btn_text);
        second.setText(second_btn_text);

        // A first option reading the app's delete string gets a distinct background.
        if(first.getText().toString().equals(getString(R.string.delete))){
           first.setBackgroundResource(R.drawable.button_menu_reports);
        }

        // Matches the displayed text, so only these literal labels get a top icon; other labels
        // keep the layout's default.
        switch (first.getText().toString()){
            case "Fotos":
                Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.photos_icon);
                first.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                break;
            case "Subir Fotos":
                Drawable drawableOptionFirst = getApplicationContext().getResources().getDrawable(R.drawable.photos_icon);
                first.setCompoundDrawablesWithIntrinsicBounds(null, drawableOptionFirst, null, null);
                break;
        }

        switch (second.getText().toString()){
            case "Videos":
                Drawable drawableOptionSecond = getApplicationContext().getResources().getDrawable(R.drawable.videos_icon);
                second.setCompoundDrawablesWithIntrinsicBounds(null, drawableOptionSecond, null, null);
                break;
            case "Tomar Foto":
                Drawable drawableOptionSecondFoto = getApplicationContext().getResources().getDrawable(R.drawable.camera_blue);
                second.setCompoundDrawablesWithIntrinsicBounds(null, drawableOptionSecondFoto, null, null);
                break;
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_option:
                Intent resultIntent = new Intent();
                resultIntent.putExtra(OPTION, SELECTED_1);
                setResult(Activity.RESULT_OK, resultIntent);
                this.finish();
                break;
            case R.id.second_option:
                Intent resultIntent2 = new Intent();
                resultIntent2.putExtra(OPTION, SELECTED_2);
                setResult(Activity.RESULT_OK, resultIntent2);
                this.finish();
                break;
            case R.id.closeModal:
            // Any click not on the two option buttons ends as a close. Closing still reports
            // RESULT_OK, so callers tell it apart by the OPTION value, not the result code.
            default:
                Intent resultIntent3 = new Intent();
                resultIntent3.putExtra(OPTION, SELECTED_CLOSE);
                setResult(Activity.RESULT_OK, resultIntent3);
                this.finish();
                break;
        }
    }
}
