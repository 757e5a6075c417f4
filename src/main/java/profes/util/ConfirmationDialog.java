/*
 * Activity styled as a yes/no confirmation whose title, description and button labels are string
 * resource ids passed as int extras. Yes finishes with RESULT_OK. No, or any other click, finishes
 * without setting a result, so the caller sees RESULT_CANCELED.
 */
package profes.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pekiz.gsk.pekizprofes.R;

public class ConfirmationDialog extends Activity implements View.OnClickListener {

    public int title_text, description_text, yes_btn_text, no_btn_text;
    public Button yes, no;
    public TextView title_main, description;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirmation_dialog);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, com.soldaro.pencillib.R.color.white));
        }


        // Extras default to 0. The title, delete and cancel extras must carry valid string ids,
        // because setText with 0 throws; the description is optional.
        title_text = getIntent().getIntExtra("delete_title", 0);

        description_text = getIntent().getIntExtra("sure_to_delete", 0);

        yes_btn_text = getIntent().getIntExtra("delete", 0);

        no_btn_text = getIntent().getIntExtra("cancel", 0);

        yes = findViewById(R.id.btn_yes);
        no = findViewById(R.id.btn_no);
        title_main = findViewById(R.id.main_title);
        description = findViewById(R.id.description_text);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        title_main.setText(title_text);

        // A description id of 0 hides the description line instead of showing empty text.
        if (description_text != 0)
            description.setText(description_text);
        else
            description.setVisibility(View.GONE);

        yes.setText(yes_btn_text);
        no.setText(no_btn_text);

        // Compares the resolved label, so the special button background appears only when the
        // resource text is exactly "Eliminar" in the current language.
        if (yes.getText().toString().equals("Eliminar")) {
            yes.setBackgroundResource(R.drawable.button_menu_reports);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                break;
            case R.id.btn_no:
                finish();
                break;
        }
        // Closes the screen on every click, including ids the switch does not handle.
        finish();
    }
}
