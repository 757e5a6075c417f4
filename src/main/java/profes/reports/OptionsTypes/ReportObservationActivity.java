/*
 * Lets the user edit the text of one report observation and returns it to the caller as an
 * activity result. The caller sends position, observation_content and observation_id extras. The
 * OK label sends the same three keys back under RESULT_OK, with the edited text, so the caller can
 * match the result to the item it opened. A counter shows how many of 200 characters are left.
 * Closing with the X icon or Back finishes at once if the field is empty and otherwise asks for
 * confirmation; both paths finish without setting a result, so the caller gets a cancelled result.
 */
package profes.reports.OptionsTypes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pekiz.gsk.pekizprofes.R;

public class ReportObservationActivity extends AppCompatActivity {
    int position;
    int option;
    /**
     * Only feeds the remaining-characters counter. For example, 150 characters show 50, and a text
     * longer than 200 shows a negative number.
     */
    int length_text = 200;
    /**
     * Kept so the OK listener can pass the activity to hideKeyboard, because inside the anonymous
     * listener this refers to the listener.
     */
    Activity activity = this;
    String text;
    EditText observer;
    TextView textsize;
    TextView text_ok;
    ImageView cerrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fragment_edittext_report);
            position = getIntent().getIntExtra("position", 0);
            text = getIntent().getStringExtra("observation_content");
            option = getIntent().getIntExtra("observation_id", 0);
            textsize = (TextView) findViewById(R.id.text_size);
            observer = (EditText) findViewById(R.id.text_observacion);
            text_ok = (TextView) findViewById(R.id.text_ok);
            cerrar = (ImageView) findViewById(R.id.cerrar);
            observer.setText(text);
            // Puts the cursor after the prefilled text so that typing appends to it.
            observer.setSelection(text.length());
            // The counter has to be set here because setText above runs before the TextWatcher is
            // attached, so the watcher never sees the prefilled text.
            if (text.length() > 0)
                textsize.setText(String.valueOf(length_text - text.length()));
            else
                textsize.setText(String.valueOf(length_text));
            cerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the field's current content, not the text originally passed in, so
                    // clearing the field lets the user leave without a prompt.
                    if (isEmpty()) {
                        finish();
                    } else {
                        AlertFinish();
                    }
                }
            });
            text_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Hides the soft keyboard before finishing, so it does not stay open over
                        // the calling screen.
                        hideKeyboard(activity);
                        Intent returnIntent = new Intent();
                        // Echoes position and observation_id back unchanged, so the caller can
                        // tell which entry the edited text belongs to.
                        returnIntent.putExtra("position",position);
                        returnIntent.putExtra("observation_content",observer.getText().toString());
                        returnIntent.putExtra("observation_id",option);
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // Attached after the initial setText, so only the user's edits update the counter from
            // here on.
            observer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {


                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Example: 190 characters leave 10, which turns the counter red. 189
                    // characters leave 11, which keeps it gray.
                    int size = (length_text - s.length());
                    textsize.setText(String.valueOf(size));
                    if (size <= 10) {
                        textsize.setTextColor(getResources().getColor(R.color.red_4kidz));
                    } else {
                        textsize.setTextColor(getResources().getColor(R.color.font_gray));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh View with no window gives no usable focus token, but the call is still made rather
     * than skipped.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isEmpty() {
        return observer.getText().toString().isEmpty();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true to consume Back, so the system does not finish the activity before the
        // empty check or the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isEmpty()) {
                finish();
            } else {
                AlertFinish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The dialog is not cancelable, so only its buttons close it. Cancel returns to editing, and
     * accept finishes without a result.
     */
    public void AlertFinish() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReportObservationActivity.this);
        builder.setMessage(R.string.description_sure_back_observation)
                .setCancelable(false)
                .setTitle(R.string.title_sure_back_observation)
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
