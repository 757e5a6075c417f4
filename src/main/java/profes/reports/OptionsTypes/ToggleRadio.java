package profes.reports.OptionsTypes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A report option shown as a radio button that can also be unchecked: tapping it again while it
 * is checked clears it (and its RadioGroup), so a subreport can be left without an answer.
 */
public class ToggleRadio extends AppCompatRadioButton {

    public ToggleRadio(Context context) {
        super(context);
    }

    public ToggleRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        if (isChecked()) {
            ViewParent parent = getParent();
            if (parent instanceof RadioGroup) {
                ((RadioGroup) parent).clearCheck();
            } else {
                setChecked(false);
            }
        } else {
            super.toggle();
        }
    }
}
