/*
 * Token input field for ParentContactNew contacts, shown as deletable chips from the
 * text_chip_with_x layout with a short name label.
 */
package profes.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pekiz.gsk.pekizprofes.R;
import com.tokenautocomplete.TokenCompleteTextView;

import profes.model.ParentContactNew;

public class ContentTextViewContact extends TokenCompleteTextView<ParentContactNew> {

    private LinearLayout viewTemp;

    public ContentTextViewContact(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getViewForObject(ParentContactNew parentContact) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewTemp = (LinearLayout) l.inflate(R.layout.text_chip_with_x, (ViewGroup) getParent(), false);
        // The label is the first name plus the surname's initial, so "Ana" and "Pérez" give "Ana
        // P". An empty surname shows the name alone. getLastname must not return null.
        if (parentContact.getLastname().length() > 0)
            ((TextView) viewTemp.findViewById(R.id.text_chip)).setText(parentContact.getName() + " " + parentContact.getLastname().substring(0, 1));
        else
            ((TextView) viewTemp.findViewById(R.id.text_chip)).setText(parentContact.getName());
        // The Delete click style is applied again each time a chip is built.
        setTokenClickStyle(TokenClickStyle.Delete);
        return viewTemp;
    }

    @Override
    protected ParentContactNew defaultObject(String s) {
        ParentContactNew parentContactNew = new ParentContactNew();
        return parentContactNew;
    }
}
